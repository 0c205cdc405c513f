/*
 * Reads and writes a single table, CWServiceRequestQueryResults, which pairs a queryId with a
 * requestId. The select functions return lazy Query objects that run their SQL only when executed,
 * passing cursor columns to a mapper; each typed overload just wraps its generic version. The
 * write functions call the driver directly and then call notifyQueries with the table name, so any
 * listener registered through a query's addListener on that table is told to re-run. A nullable
 * queryId switches the SQL between IS and = so that null matches rows whose queryId is null.
 * Collection parameters are expanded into placeholder lists with createArguments, so the bind
 * indexes must follow the order of the placeholders in the SQL text.
 */
package pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

@Suppress("EXPERIMENTAL_API_USAGE")
public class CWServiceRequestQueryResultsQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * The mapper receives both columns as nullable Longs in SELECT order, queryId first and
   * requestId second.
   */
  public fun <T : Any> selectAll(mapper: (queryId: Long?, requestId: Long?) -> T): Query<T> = Query(-1_068_831_240,
      arrayOf("CWServiceRequestQueryResults"), driver, "CWServiceRequestQueryResults.sq", "selectAll",
      "SELECT CWServiceRequestQueryResults.queryId, CWServiceRequestQueryResults.requestId\nFROM CWServiceRequestQueryResults"
      ) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)
    )
  }

  public fun selectAll(): Query<CWServiceRequestQueryResults> = selectAll { queryId, requestId ->
    CWServiceRequestQueryResults(
      queryId,
      requestId
    )
  }

  /**
   * Counts the rows whose queryId is -1. COUNT(*) always yields one non-null row, so the !! holds
   * even on an empty table, where the result is 0.
   */
  public fun findDefaultServiceRequestCount(): Query<Long> = Query(-1_633_303_910,
      arrayOf("CWServiceRequestQueryResults"), driver, "CWServiceRequestQueryResults.sq",
      "findDefaultServiceRequestCount", "SELECT COUNT(*) FROM CWServiceRequestQueryResults\nWHERE queryId = -1") { cursor ->
    cursor.getLong(0)!!
  }

  public fun <T : Any> getServiceRequestIds(queryId: Long?, mapper: (requestId: Long?) -> T):
      Query<T> = GetServiceRequestIdsQuery(queryId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getServiceRequestIds(queryId: Long?): Query<GetServiceRequestIds> =
      getServiceRequestIds(queryId) { requestId ->
    GetServiceRequestIds(
      requestId
    )
  }

  public fun <T : Any> findByQueryId(queryId: Long?, mapper: (queryId: Long?, requestId: Long?) -> T):
      Query<T> = FindByQueryIdQuery(queryId) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)
    )
  }

  public fun findByQueryId(queryId: Long?): Query<CWServiceRequestQueryResults> =
      findByQueryId(queryId) { queryId_, requestId ->
    CWServiceRequestQueryResults(
      queryId_,
      requestId
    )
  }

  public fun <T : Any> getByServiceRequestIdNotIn(
    requestIds: Collection<Long>,
    queryId: Long?,
    mapper: (requestId: Long?) -> T,
  ): Query<T> = GetByServiceRequestIdNotInQuery(requestIds, queryId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getByServiceRequestIdNotIn(requestIds: Collection<Long>, queryId: Long?):
      Query<GetByServiceRequestIdNotIn> = getByServiceRequestIdNotIn(requestIds, queryId) { requestId
       ->
    GetByServiceRequestIdNotIn(
      requestId
    )
  }

  /**
   * Executes right away rather than returning a Query, and returns the driver's result for the
   * insert.
   */
  public fun insert(CWServiceRequestQueryResults: CWServiceRequestQueryResults): QueryResult<Long>
      {
    // Binds queryId and then requestId, matching the column order in the INSERT statement.
    val result = driver.execute(1_365_298_342, """INSERT INTO CWServiceRequestQueryResults (queryId, requestId) VALUES (?, ?)""",
        2) {
      bindLong(0, CWServiceRequestQueryResults.queryId)
      bindLong(1, CWServiceRequestQueryResults.requestId)
    }
    // Uses the same identifier as the execute call above, then emits the table name so that
    // queries on this table are notified.
    notifyQueries(1_365_298_342) { emit ->
      emit("CWServiceRequestQueryResults")
    }
    return result
  }

  public fun deleteByQueryIdAndRequestId(queryId: Long?, requestId: Collection<Long>):
      QueryResult<Long> {
    val requestIdIndexes = createArguments(count = requestId.size)
    // Passes a null identifier because the SQL text changes with queryId nullness and with the
    // list size.
    val result = driver.execute(null, """
    |DELETE FROM CWServiceRequestQueryResults
    |WHERE queryId ${ if (queryId == null) "IS" else "=" } ? AND requestId IN $requestIdIndexes
    """.trimMargin(), 1 + requestId.size) {
      // queryId is bound at index 0 because its placeholder comes before the IN list. For example,
      // queryId 5 and ids [7, 9] bind 5, 7 and 9 at indexes 0 to 2, which is three parameters.
      bindLong(0, queryId)
      requestId.forEachIndexed { index, requestId_ ->
        bindLong(index + 1, requestId_)
      }
    }
    notifyQueries(-292_759_289) { emit ->
      emit("CWServiceRequestQueryResults")
    }
    return result
  }

  public fun deleteByQueryId(queryId: Long?): QueryResult<Long> {
    val result = driver.execute(null, """
    |DELETE FROM CWServiceRequestQueryResults
    |WHERE queryId ${ if (queryId == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
      bindLong(0, queryId)
    }
    notifyQueries(-1_483_933_964) { emit ->
      emit("CWServiceRequestQueryResults")
    }
    return result
  }

  /**
   * Removes rows with any of the given requestIds, whatever their queryId.
   */
  public fun deleteByServiceRequestIds(serviceRequestIds: Collection<Long>): QueryResult<Long> {
    val serviceRequestIdsIndexes = createArguments(count = serviceRequestIds.size)
    val result = driver.execute(null, """
    |DELETE FROM CWServiceRequestQueryResults
    |WHERE requestId IN $serviceRequestIdsIndexes
    """.trimMargin(), serviceRequestIds.size) {
      // The IN list holds the only placeholders, so the indexes start at 0.
      serviceRequestIds.forEachIndexed { index, serviceRequestIds_ ->
        bindLong(index, serviceRequestIds_)
      }
    }
    notifyQueries(-471_588_881) { emit ->
      emit("CWServiceRequestQueryResults")
    }
    return result
  }

  /**
   * Keeps only the listed requestIds for the given queryId and deletes that query's other rows.
   */
  public fun deleteSyncedServiceRequestIds(deleteByServiceRequestIds: Collection<Long>,
      queryId: Long?): QueryResult<Long> {
    val deleteByServiceRequestIdsIndexes = createArguments(count = deleteByServiceRequestIds.size)
    val result = driver.execute(null, """
    |DELETE FROM CWServiceRequestQueryResults
    |WHERE requestId NOT IN $deleteByServiceRequestIdsIndexes AND queryId ${ if (queryId == null) "IS"
        else "=" } ?
    """.trimMargin(), 1 + deleteByServiceRequestIds.size) {
      // The NOT IN list comes first in this SQL, so the ids take indexes 0 to size-1.
      deleteByServiceRequestIds.forEachIndexed { index, deleteByServiceRequestIds_ ->
        bindLong(index, deleteByServiceRequestIds_)
      }
      // queryId takes the last slot. For example, ids [7, 9] and queryId 5 bind 7 at index 0, 9 at
      // index 1 and 5 at index 2.
      bindLong(deleteByServiceRequestIds.size, queryId)
    }
    notifyQueries(246_826_540) { emit ->
      emit("CWServiceRequestQueryResults")
    }
    return result
  }

  /**
   * Returns the rows of one queryId whose requestId is not also stored under a different queryId.
   */
  private inner class FindByQueryIdQuery<out T : Any>(
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed by table name, so every write in this class that emits that name reaches
     * them.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("CWServiceRequestQueryResults", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWServiceRequestQueryResults", listener = listener)
    }

    /**
     * Both placeholders take the same queryId: the outer one selects the query's rows, and the
     * subquery finds request ids held by other queries. For a null queryId, the operators become
     * IS and IS NOT.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CWServiceRequestQueryResults.queryId, CWServiceRequestQueryResults.requestId FROM CWServiceRequestQueryResults
    |WHERE queryId ${ if (queryId == null) "IS" else "=" } ? AND requestId NOT IN (SELECT requestId FROM CWServiceRequestQueryResults WHERE queryId ${ if (queryId == null) "IS NOT" else "!=" } ?)
    """.trimMargin(), mapper, 2) {
      bindLong(0, queryId)
      bindLong(1, queryId)
    }

    override fun toString(): String = "CWServiceRequestQueryResults.sq:findByQueryId"
  }

  private inner class GetServiceRequestIdsQuery<out T : Any>(
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWServiceRequestQueryResults", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWServiceRequestQueryResults", listener = listener)
    }

    /**
     * Returns only the requestId column for the rows of the given queryId.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT sr.requestId
    |FROM CWServiceRequestQueryResults sr
    |WHERE sr.queryId ${ if (queryId == null) "IS" else "=" } ?
    |ORDER BY sr.queryId ASC
    """.trimMargin(), mapper, 1) {
      bindLong(0, queryId)
    }

    override fun toString(): String = "CWServiceRequestQueryResults.sq:getServiceRequestIds"
  }

  /**
   * Keeps requestIds and queryId as properties so the SQL and its bindings can be rebuilt each
   * time execute runs.
   */
  private inner class GetByServiceRequestIdNotInQuery<out T : Any>(
    public val requestIds: Collection<Long>,
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWServiceRequestQueryResults", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWServiceRequestQueryResults", listener = listener)
    }

    /**
     * Filters the given requestIds down to those stored in the table and not held by any queryId
     * other than the given one.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // The placeholder list is rebuilt on every execute from the requestIds captured at
      // construction.
      val requestIdsIndexes = createArguments(count = requestIds.size)
      return driver.executeQuery(null,
          """
          |SELECT requestId FROM CWServiceRequestQueryResults WHERE requestId IN $requestIdsIndexes
          |AND requestId NOT IN (SELECT requestId FROM CWServiceRequestQueryResults WHERE queryId ${ if (queryId == null) "IS NOT" else "!=" } ?)
          """.trimMargin(), mapper, 1 + requestIds.size) {
        requestIds.forEachIndexed { index, requestIds_ ->
          bindLong(index, requestIds_)
        }
        // queryId follows the IN list, so it binds at index requestIds.size. For example, ids [3,
        // 4] and queryId 8 bind 3, 4 and 8 at indexes 0 to 2.
        bindLong(requestIds.size, queryId)
      }
    }

    override fun toString(): String = "CWServiceRequestQueryResults.sq:getByServiceRequestIdNotIn"
  }
}
