/*
 * Runs SQL against the CWQueryResults table through a SqlDriver and turns each row into a
 * caller-chosen type or a CWQueryResults. Both select methods return lazy Query objects that touch
 * the database only when executed, reading columns by position 0 to 2 from SELECT *, so the
 * table's column order must match the mapper order. insert writes one row, then notifies listeners
 * on the CWQueryResults table, so live queries from selectAll or findByQueryId re-run.
 */
package pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class CWQueryResultsQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    public fun <T : Any> selectAll(mapper: (
        queryId: Long?,
        queryType: String?,
        resultJson: String?,
    ) -> T): Query<T> = Query(-1622399310, arrayOf("CWQueryResults"), driver, "CWQueryResults.sq",
            "selectAll", """
    |SELECT *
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

    /**
     * The lambda parameter is named queryId_ so it does not shadow this method's queryId argument.
     */
    public fun findByQueryId(queryId: Long?): Query<CWQueryResults> = findByQueryId(queryId) { queryId_, queryType, resultJson ->
      CWQueryResults(
        queryId_,
        queryType,
        resultJson
      )
    }

    public fun insert(CWQueryResults: CWQueryResults) {
      driver.execute(-426320340, """INSERT INTO CWQueryResults(queryId, queryType, resultJson) VALUES (?, ?, ?)""",
          parameters = 3) {
        bindLong(0, CWQueryResults.queryId)
        bindString(1, CWQueryResults.queryType)
        bindString(2, CWQueryResults.resultJson)
      }
      // Emitting the table name wakes every listener registered on CWQueryResults, whatever id it
      // filters on.
      notifyQueries(-426320340) { emit ->
        emit("CWQueryResults")
      }
    }

    /**
     * A subclass is needed because the SQL text varies with queryId; listeners are attached per
     * table, not per id.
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
       * SQL comparison with NULL using = is never true, so a null id switches to IS and
       * findByQueryId(null) returns rows whose queryId is null.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
      |SELECT *
      |FROM CWQueryResults
      |WHERE queryId ${ if (queryId == null) "IS" else "=" } ?
      """.trimMargin(), mapper, 1) {
        bindLong(0, queryId)
      }

      override fun toString(): String = "CWQueryResults.sq:findByQueryId"
    }
}
