/*
 * Reads and writes rows of the CWServiceRequestQueryResults table, each pairing a nullable queryId
 * with a nullable requestId, through the SqlDriver it is given. Read methods return Query objects
 * that run their SQL only when executed and turn each cursor row into a value, either through a
 * caller's mapper or a default row type. Write methods run at once and then notify listeners
 * registered under the table name, so live queries built here re-run. Nullable queryId filters
 * switch the SQL text between "IS" and "=", because "= NULL" never matches in SQL.
 */
package pelnetix

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 0)
public class CWServiceRequestQueryResultsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The cursor's column 0 is queryId and column 1 is requestId, the same order as the SELECT list,
   * and both reach the mapper as nullable longs.
   */
  public fun <T : Any> selectAll(mapper: (queryId: Long?, requestId: Long?) -> T): Query<T> =
      Query(-1068831240, arrayOf("CWServiceRequestQueryResults"), driver,
      "CWServiceRequestQueryResults.sq", "selectAll", """
  |SELECT CWServiceRequestQueryResults.queryId, CWServiceRequestQueryResults.requestId
  |FROM CWServiceRequestQueryResults
  """.trimMargin()) { cursor ->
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
   * COUNT(*) always yields exactly one non-null row, and 0 on an empty table, so the !! cannot
   * fail here.
   */
  public fun findDefaultServiceRequestCount(): Query<Long> = Query(-1633303910,
      arrayOf("CWServiceRequestQueryResults"), driver, "CWServiceRequestQueryResults.sq",
      "findDefaultServiceRequestCount", """
  |SELECT COUNT(*) FROM CWServiceRequestQueryResults
  |WHERE queryId = -1
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * A null queryId selects rows whose queryId is NULL, not every row.
   */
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

  /**
   * Keeps only the rows under queryId whose requestId does not also appear under any other
   * queryId; with rows (1,10), (1,11) and (2,11), findByQueryId(1) returns just (1,10).
   */
  public fun <T : Any> findByQueryId(queryId: Long?, mapper: (queryId: Long?, requestId: Long?) ->
      T): Query<T> = FindByQueryIdQuery(queryId) { cursor ->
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

  /**
   * Of the given requestIds, returns those present in the table that are not filed under a queryId
   * other than the given one; with rows (1,10) and (2,11), ids [10,11,12] and queryId 1 give only
   * 10.
   */
  public fun <T : Any> getByServiceRequestIdNotIn(
    requestIds: Collection<Long>,
    queryId: Long?,
    mapper: (requestId: Long?) -> T,
  ): Query<T> = GetByServiceRequestIdNotInQuery(requestIds, queryId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getByServiceRequestIdNotIn(requestIds: Collection<Long>,
      queryId: Long?): Query<GetByServiceRequestIdNotIn> = getByServiceRequestIdNotIn(requestIds,
      queryId) { requestId ->
    GetByServiceRequestIdNotIn(
      requestId
    )
  }

  public fun insert(CWServiceRequestQueryResults: CWServiceRequestQueryResults): QueryResult<Long> = driver.execute(1365298342, """
      |INSERT INTO CWServiceRequestQueryResults (queryId, requestId) VALUES (?, ?)
      """.trimMargin(), 2) {
    bindLong(0, CWServiceRequestQueryResults.queryId)
    bindLong(1, CWServiceRequestQueryResults.requestId)
  }.also {
    // Notification runs after the insert has executed, so listeners re-query data that already
    // holds the new row.
    notifyQueries(1365298342) { emit ->
      emit("CWServiceRequestQueryResults")
    }
  }

  public fun deleteByQueryIdAndRequestId(queryId: Long?, requestId: Collection<Long>):
      QueryResult<Long> {
    // The number of placeholders follows the collection size, so the SQL text has to be rebuilt on
    // each call.
    val requestIdIndexes = createArguments(count = requestId.size)
    // The statement identifier is null because the SQL text changes with the collection size and
    // with whether queryId is null.
    return driver.execute(null, """
        |DELETE FROM CWServiceRequestQueryResults
        |WHERE queryId ${ if (queryId == null) "IS" else "=" } ? AND requestId IN $requestIdIndexes
        """.trimMargin(), 1 + requestId.size) {
          // queryId takes bind index 0 and the ids follow from index 1; queryId 5 with ids [7,8]
          // binds 5, 7, 8.
          bindLong(0, queryId)
          requestId.forEachIndexed { index, requestId_ ->
            bindLong(index + 1, requestId_)
          }
        }.also {
      notifyQueries(-292759289) { emit ->
        emit("CWServiceRequestQueryResults")
      }
    }
  }

  /**
   * Deletes every row under one queryId, or every row with a NULL queryId when null is passed.
   */
  public fun deleteByQueryId(queryId: Long?): QueryResult<Long> = driver.execute(null, """
      |DELETE FROM CWServiceRequestQueryResults
      |WHERE queryId ${ if (queryId == null) "IS" else "=" } ?
      """.trimMargin(), 1) {
    bindLong(0, queryId)
  }.also {
    notifyQueries(-1483933964) { emit ->
      emit("CWServiceRequestQueryResults")
    }
  }

  public fun deleteByServiceRequestIds(serviceRequestIds: Collection<Long>): QueryResult<Long> {
    val serviceRequestIdsIndexes = createArguments(count = serviceRequestIds.size)
    return driver.execute(null, """
        |DELETE FROM CWServiceRequestQueryResults
        |WHERE requestId IN $serviceRequestIdsIndexes
        """.trimMargin(), serviceRequestIds.size) {
          // No other parameter precedes the list, so the ids bind from index 0.
          serviceRequestIds.forEachIndexed { index, serviceRequestIds_ ->
            bindLong(index, serviceRequestIds_)
          }
        }.also {
      notifyQueries(-471588881) { emit ->
        emit("CWServiceRequestQueryResults")
      }
    }
  }

  public fun deleteSyncedServiceRequestIds(deleteByServiceRequestIds: Collection<Long>, queryId:
      Long?): QueryResult<Long> {
    val deleteByServiceRequestIdsIndexes =
        createArguments(count = deleteByServiceRequestIds.size)
    // NOT IN keeps the listed requestIds and deletes every other row under queryId; ids [3] with
    // rows (9,3) and (9,4) under queryId 9 removes only (9,4).
    return driver.execute(null, """
        |DELETE FROM CWServiceRequestQueryResults
        |WHERE requestId NOT IN $deleteByServiceRequestIdsIndexes AND queryId ${ if (queryId == null) "IS" else "=" } ?
        """.trimMargin(), 1 + deleteByServiceRequestIds.size) {
          deleteByServiceRequestIds.forEachIndexed { index, deleteByServiceRequestIds_ ->
            bindLong(index, deleteByServiceRequestIds_)
          }
          // queryId is bound after the list because its placeholder comes last in the SQL; ids
          // [3,4] take indexes 0 and 1, so queryId takes 2.
          bindLong(deleteByServiceRequestIds.size, queryId)
        }.also {
      notifyQueries(246826540) { emit ->
        emit("CWServiceRequestQueryResults")
      }
    }
  }

  /**
   * This is an inner class so that it uses the enclosing driver, and it keeps queryId so that each
   * execution rebuilds the SQL with the right IS or = form.
   */
  private inner class FindByQueryIdQuery<out T : Any>(
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // The listener is keyed by table name, the same name every write method here emits, so any
      // insert or delete makes this query re-run.
      driver.addListener("CWServiceRequestQueryResults", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWServiceRequestQueryResults", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CWServiceRequestQueryResults.queryId, CWServiceRequestQueryResults.requestId FROM CWServiceRequestQueryResults
    |WHERE queryId ${ if (queryId == null) "IS" else "=" } ? AND requestId NOT IN (SELECT requestId FROM CWServiceRequestQueryResults WHERE queryId ${ if (queryId == null) "IS NOT" else "!=" } ?)
    """.trimMargin(), mapper, 2) {
      // The same queryId is bound twice: once for the outer filter and once for the subquery that
      // excludes requestIds filed under other queryIds.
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
     * The requestIds are read in queryId order, and the only column returned is requestId.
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

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // The placeholder list is built when the query executes, not when it is constructed, and
      // uses the size of the stored requestIds.
      val requestIdsIndexes = createArguments(count = requestIds.size)
      return driver.executeQuery(null, """
      |SELECT requestId FROM CWServiceRequestQueryResults WHERE requestId IN $requestIdsIndexes
      |AND requestId NOT IN (SELECT requestId FROM CWServiceRequestQueryResults WHERE queryId ${ if (queryId == null) "IS NOT" else "!=" } ?)
      """.trimMargin(), mapper, 1 + requestIds.size) {
            requestIds.forEachIndexed { index, requestIds_ ->
              bindLong(index, requestIds_)
            }
            // The subquery's queryId placeholder follows all the id placeholders, so it binds at
            // index requestIds.size.
            bindLong(requestIds.size, queryId)
          }
    }

    override fun toString(): String =
        "CWServiceRequestQueryResults.sq:getByServiceRequestIdNotIn"
  }
}
