/*
 * Wraps SQLDelight statements over the DomainItemTypeHierarchy table: read every row, read rows by
 * classification id, and insert one row. Each read has a generic form taking a mapper over the
 * four columns and a convenience form that delegates to it to build DomainItemTypeHierarchy
 * objects. After an insert, listeners on the table name are notified, so live queries from either
 * read run again.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class DomainItemTypeHierarchyQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 3, so the mapper relies on SELECT * returning them in table
   * order.
   */
  public fun <T : Any> selectAll(mapper: (
    domainItemClassificationId: String?,
    description: String?,
    id: String?,
    parentId: String?,
  ) -> T): Query<T> = Query(403164831, arrayOf("DomainItemTypeHierarchy"), driver,
      "DomainItemTypeHierarchy.sq", "selectAll", """
  |SELECT *
  |FROM DomainItemTypeHierarchy
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)
    )
  }

  public fun selectAll(): Query<DomainItemTypeHierarchy> = selectAll { domainItemClassificationId,
      description, id, parentId ->
    DomainItemTypeHierarchy(
      domainItemClassificationId,
      description,
      id,
      parentId
    )
  }

  public fun <T : Any> findByDomainItemClassificationId(domainItemClassificationId: String?,
      mapper: (
    domainItemClassificationId: String?,
    description: String?,
    id: String?,
    parentId: String?,
  ) -> T): Query<T> = FindByDomainItemClassificationIdQuery(domainItemClassificationId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)
    )
  }

  public fun findByDomainItemClassificationId(domainItemClassificationId: String?):
      Query<DomainItemTypeHierarchy> = findByDomainItemClassificationId(domainItemClassificationId)
      { domainItemClassificationId_, description, id, parentId ->
    DomainItemTypeHierarchy(
      domainItemClassificationId_,
      description,
      id,
      parentId
    )
  }

  public fun insert(DomainItemTypeHierarchy: DomainItemTypeHierarchy) {
    // The first number identifies the statement so the driver can cache it; 4 is the number of
    // bound parameters.
    driver.execute(-135461537, """
        |INSERT INTO DomainItemTypeHierarchy(domainItemClassificationId, description, id, parentId)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          // Bind indexes are zero-based and follow the INSERT column list; a null field binds SQL
          // NULL.
          this.bindString(0, DomainItemTypeHierarchy.domainItemClassificationId)
          this.bindString(1, DomainItemTypeHierarchy.description)
          this.bindString(2, DomainItemTypeHierarchy.id)
          this.bindString(3, DomainItemTypeHierarchy.parentId)
        }
    // The emitted table name must match the name that query listeners register on, or they will
    // not refresh.
    notifyQueries(-135461537) { emit ->
      emit("DomainItemTypeHierarchy")
    }
  }

  private inner class FindByDomainItemClassificationIdQuery<out T : Any>(
    public val domainItemClassificationId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener(*arrayOf("DomainItemTypeHierarchy"), listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener(*arrayOf("DomainItemTypeHierarchy"), listener = listener)
    }

    /**
     * NULL never equals anything in SQL, so a null argument switches = to IS: null gives "WHERE
     * domainItemClassificationId IS ?" with NULL bound, which matches rows where that column is
     * empty. The null identifier leaves this statement uncached, because its text changes with the
     * argument.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT *
    |FROM DomainItemTypeHierarchy
    |WHERE domainItemClassificationId ${ if (domainItemClassificationId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, domainItemClassificationId)
    }

    override fun toString(): String = "DomainItemTypeHierarchy.sq:findByDomainItemClassificationId"
  }
}
