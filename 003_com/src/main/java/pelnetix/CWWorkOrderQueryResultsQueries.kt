/*
 * Wraps the CWWorkOrderQueryResults table, which pairs a queryId with a workOrderSid, in typed
 * reads and writes on a shared SqlDriver. Each read returns a Query that runs its SQL only when
 * executed and registers listeners under the table name. Each write executes its statement and
 * then calls notifyQueries with that table name, which tells those listeners that their results
 * may be out of date. A nullable queryId switches the SQL between "IS" and "=" (or "IS NOT" and
 * "!=") so that a bound null still matches. Collections expand into placeholder lists, and bind
 * indexes must follow the order in which the placeholders appear in the SQL.
 */
package pelnetix

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

@StabilityInferred(parameters = 0)
public class CWWorkOrderQueryResultsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads every row of the table; cursor columns 0 and 1 follow the SELECT order, queryId then
   * workOrderSid, and both may be null.
   */
  public fun <T : Any> selectAll(mapper: (
    queryId: Long?,
    workOrderSid: Long?,
  ) -> T): Query<T> = Query(1_678_836_931, arrayOf("CWWorkOrderQueryResults"), driver,
      "CWWorkOrderQueryResults.sq", "selectAll", """
  |SELECT CWWorkOrderQueryResults.queryId, CWWorkOrderQueryResults.workOrderSid
  |FROM CWWorkOrderQueryResults
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)
    )
  }

  public fun selectAll(): Query<CWWorkOrderQueryResults> = selectAll { queryId, workOrderSid ->
    CWWorkOrderQueryResults(
      queryId,
      workOrderSid
    )
  }

  /**
   * COUNT(*) always yields exactly one non-null row, which is why the !! on column 0 holds even
   * when no row has queryId -1.
   */
  public fun findDefaultWorkorderCount(): Query<Long> = Query(1_762_689_624,
      arrayOf("CWWorkOrderQueryResults"), driver, "CWWorkOrderQueryResults.sq",
      "findDefaultWorkorderCount", """
  |SELECT COUNT(*) FROM CWWorkOrderQueryResults
  |WHERE queryId = -1
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Delegates to GetWorkOrderIdsQuery, which builds its SQL on each execution from the stored
   * queryId.
   */
  public fun <T : Any> getWorkOrderIds(queryId: Long?, mapper: (workOrderSid: Long?) -> T):
      Query<T> = GetWorkOrderIdsQuery(queryId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getWorkOrderIds(queryId: Long?): Query<GetWorkOrderIds> = getWorkOrderIds(queryId) {
      workOrderSid ->
    GetWorkOrderIds(
      workOrderSid
    )
  }

  /**
   * Returns the rows of queryId whose workOrderSid is not listed under any other queryId; with
   * rows (1,10), (1,11) and (2,11), findByQueryId(1) yields only (1,10).
   */
  public fun <T : Any> findByQueryId(queryId: Long?, mapper: (
    queryId: Long?,
    workOrderSid: Long?,
  ) -> T): Query<T> = FindByQueryIdQuery(queryId) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)
    )
  }

  public fun findByQueryId(queryId: Long?): Query<CWWorkOrderQueryResults> = findByQueryId(queryId) {
      queryId_, workOrderSid ->
    CWWorkOrderQueryResults(
      queryId_,
      workOrderSid
    )
  }

  /**
   * Of the given ids, returns those present in the table that no other queryId also holds; with
   * rows (1,10), (2,11) and ids [10,11,12], queryId 1 yields 10 only.
   */
  public fun <T : Any> getByWorkOrderIdNotIn(
    workorderIds: Collection<Long?>,
    queryId: Long?,
    mapper: (workOrderSid: Long?) -> T,
  ): Query<T> = GetByWorkOrderIdNotInQuery(workorderIds, queryId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getByWorkOrderIdNotIn(workorderIds: Collection<Long?>, queryId: Long?):
      Query<GetByWorkOrderIdNotIn> = getByWorkOrderIdNotIn(workorderIds, queryId) { workOrderSid ->
    GetByWorkOrderIdNotIn(
      workOrderSid
    )
  }

  /**
   * The fixed identifier lets the driver reuse this statement; notification runs only after the
   * insert has executed.
   */
  public fun insert(CWWorkOrderQueryResults: CWWorkOrderQueryResults): QueryResult<Long> {
    val result = driver.execute(-1_830_280_773,
        """INSERT INTO CWWorkOrderQueryResults (queryId, workOrderSid) VALUES (?, ?)""",
        2) {
      bindLong(0, CWWorkOrderQueryResults.queryId)
      bindLong(1, CWWorkOrderQueryResults.workOrderSid)
    }
    notifyQueries(-1_830_280_773) { emit ->
      emit("CWWorkOrderQueryResults")
    }
    return result
  }

  public fun deleteByQueryIdAndWorkOrderSid(queryId: Long?,
      workorderIdsToBeDeleted: Collection<Long?>): QueryResult<Long> {
    // Produces one placeholder per id, so three ids give a three-slot list and a bind count of 1 +
    // 3.
    val workorderIdsToBeDeletedIndexes = createArguments(count = workorderIdsToBeDeleted.size)
    // The identifier is null because the SQL text changes with queryId's nullity and with the list
    // size.
    val result = driver.execute(null, """
    |DELETE FROM CWWorkOrderQueryResults
    |WHERE queryId ${ if (queryId == null) "IS" else "=" } ? AND workOrderSid IN $workorderIdsToBeDeletedIndexes
    """.trimMargin(), 1 + workorderIdsToBeDeleted.size) {
      // queryId takes index 0 because it comes first in the WHERE clause, so the ids shift to
      // indexes 1 through n.
      bindLong(0, queryId)
      workorderIdsToBeDeleted.forEachIndexed { index, workOrderSid ->
          bindLong(index + 1, workOrderSid)
      }
    }
    notifyQueries(-72_138_551) { emit ->
      emit("CWWorkOrderQueryResults")
    }
    return result
  }

  /**
   * Passing null deletes the rows whose queryId IS NULL, not every row.
   */
  public fun deleteByQueryId(queryId: Long?): QueryResult<Long> {
    val result = driver.execute(null, """
    |DELETE FROM CWWorkOrderQueryResults
    |WHERE queryId ${ if (queryId == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
      bindLong(0, queryId)
    }
    notifyQueries(-1_703_179_905) { emit ->
      emit("CWWorkOrderQueryResults")
    }
    return result
  }

  public fun deleteByWorkOrderIdNotIn(workorderDomainItemIds: Collection<Long>,
      queryId: Long?): QueryResult<Long> {
    val workorderDomainItemIdsIndexes = createArguments(count = workorderDomainItemIds.size)
    val result = driver.execute(null, """
    |DELETE FROM CWWorkOrderQueryResults
    |WHERE workOrderSid NOT IN $workorderDomainItemIdsIndexes AND queryId ${ if (queryId == null) "IS" else "=" } ?
    """.trimMargin(), 1 + workorderDomainItemIds.size) {
      // Here the IN list comes before queryId in the SQL, so the ids take indexes 0 to n-1 and
      // queryId takes n; with two ids, queryId binds at index 2.
      workorderDomainItemIds.forEachIndexed { index, workOrderSid ->
          bindLong(index, workOrderSid)
      }
      bindLong(workorderDomainItemIds.size, queryId)
    }
    notifyQueries(-1_168_203_900) { emit ->
      emit("CWWorkOrderQueryResults")
    }
    return result
  }

  /**
   * Removes the matching workOrderSids under every queryId, not just one.
   */
  public fun deleteByWorkOrderId(workorderDomainItemIds: Collection<Long>): QueryResult<Long> {
    val workorderDomainItemIdsIndexes = createArguments(count = workorderDomainItemIds.size)
    val result = driver.execute(null, """
    |DELETE FROM CWWorkOrderQueryResults
    |WHERE workOrderSid IN $workorderDomainItemIdsIndexes
    """.trimMargin(), workorderDomainItemIds.size) {
      workorderDomainItemIds.forEachIndexed { index, workOrderSid ->
          bindLong(index, workOrderSid)
      }
    }
    notifyQueries(-2_099_102_668) { emit ->
      emit("CWWorkOrderQueryResults")
    }
    return result
  }

  /**
   * Keeps queryId so that each re-execution rebuilds the same null-aware SQL; listeners attach to
   * the table name, so any write in this class reaches them.
   */
  private inner class FindByQueryIdQuery<out T : Any>(
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWWorkOrderQueryResults", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWWorkOrderQueryResults", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CWWorkOrderQueryResults.queryId, CWWorkOrderQueryResults.workOrderSid FROM CWWorkOrderQueryResults
    |WHERE queryId ${ if (queryId == null) "IS" else "=" } ? AND workOrderSid NOT IN (SELECT workOrderSid FROM CWWorkOrderQueryResults WHERE queryId ${ if (queryId == null) "IS NOT" else "!=" } ?)
    """.trimMargin(), mapper, 2) {
      // The same queryId is bound twice, once to select its own rows and once to exclude sids that
      // other queryIds hold.
      bindLong(0, queryId)
      bindLong(1, queryId)
    }

    override fun toString(): String = "CWWorkOrderQueryResults.sq:findByQueryId"
  }

  private inner class GetByWorkOrderIdNotInQuery<out T : Any>(
    public val workorderIds: Collection<Long?>,
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWWorkOrderQueryResults", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWWorkOrderQueryResults", listener = listener)
    }

    /**
     * The placeholder list is rebuilt on every execution, so it always matches the size of the
     * stored collection.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val workorderIdsIndexes = createArguments(count = workorderIds.size)
      return driver.executeQuery(null, """
          |SELECT workOrderSid FROM CWWorkOrderQueryResults WHERE workOrderSid IN $workorderIdsIndexes
          |AND workOrderSid NOT IN (SELECT workOrderSid FROM CWWorkOrderQueryResults WHERE queryId ${ if (queryId == null) "IS NOT" else "!=" } ?)
          """.trimMargin(), mapper, 1 + workorderIds.size) {
        workorderIds.forEachIndexed { index, workOrderSid ->
            bindLong(index, workOrderSid)
        }
        // queryId sits after the IN list in the SQL, so it binds at index workorderIds.size.
        bindLong(workorderIds.size, queryId)
      }
    }

    override fun toString(): String = "CWWorkOrderQueryResults.sq:getByWorkOrderIdNotIn"
  }

  private inner class GetWorkOrderIdsQuery<out T : Any>(
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWWorkOrderQueryResults", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWWorkOrderQueryResults", listener = listener)
    }

    /**
     * Filters rows on the stored queryId with the same null-aware comparison and returns only the
     * workOrderSid column.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT wo.workOrderSid
    |FROM CWWorkOrderQueryResults wo
    |WHERE wo.queryId ${ if (queryId == null) "IS" else "=" } ?
    |ORDER BY wo.queryId ASC
    """.trimMargin(), mapper, 1) {
      bindLong(0, queryId)
    }

    override fun toString(): String = "CWWorkOrderQueryResults.sq:getWorkOrderIds"
  }
}
