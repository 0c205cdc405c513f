/*
 * Reads and inserts rows of the CWQueryResults table, each holding a query id, a type string and a
 * result string. Selects return lazy Query objects that map cursor columns 0 to 2 into a caller's
 * mapper or a CWQueryResults. Insert writes one row and then notifies listeners on the
 * CWQueryResults table, so open queries re-run. No call here deletes rows.
 */
package pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CWQueryResultsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column indexes match the SELECT order, and the CWQueryResults key ties this query to the
   * notification sent by insert.
   */
  public fun <T : Any> selectAll(mapper: (
    queryId: Long?,
    queryType: String?,
    resultJson: String?,
  ) -> T): Query<T> = Query(-1622399310, arrayOf("CWQueryResults"), driver, "CWQueryResults.sq", "selectAll", """
  |SELECT CWQueryResults.queryId, CWQueryResults.queryType, CWQueryResults.resultJson
  |FROM CWQueryResults
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1),
      cursor.getString(2)
    )
  }

  public fun selectAll(): Query<CWQueryResults> = selectAll { queryId, queryType, resultJson ->
    CWQueryResults(
      queryId,
      queryType,
      resultJson
    )
  }

  public fun <T : Any> findByQueryId(queryId: Long?, mapper: (
    queryId: Long?,
    queryType: String?,
    resultJson: String?,
  ) -> T): Query<T> = FindByQueryIdQuery(queryId) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1),
      cursor.getString(2)
    )
  }

  public fun findByQueryId(queryId: Long?): Query<CWQueryResults> = findByQueryId(queryId) { queryId_, queryType, resultJson ->
    CWQueryResults(
      queryId_,
      queryType,
      resultJson
    )
  }

  /**
   * Notification comes after the write, so listeners re-query only once the row is stored; bind
   * order follows the three placeholders.
   */
  public fun insert(CWQueryResults: CWQueryResults): QueryResult<Long> {
    val result = driver.execute(-426320340, """INSERT INTO CWQueryResults(queryId, queryType, resultJson) VALUES (?, ?, ?)""", 3) {
      bindLong(0, CWQueryResults.queryId)
      bindString(1, CWQueryResults.queryType)
      bindString(2, CWQueryResults.resultJson)
    }
    notifyQueries(-426320340, { emit -> emit("CWQueryResults") })
    return result
  }

  /**
   * Subclassed so the WHERE clause can change with a null argument while listeners still register
   * on the CWQueryResults table.
   */
  private inner class FindByQueryIdQuery<out T : Any>(
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWQueryResults", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWQueryResults", listener = listener)
    }

    /**
     * A null queryId emits IS so rows with a NULL id match, since = never matches NULL; any other
     * value uses =. The null identifier keeps the driver from caching one statement for both SQL
     * texts.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
    |SELECT CWQueryResults.queryId, CWQueryResults.queryType, CWQueryResults.resultJson
    |FROM CWQueryResults
    |WHERE queryId ${ if (queryId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, queryId)
    }

    override fun toString(): String = "CWQueryResults.sq:findByQueryId"
  }
}
