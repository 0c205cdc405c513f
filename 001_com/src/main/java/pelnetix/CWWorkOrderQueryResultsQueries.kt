/*
 * Reads and writes rows of the CWWorkOrderQueryResults table, which pairs a queryId with a
 * workOrderSid, through a SqlDriver. Queries with fixed SQL are built inline with a constant
 * identifier. Queries whose SQL text depends on a null check or on the length of a list use
 * private inner Query classes that build the text each time they run. Every insert and delete
 * calls notifyQueries with the table name, so Query objects listening on that table are told to
 * re-run.
 */
package pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CWWorkOrderQueryResultsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, so the mapper receives queryId from column 0 and workOrderSid
   * from column 1 in the table's declared order.
   */
  public fun <T : Any> selectAll(mapper: (queryId: Long?, workOrderSid: Long?) -> T):
      Query<T> = Query(1_678_836_931, arrayOf("CWWorkOrderQueryResults"), driver,
      "CWWorkOrderQueryResults.sq", "selectAll", """
  |SELECT *
  |FROM CWWorkOrderQueryResults
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)
    )
  }

  /**
   * Wraps each row as a CWWorkOrderQueryResults, using the generic overload.
   */
  public fun selectAll(): Query<CWWorkOrderQueryResults> = selectAll { queryId, workOrderSid ->
    CWWorkOrderQueryResults(
      queryId,
      workOrderSid
    )
  }

  /**
   * COUNT(*) yields exactly one row even when the table is empty, so the non-null assertion on
   * column 0 holds and an empty table gives 0.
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
   * Builds the query through GetWorkOrderIdsQuery, which picks IS or = for the queryId comparison
   * each time it runs.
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
   * Returns only rows for this queryId whose workOrderSid is not also stored under some other
   * queryId, so shared work orders are left out.
   */
  public fun <T : Any> findByQueryId(queryId: Long?, mapper: (queryId: Long?, workOrderSid: Long?) ->
      T): Query<T> = FindByQueryIdQuery(queryId) { cursor ->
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
   * Of the given ids, keeps those not stored under any other queryId; see
   * GetByWorkOrderIdNotInQuery for the binding order.
   */
  public fun <T : Any> getByWorkOrderIdNotIn(
    workorderIds: Collection<Long>,
    queryId: Long?,
    mapper: (workOrderSid: Long?) -> T,
  ): Query<T> = GetByWorkOrderIdNotInQuery(workorderIds, queryId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getByWorkOrderIdNotIn(workorderIds: Collection<Long>, queryId: Long?):
      Query<GetByWorkOrderIdNotIn> = getByWorkOrderIdNotIn(workorderIds, queryId) { workOrderSid ->
    GetByWorkOrderIdNotIn(
      workOrderSid
    )
  }

  /**
   * Each call adds a row and does not check for an existing pair, so a repeated pair is stored
   * again unless the schema prevents it.
   */
  public fun insert(CWWorkOrderQueryResults: CWWorkOrderQueryResults) {
    driver.execute(-1_830_280_773, """INSERT INTO CWWorkOrderQueryResults (queryId, workOrderSid) VALUES (?, ?)""",
        2) {
      bindLong(0, CWWorkOrderQueryResults.queryId)
      bindLong(1, CWWorkOrderQueryResults.workOrderSid)
    }
    notifyQueries(-1_830_280_773) { emit ->
      emit("CWWorkOrderQueryResults")
    }
  }

  /**
   * Placeholder 0 is queryId and the ids follow from 1; for queryId 4 and ids [8, 9], 4, 8 and 9
   * are bound at indexes 0, 1 and 2.
   */
  public fun deleteByQueryIdAndWorkOrderSid(queryId: Long?, workorderIdsToBeDeleted: Collection<Long>) {
    // createArguments returns one placeholder per id, so the SQL text varies with the list length.
    val workorderIdsToBeDeletedIndexes = createArguments(count = workorderIdsToBeDeleted.size)
    // A null identifier avoids tying one cached statement to SQL whose text changes between calls.
    driver.execute(null, """
        |DELETE FROM CWWorkOrderQueryResults
        |WHERE queryId ${ if (queryId == null) "IS" else "=" } ? AND workOrderSid IN $workorderIdsToBeDeletedIndexes
        """.trimMargin(), 1 + workorderIdsToBeDeleted.size) {
      bindLong(0, queryId)
      workorderIdsToBeDeleted.forEachIndexed { index, workorderIdsToBeDeleted_ ->
          bindLong(index + 1, workorderIdsToBeDeleted_)
      }
    }
    notifyQueries(-72_138_551) { emit ->
      emit("CWWorkOrderQueryResults")
    }
  }

  public fun deleteByQueryId(queryId: Long?) {
    // IS is used for a null queryId because = NULL never matches in SQL.
    driver.execute(null, """
        |DELETE FROM CWWorkOrderQueryResults
        |WHERE queryId ${ if (queryId == null) "IS" else "=" } ?
        """.trimMargin(), 1) {
      bindLong(0, queryId)
    }
    notifyQueries(-1_703_179_905) { emit ->
      emit("CWWorkOrderQueryResults")
    }
  }

  /**
   * Deletes this queryId's rows whose workOrderSid is not in the given list.
   */
  public fun deleteByWorkOrderIdNotIn(workorderDomainItemIds: Collection<Long>, queryId: Long?) {
    val workorderDomainItemIdsIndexes = createArguments(count = workorderDomainItemIds.size)
    driver.execute(null, """
        |DELETE FROM CWWorkOrderQueryResults
        |WHERE workOrderSid NOT IN $workorderDomainItemIdsIndexes AND queryId ${ if (queryId == null) "IS" else "=" } ?
        """.trimMargin(), 1 + workorderDomainItemIds.size) {
      // The ids come first in the SQL, so they take indexes 0 to n-1 and queryId takes index n.
      workorderDomainItemIds.forEachIndexed { index, workorderDomainItemIds_ ->
          bindLong(index + 0, workorderDomainItemIds_)
      }
      bindLong(workorderDomainItemIds.size, queryId)
    }
    notifyQueries(-1_168_203_900) { emit ->
      emit("CWWorkOrderQueryResults")
    }
  }

  /**
   * Removes matching work orders under every queryId, because there is no queryId condition.
   */
  public fun deleteByWorkOrderId(workorderDomainItemIds: Collection<Long>) {
    val workorderDomainItemIdsIndexes = createArguments(count = workorderDomainItemIds.size)
    driver.execute(null, """
        |DELETE FROM CWWorkOrderQueryResults
        |WHERE workOrderSid IN $workorderDomainItemIdsIndexes
        """.trimMargin(), workorderDomainItemIds.size) {
      workorderDomainItemIds.forEachIndexed { index, workorderDomainItemIds_ ->
          bindLong(index + 0, workorderDomainItemIds_)
      }
    }
    notifyQueries(-2_099_102_668) { emit ->
      emit("CWWorkOrderQueryResults")
    }
  }

  /**
   * Runs a two-placeholder query and binds the same queryId to both.
   */
  private inner class FindByQueryIdQuery<out T : Any>(
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers the listener on the table name that the notifyQueries calls emit, so any insert or
     * delete re-runs this query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWWorkOrderQueryResults", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWWorkOrderQueryResults", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT * FROM CWWorkOrderQueryResults
    |WHERE queryId ${ if (queryId == null) "IS" else "=" } ? AND workOrderSid NOT IN (SELECT workOrderSid FROM CWWorkOrderQueryResults WHERE queryId ${ if (queryId == null) "IS NOT" else "!=" } ?)
    """.trimMargin(), mapper, 2) {
      bindLong(0, queryId)
      bindLong(1, queryId)
    }

    override fun toString(): String = "CWWorkOrderQueryResults.sq:findByQueryId"
  }

  private inner class GetByWorkOrderIdNotInQuery<out T : Any>(
    public val workorderIds: Collection<Long>,
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWWorkOrderQueryResults", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWWorkOrderQueryResults", listener = listener)
    }

    /**
     * The SQL text is rebuilt on every run because the number of placeholders follows
     * workorderIds.size.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val workorderIdsIndexes = createArguments(count = workorderIds.size)
      return driver.executeQuery(null, """
          |SELECT workOrderSid FROM CWWorkOrderQueryResults WHERE workOrderSid IN $workorderIdsIndexes
          |AND workOrderSid NOT IN (SELECT workOrderSid FROM CWWorkOrderQueryResults WHERE queryId ${
          if (queryId == null) "IS NOT" else "!=" } ?)
          """.trimMargin(), mapper, 1 + workorderIds.size) {
        workorderIds.forEachIndexed { index, workorderIds_ ->
            bindLong(index + 0, workorderIds_)
        }
        // For ids [5, 7] and queryId 3, 5 and 7 are bound at indexes 0 and 1 and 3 is bound at
        // index 2.
        bindLong(workorderIds.size, queryId)
      }
    }

    override fun toString(): String = "CWWorkOrderQueryResults.sq:getByWorkOrderIdNotIn"
  }

  private inner class GetWorkOrderIdsQuery<out T : Any>(
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWWorkOrderQueryResults", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWWorkOrderQueryResults", listener = listener)
    }

    /**
     * Selects only the workOrderSid column, which the mapper reads as column 0.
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
