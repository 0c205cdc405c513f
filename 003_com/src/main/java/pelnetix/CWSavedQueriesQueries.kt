/*
 * Runs typed reads and writes against the CWSavedQueries table through a SqlDriver, with
 * transactions inherited from TransacterImpl. Each read comes as a pair: a generic version whose
 * cursor lambda reads seven columns by position into a caller-supplied mapper, and an overload
 * that builds CWSavedQueries rows from them. Reads with a parameter use private inner Query
 * subclasses that build their SQL when executed, choosing IS or = by whether the argument is null.
 * Every write calls notifyQueries with the table name, so listeners registered by these queries
 * re-run when the table changes.
 */
package pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CWSavedQueriesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The SQL text is fixed, so a constant identifier is passed with it. The cursor indexes must
   * follow the SELECT column order: Long at 0–2, String at 3–6.
   */
  public fun <T : Any> selectAll(mapper: (
    createdBySid: Long?,
    id: Long?,
    isDownloaded: Long?,
    name: String?,
    query: String?,
    queryType: String?,
    arcgisQuery: String?,
  ) -> T): Query<T> = Query(1610457473, arrayOf("CWSavedQueries"), driver, "CWSavedQueries.sq",
      "selectAll", """
  |SELECT CWSavedQueries.createdBySid, CWSavedQueries.id, CWSavedQueries.isDownloaded, CWSavedQueries.name, CWSavedQueries.query, CWSavedQueries.queryType, CWSavedQueries.arcgisQuery
  |FROM CWSavedQueries
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)
    )
  }

  /**
   * Passes a lambda that copies the seven values into a CWSavedQueries in the same order.
   */
  public fun selectAll(): Query<CWSavedQueries> = selectAll { createdBySid, id, isDownloaded,
      name, query, queryType, arcgisQuery ->
    CWSavedQueries(
      createdBySid,
      id,
      isDownloaded,
      name,
      query,
      queryType,
      arcgisQuery
    )
  }

  /**
   * Delegates to an inner class rather than a fixed-text Query, because the WHERE clause changes
   * with queryType's nullness. Rows come back sorted by name.
   */
  public fun <T : Any> findAllSavedQueriesForUser(queryType: String?, mapper: (
    createdBySid: Long?,
    id: Long?,
    isDownloaded: Long?,
    name: String?,
    query: String?,
    queryType: String?,
    arcgisQuery: String?,
  ) -> T): Query<T> = FindAllSavedQueriesForUserQuery(queryType) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)
    )
  }

  /**
   * The lambda parameter is called queryType_ so it does not shadow the function argument. Its
   * value comes from column 5 of each row.
   */
  public fun findAllSavedQueriesForUser(queryType: String?): Query<CWSavedQueries> =
      findAllSavedQueriesForUser(queryType) { createdBySid, id, isDownloaded, name, query, queryType_,
      arcgisQuery ->
    CWSavedQueries(
      createdBySid,
      id,
      isDownloaded,
      name,
      query,
      queryType_,
      arcgisQuery
    )
  }

  /**
   * The filter is a literal isDownloaded = 1, so the text never varies and a constant identifier
   * works.
   */
  public fun <T : Any> findDownloadedSavedQueries(mapper: (
    createdBySid: Long?,
    id: Long?,
    isDownloaded: Long?,
    name: String?,
    query: String?,
    queryType: String?,
    arcgisQuery: String?,
  ) -> T): Query<T> = Query(1322496451, arrayOf("CWSavedQueries"), driver, "CWSavedQueries.sq",
      "findDownloadedSavedQueries", """
  |SELECT CWSavedQueries.createdBySid, CWSavedQueries.id, CWSavedQueries.isDownloaded, CWSavedQueries.name, CWSavedQueries.query, CWSavedQueries.queryType, CWSavedQueries.arcgisQuery
  |FROM CWSavedQueries
  |WHERE isDownloaded = 1
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)
    )
  }

  public fun findDownloadedSavedQueries(): Query<CWSavedQueries> = findDownloadedSavedQueries { createdBySid,
      id, isDownloaded, name, query, queryType, arcgisQuery ->
    CWSavedQueries(
      createdBySid,
      id,
      isDownloaded,
      name,
      query,
      queryType,
      arcgisQuery
    )
  }

  /**
   * Same mapping as findAllSavedQueriesForUser, but it also requires isDownloaded = 1 and does not
   * sort.
   */
  public fun <T : Any> findDownloadedQueriesByType(queryType: String?, mapper: (
    createdBySid: Long?,
    id: Long?,
    isDownloaded: Long?,
    name: String?,
    query: String?,
    queryType: String?,
    arcgisQuery: String?,
  ) -> T): Query<T> = FindDownloadedQueriesByTypeQuery(queryType) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)
    )
  }

  public fun findDownloadedQueriesByType(queryType: String?): Query<CWSavedQueries> =
      findDownloadedQueriesByType(queryType) { createdBySid, id, isDownloaded, name, query,
      queryType_, arcgisQuery ->
    CWSavedQueries(
      createdBySid,
      id,
      isDownloaded,
      name,
      query,
      queryType_,
      arcgisQuery
    )
  }

  /**
   * queryId is matched against the id column, so this returns at most the rows with that id that
   * are also marked downloaded.
   */
  public fun <T : Any> findDownloadedQueriesById(queryId: Long?, mapper: (
    createdBySid: Long?,
    id: Long?,
    isDownloaded: Long?,
    name: String?,
    query: String?,
    queryType: String?,
    arcgisQuery: String?,
  ) -> T): Query<T> = FindDownloadedQueriesByIdQuery(queryId) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)
    )
  }

  public fun findDownloadedQueriesById(queryId: Long?): Query<CWSavedQueries> =
      findDownloadedQueriesById(queryId) { createdBySid, id, isDownloaded, name, query, queryType,
      arcgisQuery ->
    CWSavedQueries(
      createdBySid,
      id,
      isDownloaded,
      name,
      query,
      queryType,
      arcgisQuery
    )
  }

  /**
   * All seven columns are inserted, including id, with bind positions 0–6 matching the column list
   * order.
   */
  public fun insert(CWSavedQueries: CWSavedQueries): QueryResult<Long> {
    val result = driver.execute(-1044845123,
        "INSERT INTO CWSavedQueries (createdBySid, id, isDownloaded, name, query, queryType, arcgisQuery) VALUES (?, ?, ?, ?, ?, ?, ?)", 7) {
          bindLong(0, CWSavedQueries.createdBySid)
          bindLong(1, CWSavedQueries.id)
          bindLong(2, CWSavedQueries.isDownloaded)
          bindString(3, CWSavedQueries.name)
          bindString(4, CWSavedQueries.query)
          bindString(5, CWSavedQueries.queryType)
          bindString(6, CWSavedQueries.arcgisQuery)
        }
    // Re-runs any query listening on CWSavedQueries, so results already observed pick up the new
    // row.
    notifyQueries(-1044845123) { emit ->
      emit("CWSavedQueries")
    }
    return result
  }

  /**
   * A null id makes the statement read "id IS ?", because "= NULL" matches no row in SQL. For
   * example, update(1, 42) runs "WHERE id = ?" with 1 and 42 bound.
   */
  public fun update(isDownloaded: Long?, id: Long?): QueryResult<Long> {
    // The identifier is null because the SQL text depends on id, so one cached statement cannot
    // cover both forms.
    val result = driver.execute(null,
        "UPDATE CWSavedQueries SET isDownloaded = ? WHERE id ${ if (id == null) "IS" else "=" } ?", 2) {
          bindLong(0, isDownloaded)
          bindLong(1, id)
        }
    // Notifies under a fixed key even though the execute call had none.
    notifyQueries(-699898931) { emit ->
      emit("CWSavedQueries")
    }
    return result
  }

  /**
   * Deletes every row whose id is in ids and returns the driver's result.
   */
  public fun delete(ids: Collection<Long>): QueryResult<Long> {
    // Produces one placeholder per id. For three ids, the clause becomes "IN (?, ?, ?)".
    val idsIndexes = createArguments(count = ids.size)
    val result = driver.execute(null, """
        |DELETE FROM CWSavedQueries
        |WHERE id IN $idsIndexes
        """.trimMargin(), ids.size) {
          // Binds each id at its own index, so the placeholder order follows the collection's
          // iteration order.
          ids.forEachIndexed { index, ids_ ->
            bindLong(index, ids_)
          }
        }
    notifyQueries(-1196511057) { emit ->
      emit("CWSavedQueries")
    }
    return result
  }

  /**
   * Declared inner so it can reach the outer driver. The queryType kept here is read at each
   * execute.
   */
  private inner class FindAllSavedQueriesForUserQuery<out T : Any>(
    public val queryType: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under the table name that the write methods emit, which is how inserts, updates
     * and deletes reach this query's listeners.
     */
    override fun addListener(listener: Listener) {
      driver.addListener(*arrayOf("CWSavedQueries"), listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener(*arrayOf("CWSavedQueries"), listener = listener)
    }

    /**
     * Rebuilds the SQL on every execution because the operator depends on queryType, so it passes
     * a null identifier.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CWSavedQueries.createdBySid, CWSavedQueries.id, CWSavedQueries.isDownloaded, CWSavedQueries.name, CWSavedQueries.query, CWSavedQueries.queryType, CWSavedQueries.arcgisQuery
    |FROM CWSavedQueries
    |WHERE queryType ${ if (queryType == null) "IS" else "=" } ?
    |ORDER BY name ASC
    """.trimMargin(), mapper, 1) {
      // A null queryType binds SQL NULL, which pairs with the IS chosen above.
      bindString(0, queryType)
    }

    /**
     * Names the query by its source file and label.
     */
    override fun toString(): String = "CWSavedQueries.sq:findAllSavedQueriesForUser"
  }

  /**
   * Same listener and null-handling pattern as FindAllSavedQueriesForUserQuery, with an extra
   * downloaded filter.
   */
  private inner class FindDownloadedQueriesByTypeQuery<out T : Any>(
    public val queryType: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener(*arrayOf("CWSavedQueries"), listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener(*arrayOf("CWSavedQueries"), listener = listener)
    }

    /**
     * Combines the queryType test with isDownloaded = 1 using AND, so both must hold for a row to
     * return.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CWSavedQueries.createdBySid, CWSavedQueries.id, CWSavedQueries.isDownloaded, CWSavedQueries.name, CWSavedQueries.query, CWSavedQueries.queryType, CWSavedQueries.arcgisQuery
    |FROM CWSavedQueries
    |WHERE queryType ${ if (queryType == null) "IS" else "=" } ? AND isDownloaded = 1
    """.trimMargin(), mapper, 1) {
      // Binds the single placeholder. A null value only matches rows whose queryType IS NULL.
      bindString(0, queryType)
    }

    override fun toString(): String = "CWSavedQueries.sq:findDownloadedQueriesByType"
  }

  /**
   * Holds a nullable id for the downloaded-by-id lookup.
   */
  private inner class FindDownloadedQueriesByIdQuery<out T : Any>(
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener(*arrayOf("CWSavedQueries"), listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener(*arrayOf("CWSavedQueries"), listener = listener)
    }

    /**
     * The id comparison switches between IS and = on queryId, while isDownloaded stays fixed at 1.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CWSavedQueries.createdBySid, CWSavedQueries.id, CWSavedQueries.isDownloaded, CWSavedQueries.name, CWSavedQueries.query, CWSavedQueries.queryType, CWSavedQueries.arcgisQuery
    |FROM CWSavedQueries
    |WHERE id ${ if (queryId == null) "IS" else "=" } ? AND isDownloaded = 1
    """.trimMargin(), mapper, 1) {
      // bindLong with null binds SQL NULL, matching the IS form built above.
      bindLong(0, queryId)
    }

    override fun toString(): String = "CWSavedQueries.sq:findDownloadedQueriesById"
  }
}
