/*
 * Reads and writes rows of the CWSavedQueries table through a SqlDelight SqlDriver. Each read
 * comes in two forms: a generic one that hands the seven columns, in table order, to a caller's
 * mapper, and a short form that builds CWSavedQueries objects from them. Reads that take a
 * queryType use inner Query classes, which build their SQL on each execute so that a null argument
 * becomes IS instead of =. Insert, update and delete run their statement first and then call
 * notifyQueries for "CWSavedQueries", which tells every Query listening on that table to re-run.
 */
package pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class CWSavedQueriesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor positions 0 to 6 assume SELECT * returns createdBySid, id, isDownloaded, name, query,
   * queryType, arcgisQuery in that order; a change to the table's column order would silently
   * shift values into the wrong fields.
   */
  public fun <T : Any> selectAll(mapper: (
    createdBySid: Long?,
    id: Long?,
    isDownloaded: Long?,
    name: String?,
    query: String?,
    queryType: String?,
    arcgisQuery: String?,
  ) -> T): Query<T> = Query(1610457473, arrayOf("CWSavedQueries"), driver, "CWSavedQueries.sq", "selectAll", """
  |SELECT *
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
   * The lambda's sixth parameter is named queryType_ so it does not shadow the method's own
   * queryType argument.
   */
  public fun findAllSavedQueriesForUser(queryType: String?): Query<CWSavedQueries> =
      findAllSavedQueriesForUser(queryType) { createdBySid, id, isDownloaded, name, query,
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
   * Only rows whose isDownloaded is exactly 1 match, so rows holding 0 or NULL are left out.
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
  |SELECT *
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

  public fun findDownloadedSavedQueries(): Query<CWSavedQueries> = findDownloadedSavedQueries {
      createdBySid, id, isDownloaded, name, query, queryType, arcgisQuery ->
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

  public fun insert(CWSavedQueries: CWSavedQueries): Unit {
    // The seven placeholders are bound by zero-based index in the same column order as the INSERT
    // list, so the binds below must keep that order.
    driver.execute(-1044845123,
        """INSERT INTO CWSavedQueries (createdBySid, id, isDownloaded, name, query, queryType, arcgisQuery) VALUES (?, ?, ?, ?, ?, ?, ?)""",
        7) {
          bindLong(0, CWSavedQueries.createdBySid)
          bindLong(1, CWSavedQueries.id)
          bindLong(2, CWSavedQueries.isDownloaded)
          bindString(3, CWSavedQueries.name)
          bindString(4, CWSavedQueries.query)
          bindString(5, CWSavedQueries.queryType)
          bindString(6, CWSavedQueries.arcgisQuery)
        }
    // Every Query in this class listens on the "CWSavedQueries" key, so this emit makes open reads
    // reload after the new row is added.
    notifyQueries(-1044845123) { emit ->
      emit("CWSavedQueries")
    }
  }

  /**
   * The statement id passed to execute is null because the SQL text depends on whether id is null.
   * For example, a null id gives "WHERE id IS ?", which matches rows whose id is NULL; "= NULL"
   * would match no row at all.
   */
  public fun `update`(isDownloaded: Long?, id: Long?): Unit {
    driver.execute(null,
        """UPDATE CWSavedQueries SET isDownloaded = ? WHERE id ${ if (id == null) "IS" else "=" } ?""",
        2) {
          bindLong(0, isDownloaded)
          bindLong(1, id)
        }
    notifyQueries(-699898931) { emit ->
      emit("CWSavedQueries")
    }
  }

  public fun delete(ids: Collection<Long>): Unit {
    // createArguments yields one placeholder per id, for example "(?, ?, ?)" for three ids, so the
    // bind count passed to execute equals ids.size.
    val idsIndexes = createArguments(count = ids.size)
    driver.execute(null, """
    |DELETE FROM CWSavedQueries
    |WHERE id IN $idsIndexes
    """.trimMargin(), ids.size) {
      // Ids are bound in the collection's iteration order, one per placeholder, starting at index
      // 0.
      ids.forEachIndexed { index, ids_ ->
              bindLong(index, ids_)
          }
        }
    notifyQueries(-1196511057) { emit ->
      emit("CWSavedQueries")
    }
  }

  /**
   * Registers its listeners on the driver under the table name and builds its SQL on each execute,
   * so a changed table or a null queryType is handled on every run.
   */
  private inner class FindAllSavedQueriesForUserQuery<out T : Any>(
    public val queryType: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWSavedQueries", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWSavedQueries", listener = listener)
    }

    /**
     * Results are sorted by name ascending; binding a null queryType with IS returns rows whose
     * queryType is NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
        |SELECT *
        |FROM CWSavedQueries
        |WHERE queryType ${ if (queryType == null) "IS" else "=" } ?
        |ORDER BY name ASC
        """.trimMargin(), mapper, 1) {
          bindString(0, queryType)
        }

    override fun toString(): String = "CWSavedQueries.sq:findAllSavedQueriesForUser"
  }

  private inner class FindDownloadedQueriesByTypeQuery<out T : Any>(
    public val queryType: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWSavedQueries", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWSavedQueries", listener = listener)
    }

    /**
     * Both conditions must hold: queryType matches (IS for null), and isDownloaded equals 1.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
        |SELECT *
        |FROM CWSavedQueries
        |WHERE queryType ${ if (queryType == null) "IS" else "=" } ? AND isDownloaded = 1
        """.trimMargin(), mapper, 1) {
          bindString(0, queryType)
        }

    override fun toString(): String = "CWSavedQueries.sq:findDownloadedQueriesByType"
  }
}
