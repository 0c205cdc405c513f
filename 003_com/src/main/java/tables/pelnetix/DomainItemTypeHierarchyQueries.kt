/*
 * Reads and writes DomainItemTypeHierarchy rows through the SqlDriver that TransacterImpl holds.
 * The two select methods return lazy Query objects, which map cursor columns 0–4 in SELECT order
 * through a mapper; the overloads without a mapper build DomainItemTypeHierarchy. insert and
 * deleteByIds run at once, then notify under the table name. That wakes listeners attached by
 * these queries, so live results re-run after each write.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class DomainItemTypeHierarchyQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Non-null columns use !!, so a stored NULL there throws NullPointerException; getString(3)
   * stays nullable for parentId.
   */
  public fun <T : Any> selectAll(mapper: (
    domainItemClassificationId: String,
    description: String,
    id: String,
    parentId: String?,
    nodeType: String,
  ) -> T): Query<T> = Query(403_164_831, arrayOf("DomainItemTypeHierarchy"), driver, "DomainItemTypeHierarchy.sq",
      "selectAll", """
  |SELECT DomainItemTypeHierarchy.domainItemClassificationId, DomainItemTypeHierarchy.description, DomainItemTypeHierarchy.id, DomainItemTypeHierarchy.parentId, DomainItemTypeHierarchy.nodeType
  |FROM DomainItemTypeHierarchy
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!
    )
  }

  public fun selectAll(): Query<DomainItemTypeHierarchy> = selectAll { domainItemClassificationId,
      description, id, parentId, nodeType ->
    DomainItemTypeHierarchy(
      domainItemClassificationId,
      description,
      id,
      parentId,
      nodeType
    )
  }

  /**
   * Uses the inner query class because the SQL carries a bound argument.
   */
  public fun <T : Any> findByDomainItemClassificationId(domainItemClassificationId: String,
      mapper: (
    domainItemClassificationId: String,
    description: String,
    id: String,
    parentId: String?,
    nodeType: String,
  ) -> T): Query<T> = FindByDomainItemClassificationIdQuery(domainItemClassificationId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!
    )
  }

  public fun findByDomainItemClassificationId(domainItemClassificationId: String):
      Query<DomainItemTypeHierarchy> = findByDomainItemClassificationId(domainItemClassificationId)
      { domainItemClassificationId_, description, id, parentId, nodeType ->
    DomainItemTypeHierarchy(
      domainItemClassificationId_,
      description,
      id,
      parentId,
      nodeType
    )
  }

  public fun insert(DomainItemTypeHierarchy: DomainItemTypeHierarchy): QueryResult<Long> {
    val result = driver.execute(-135_461_537,
        """
    |INSERT INTO DomainItemTypeHierarchy(domainItemClassificationId, description, id, parentId, nodeType)
    |VALUES (?, ?, ?, ?, ?)
    """.trimMargin(), 5) {
      // Bind indexes are zero-based and follow the INSERT column list.
      bindString(0, DomainItemTypeHierarchy.domainItemClassificationId)
      bindString(1, DomainItemTypeHierarchy.description)
      bindString(2, DomainItemTypeHierarchy.id)
      // A null parentId binds SQL NULL.
      bindString(3, DomainItemTypeHierarchy.parentId)
      bindString(4, DomainItemTypeHierarchy.nodeType)
    }
    // Must follow the write, or observers of the table keep stale results.
    notifyQueries(-135_461_537) { emit ->
      emit("DomainItemTypeHierarchy")
    }
    return result
  }

  public fun deleteByIds(ids: Collection<String>, domainItemClassificationId: String): QueryResult<Long> {
    // The placeholder list is built per call: three ids give a parenthesized list of three
    // placeholders, so the statement has four parameters.
    val idsIndexes = createArguments(count = ids.size)
    // A null identifier skips statement caching, since the SQL text changes with ids.size.
    val result = driver.execute(null, """
        |DELETE FROM DomainItemTypeHierarchy
        |WHERE id IN $idsIndexes AND domainItemClassificationId = ?
        """.trimMargin(), ids.size + 1) {
          // ids fill indexes 0 to size-1; with ids [a, b], a binds at 0, b at 1, and the
          // classification id at 2.
          ids.forEachIndexed { index, ids_ ->
              bindString(index, ids_)
          }
          bindString(ids.size, domainItemClassificationId)
        }
    notifyQueries(-441_650_928) { emit ->
      emit("DomainItemTypeHierarchy")
    }
    return result
  }

  /**
   * Inner, so it can reach the outer driver; it keeps the bound argument for each re-execution.
   */
  private inner class FindByDomainItemClassificationIdQuery<out T : Any>(
    public val domainItemClassificationId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      // Listens on the same table key that insert and deleteByIds emit.
      driver.addListener("DomainItemTypeHierarchy", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItemTypeHierarchy", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_418_807_570,
        """
    |SELECT DomainItemTypeHierarchy.domainItemClassificationId, DomainItemTypeHierarchy.description, DomainItemTypeHierarchy.id, DomainItemTypeHierarchy.parentId, DomainItemTypeHierarchy.nodeType
    |FROM DomainItemTypeHierarchy
    |WHERE domainItemClassificationId = ?
    """.trimMargin(), mapper, 1) {
      // The argument captured at construction is bound again on every execute.
      bindString(0, domainItemClassificationId)
    }

    override fun toString(): String = "DomainItemTypeHierarchy.sq:findByDomainItemClassificationId"
  }
}
