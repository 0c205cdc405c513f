/*
 * Reads, inserts and deletes rows of the DomainValue table through a SqlDriver, converting the
 * nullable values_json column through the adapter's values_jsonAdapter on the way in and out. Each
 * select comes in two forms: a generic one that hands the ten columns, read in fixed cursor order
 * 0 to 9, to a caller-supplied mapper, and one that builds DomainValue from them. Every write
 * calls notifyQueries for the DomainValue table, so queries listening on that table can re-run.
 * The delete statements build their IN lists at call time from the collection size.
 */
package tables.forms

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import com.welvavex.data.repository.domainitem.ValuesJson

class DomainValueQueries(
  driver: SqlDriver,
  private val DomainValueAdapter: DomainValue.Adapter,
) : TransacterImpl(driver) {
  /**
   * Cursor positions must match the SELECT column order. The columns read with !! are domainname,
   * id, description, keytype and active, so a NULL in any of them throws NullPointerException
   * inside the mapper call.
   */
  public fun <T : Any> selectAll(mapper: (
    domainname: String,
    id: String,
    description: String,
    categoryvalue: String?,
    score: Double?,
    sort_order: Long?,
    keytype: Long,
    active: Long,
    applicationId: String?,
    values_json: ValuesJson?,
  ) -> T): Query<T> = Query(-1034335266, arrayOf("DomainValue"), driver, "DomainValue.sq", "selectAll",
      """
      |SELECT DomainValue.domainname, DomainValue.id, DomainValue.description, DomainValue.categoryvalue, DomainValue.score, DomainValue.sort_order, DomainValue.keytype, DomainValue.active, DomainValue.applicationId, DomainValue.values_json
      |FROM DomainValue
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getDouble(4),
      cursor.getLong(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9)?.let { DomainValueAdapter.values_jsonAdapter.decode(it) }
    )
  }

  /**
   * Uses the generic overload with a mapper that just packs the ten values into a DomainValue.
   */
  public fun selectAll(): Query<DomainValue> = selectAll { domainname, id, description,
      categoryvalue, score, sort_order, keytype, active, applicationId, values_json ->
    DomainValue(
      domainname,
      id,
      description,
      categoryvalue,
      score,
      sort_order,
      keytype,
      active,
      applicationId,
      values_json
    )
  }

  /**
   * Cursor reading is the same as in selectAll. The SQL and the domain-name binding live in
   * GetDomainValuesByDomainNameQuery, which runs the statement again each time the query is
   * executed.
   */
  public fun <T : Any> getDomainValuesByDomainName(domainName: String, mapper: (
    domainname: String,
    id: String,
    description: String,
    categoryvalue: String?,
    score: Double?,
    sort_order: Long?,
    keytype: Long,
    active: Long,
    applicationId: String?,
    values_json: ValuesJson?,
  ) -> T): Query<T> = GetDomainValuesByDomainNameQuery(domainName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getDouble(4),
      cursor.getLong(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9)?.let { DomainValueAdapter.values_jsonAdapter.decode(it) }
    )
  }

  public fun getDomainValuesByDomainName(domainName: String): Query<DomainValue> =
      getDomainValuesByDomainName(domainName) { domainname, id, description, categoryvalue, score,
      sort_order, keytype, active, applicationId, values_json ->
    DomainValue(
      domainname,
      id,
      description,
      categoryvalue,
      score,
      sort_order,
      keytype,
      active,
      applicationId,
      values_json
    )
  }

  /**
   * values_json is neither listed nor bound here, so this insert never writes it. Nullable
   * arguments are passed straight to the bind calls, which store SQL NULL for them.
   */
  public fun insert(
    domainname: String,
    id: String,
    description: String,
    categoryvalue: String?,
    score: Double?,
    sort_order: Long?,
    keytype: Long,
    active: Long,
    applicationId: String?,
  ): QueryResult<Long> {
    val result = driver.execute(-1744590720, """
        |INSERT INTO DomainValue(domainname, id, description, categoryvalue, score, sort_order, keytype, active, applicationId)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, domainname)
          bindString(1, id)
          bindString(2, description)
          bindString(3, categoryvalue)
          bindDouble(4, score)
          bindLong(5, sort_order)
          bindLong(6, keytype)
          bindLong(7, active)
          bindString(8, applicationId)
        }
    // Notifying after the statement runs lets listening queries, including the by-domain-name
    // query, reload and see the new row.
    notifyQueries(-1744590720) { emit ->
      emit("DomainValue")
    }
    return result
  }

  /**
   * Unlike insert, this also writes values_json, encoded by the adapter. A null values_json is
   * bound as NULL without calling the adapter.
   */
  public fun insertInto(DomainValue: DomainValue): QueryResult<Long> {
    val result = driver.execute(622740224, """
        |INSERT INTO DomainValue(domainname, id, description, categoryvalue, score, sort_order, keytype, active, applicationId, values_json)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          bindString(0, DomainValue.domainname)
          bindString(1, DomainValue.id)
          bindString(2, DomainValue.description)
          bindString(3, DomainValue.categoryvalue)
          bindDouble(4, DomainValue.score)
          bindLong(5, DomainValue.sort_order)
          bindLong(6, DomainValue.keytype)
          bindLong(7, DomainValue.active)
          bindString(8, DomainValue.applicationId)
          bindString(9, DomainValue.values_json?.let { DomainValueAdapter.values_jsonAdapter.encode(it) })
        }
    notifyQueries(622740224) { emit ->
      emit("DomainValue")
    }
    return result
  }

  /**
   * Example: names ["a", "b"] give the clause "IN (?, ?)", with "a" bound at index 0 and "b" at
   * index 1. The SQL text changes with the collection size, so null is passed instead of a fixed
   * statement identifier.
   */
  public fun deleteByDomainNames(domainValueNames: Collection<String>): QueryResult<Long> {
    // One "?" placeholder per name, bound in order below
    val domainValueNamesIndexes = createArguments(count = domainValueNames.size)
    val result = driver.execute(null, """
        |DELETE FROM DomainValue
        |WHERE domainname IN $domainValueNamesIndexes
        """.trimMargin(), domainValueNames.size) {
      domainValueNames.forEachIndexed { index, domainValueName ->
        bindString(index, domainValueName)
      }
    }
    notifyQueries(521677243) { emit ->
      emit("DomainValue")
    }
    return result
  }

  /**
   * Example: domainName "x" and ids ["1", "2", "3"] use 4 parameters. "x" goes to index 0 and the
   * ids go to indexes 1 to 3, which is why each id index is shifted by one.
   */
  public fun deleteByDomainNameAndIds(domainName: String, ids: Collection<String>): QueryResult<Long> {
    // One "?" placeholder per id, bound after the domain name
    val idsIndexes = createArguments(count = ids.size)
    val result = driver.execute(null, """
        |DELETE FROM DomainValue
        |WHERE domainname = ? AND id IN $idsIndexes
        """.trimMargin(), 1 + ids.size) {
      bindString(0, domainName)
      ids.forEachIndexed { index, id ->
        bindString(index + 1, id)
      }
    }
    notifyQueries(1063538918) { emit ->
      emit("DomainValue")
    }
    return result
  }

  /**
   * Inner class so it can reach the outer driver. It registers listeners on the DomainValue table,
   * so the notifyQueries calls in insert, insertInto and the two deletes all reach it.
   */
  private inner class GetDomainValuesByDomainNameQuery<out T : Any>(
    public val domainName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DomainValue", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainValue", listener = listener)
    }

    /**
     * Rows come back ordered by sort_order, with description breaking ties between rows that share
     * a sort_order value.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1515519323, """
    |SELECT DomainValue.domainname, DomainValue.id, DomainValue.description, DomainValue.categoryvalue, DomainValue.score, DomainValue.sort_order, DomainValue.keytype, DomainValue.active, DomainValue.applicationId, DomainValue.values_json
    |FROM DomainValue
    |WHERE domainname = ?
    |ORDER BY sort_order, description
    """.trimMargin(), mapper, 1) {
      bindString(0, domainName)
    }

    /**
     * Identifies the query by its source file and query name.
     */
    override fun toString(): String = "DomainValue.sq:getDomainValuesByDomainName"
  }
}
