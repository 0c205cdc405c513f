/*
 * Typed SQL access to the CWInspectionQueryResults table, whose rows pair an inspectionId with a
 * queryId, and either may be null. Statements with fixed SQL use Query with a numeric identifier.
 * Those whose SQL depends on arguments use inner Query subclasses that rebuild the text on every
 * execute. Every write runs through driver.execute and then calls notifyQueries for the table,
 * which re-runs queries whose listeners are registered on that table name. A nullable queryId
 * switches the operator between IS and = (or IS NOT and !=), so a null argument matches rows whose
 * queryId is NULL instead of matching nothing.
 */
package pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits transaction support and createArguments from TransacterImpl; every statement here runs
 * on the single driver passed in.
 */
public class CWInspectionQueryResultsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read with cursor.getLong, which can yield null, so the mapper receives nullable
   * Longs; column 0 is inspectionId and column 1 is queryId, in SELECT order.
   */
  public fun <T : Any> selectAll(mapper: (inspectionId: Long?, queryId: Long?) -> T): Query<T> =
      Query(-788581282, arrayOf("CWInspectionQueryResults"), driver, "CWInspectionQueryResults.sq",
      "selectAll", """
  |SELECT CWInspectionQueryResults.inspectionId, CWInspectionQueryResults.queryId
  |FROM CWInspectionQueryResults
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)
    )
  }

  /**
   * Convenience overload that wraps each row in the CWInspectionQueryResults row class.
   */
  public fun selectAll(): Query<CWInspectionQueryResults> = selectAll { inspectionId, queryId ->
    CWInspectionQueryResults(
      inspectionId,
      queryId
    )
  }

  /**
   * Returns the inspectionId of every row whose queryId equals the argument, or whose queryId is
   * NULL when the argument is null.
   */
  public fun <T : Any> getInspectionIds(queryId: Long?, mapper: (inspectionId: Long?) ->
      T): Query<T> = GetInspectionIdsQuery(queryId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getInspectionIds(queryId: Long?): Query<GetInspectionIds> = getInspectionIds(queryId)
      { inspectionId ->
    GetInspectionIds(
      inspectionId
    )
  }

  /**
   * COUNT(*) always yields exactly one non-null row, even on an empty table, so the !! cannot fail
   * here.
   */
  public fun findDefaultInspectionCount(): Query<Long> = Query(-2037049254,
      arrayOf("CWInspectionQueryResults"), driver, "CWInspectionQueryResults.sq",
      "findDefaultInspectionCount", """
  |SELECT COUNT(*) FROM CWInspectionQueryResults
  |WHERE queryId = -1
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns rows for queryId only where that inspectionId has no row under a different non-null
   * queryId. Example: with rows (5,1), (5,2) and (6,1), findByQueryId(1) returns only (6,1).
   */
  public fun <T : Any> findByQueryId(queryId: Long?, mapper: (inspectionId: Long?, queryId: Long?) ->
      T): Query<T> = FindByQueryIdQuery(queryId) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)
    )
  }

  /**
   * The lambda parameter is named queryId_ so it does not shadow the function's queryId argument.
   */
  public fun findByQueryId(queryId: Long?): Query<CWInspectionQueryResults> = findByQueryId(queryId)
      { inspectionId, queryId_ ->
    CWInspectionQueryResults(
      inspectionId,
      queryId_
    )
  }

  /**
   * Keeps ids from inspectionIds that have no row under a different queryId. With rows (5,1),
   * (5,2), (6,1), ids [5,6] and queryId 1, the result is 6.
   */
  public fun <T : Any> getByInspectionIdNotIn(
    inspectionIds: Collection<Long>,
    queryId: Long?,
    mapper: (inspectionId: Long?) -> T,
  ): Query<T> = GetByInspectionIdNotInQuery(inspectionIds, queryId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getByInspectionIdNotIn(inspectionIds: Collection<Long>, queryId: Long?):
      Query<GetByInspectionIdNotIn> = getByInspectionIdNotIn(inspectionIds, queryId)
      { inspectionId ->
    GetByInspectionIdNotIn(
      inspectionId
    )
  }

  /**
   * Keeps ids from inspectionIds that also have a row under a different queryId. There is no
   * DISTINCT, so with rows (5,1), (5,2), (6,1), ids [5,6] and queryId 1, the result is 5 twice,
   * once per matching row.
   */
  public fun <T : Any> getByInspectionIdIn(
    inspectionIds: Collection<Long>,
    queryId: Long?,
    mapper: (inspectionId: Long?) -> T,
  ): Query<T> = GetByInspectionIdInQuery(inspectionIds, queryId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getByInspectionIdIn(inspectionIds: Collection<Long>, queryId: Long?):
      Query<GetByInspectionIdIn> = getByInspectionIdIn(inspectionIds, queryId) { inspectionId ->
    GetByInspectionIdIn(
      inspectionId
    )
  }

  /**
   * The same identifier caches the prepared INSERT and tags the notification that follows.
   */
  public fun insert(CWInspectionQueryResults: CWInspectionQueryResults): QueryResult<Long> {
    val result = driver.execute(-86339584, """
    |INSERT INTO CWInspectionQueryResults (inspectionId, queryId) VALUES (?, ?)
    """.trimMargin(), 2) {
      bindLong(0, CWInspectionQueryResults.inspectionId)
      bindLong(1, CWInspectionQueryResults.queryId)
    }
    // Notification happens after the insert, so listening queries re-read a table that already
    // holds the new row.
    notifyQueries(-86339584) { emit ->
      emit("CWInspectionQueryResults")
    }
    return result
  }

  /**
   * Deletes rows under queryId whose inspectionId is absent from the list. The identifier is null
   * because the SQL text changes with the list size and the null check, so it is not cached.
   */
  public fun deleteByInspectionIdNotIn(inspectionDomainItemIds: Collection<Long>, queryId: Long?):
      QueryResult<Long> {
    val inspectionDomainItemIdsIndexes = createArguments(count = inspectionDomainItemIds.size)
    val result = driver.execute(null, """
    |DELETE FROM CWInspectionQueryResults
    |WHERE inspectionId NOT IN $inspectionDomainItemIdsIndexes AND queryId ${ if (queryId ==
        null) "IS" else "=" } ?
    """.trimMargin(), 1 + inspectionDomainItemIds.size) {
      // The list fills placeholders 0 to n-1 because the NOT IN list comes first in the SQL text.
      inspectionDomainItemIds.forEachIndexed { index, inspectionDomainItemIds_ ->
          bindLong(index, inspectionDomainItemIds_) }
      // queryId takes the last placeholder, index n, matching its position after the list.
      bindLong(inspectionDomainItemIds.size, queryId)
    }
    notifyQueries(-489951488) { emit ->
      emit("CWInspectionQueryResults")
    }
    return result
  }

  /**
   * Deletes rows for the listed inspection ids under every queryId, including NULL.
   */
  public fun deleteByInspectionId(inspectionDomainItemIds: Collection<Long>): QueryResult<Long> {
    val inspectionDomainItemIdsIndexes = createArguments(count = inspectionDomainItemIds.size)
    val result = driver.execute(null, """
    |DELETE FROM CWInspectionQueryResults
    |WHERE inspectionId IN $inspectionDomainItemIdsIndexes
    """.trimMargin(), inspectionDomainItemIds.size) {
      inspectionDomainItemIds.forEachIndexed { index, inspectionDomainItemIds_ ->
          bindLong(index, inspectionDomainItemIds_) }
    }
    notifyQueries(-1173868744) { emit ->
      emit("CWInspectionQueryResults")
    }
    return result
  }

  /**
   * Here the queryId placeholder precedes the list. So for queryId 7 and ids [3,4], the bindings
   * are index 0=7, 1=3 and 2=4.
   */
  public fun deleteByQueryIdAndInspectionId(queryId: Long?, inspectionIdsToBeDeleted:
      Collection<Long>): QueryResult<Long> {
    val inspectionIdsToBeDeletedIndexes = createArguments(count = inspectionIdsToBeDeleted.size)
    val result = driver.execute(null, """
    |DELETE FROM CWInspectionQueryResults
    |WHERE queryId ${ if (queryId == null) "IS" else "=" } ? AND inspectionId IN $inspectionIdsToBeDeletedIndexes
    """.trimMargin(), 1 + inspectionIdsToBeDeleted.size) {
      bindLong(0, queryId)
      inspectionIdsToBeDeleted.forEachIndexed { index, inspectionIdsToBeDeleted_ ->
          bindLong(index + 1, inspectionIdsToBeDeleted_) }
    }
    notifyQueries(1478860012) { emit ->
      emit("CWInspectionQueryResults")
    }
    return result
  }

  /**
   * A null queryId deletes only the rows whose queryId is NULL; it does not clear the table.
   */
  public fun deleteByQueryId(queryId: Long?): QueryResult<Long> {
    val result = driver.execute(null, """
    |DELETE FROM CWInspectionQueryResults
    |WHERE queryId ${ if (queryId == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
      bindLong(0, queryId)
    }
    notifyQueries(1764776154) { emit ->
      emit("CWInspectionQueryResults")
    }
    return result
  }

  /**
   * Inner class so it can reach the outer driver and createArguments. Listeners are registered on
   * the table name, which every write method in this class notifies.
   */
  private inner class GetByInspectionIdInQuery<out T : Any>(
    public val inspectionIds: Collection<Long>,
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWInspectionQueryResults", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWInspectionQueryResults", listener = listener)
    }

    /**
     * The SQL is rebuilt on each execution because the number of IN placeholders follows
     * inspectionIds.size.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val inspectionIdsIndexes = createArguments(count = inspectionIds.size)
      return driver.executeQuery(null, """
      |SELECT inspectionId FROM CWInspectionQueryResults WHERE inspectionId IN $inspectionIdsIndexes
      |AND inspectionId IN (SELECT inspectionId FROM CWInspectionQueryResults WHERE queryId ${ if
          (queryId == null) "IS NOT" else "!=" } ?)
      """.trimMargin(), mapper, 1 + inspectionIds.size) {
        inspectionIds.forEachIndexed { index, inspectionIds_ ->
            bindLong(index, inspectionIds_) }
        // The subquery's queryId placeholder comes after the IN list, so it binds at index
        // inspectionIds.size.
        bindLong(inspectionIds.size, queryId)
      }
    }

    override fun toString(): String = "CWInspectionQueryResults.sq:getByInspectionIdIn"
  }

  private inner class GetByInspectionIdNotInQuery<out T : Any>(
    public val inspectionIds: Collection<Long>,
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWInspectionQueryResults", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWInspectionQueryResults", listener = listener)
    }

    /**
     * Identical to getByInspectionIdIn except that the subquery is negated with NOT IN, so the two
     * results split the listed ids' rows between them.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val inspectionIdsIndexes = createArguments(count = inspectionIds.size)
      return driver.executeQuery(null, """
      |SELECT inspectionId FROM CWInspectionQueryResults WHERE inspectionId IN $inspectionIdsIndexes
      |AND inspectionId NOT IN (SELECT inspectionId FROM CWInspectionQueryResults WHERE queryId ${ if
          (queryId == null) "IS NOT" else "!=" } ?)
      """.trimMargin(), mapper, 1 + inspectionIds.size) {
        inspectionIds.forEachIndexed { index, inspectionIds_ ->
            bindLong(index, inspectionIds_) }
        bindLong(inspectionIds.size, queryId)
      }
    }

    override fun toString(): String = "CWInspectionQueryResults.sq:getByInspectionIdNotIn"
  }

  private inner class FindByQueryIdQuery<out T : Any>(
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWInspectionQueryResults", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWInspectionQueryResults", listener = listener)
    }

    /**
     * The same queryId fills both placeholders: one selects the rows, and the other builds the set
     * of inspections to exclude.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CWInspectionQueryResults.inspectionId, CWInspectionQueryResults.queryId FROM CWInspectionQueryResults
    |WHERE queryId ${ if (queryId == null) "IS" else "=" } ? AND inspectionId NOT IN (SELECT inspectionId FROM CWInspectionQueryResults WHERE queryId ${
        if (queryId == null) "IS NOT" else "!=" } ?)
    """.trimMargin(), mapper, 2) {
      // Two bindings are required because the statement declares two placeholders for the same
      // value.
      bindLong(0, queryId)
      bindLong(1, queryId)
    }

    override fun toString(): String = "CWInspectionQueryResults.sq:findByQueryId"
  }

  private inner class GetInspectionIdsQuery<out T : Any>(
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWInspectionQueryResults", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWInspectionQueryResults", listener = listener)
    }

    /**
     * All returned rows share one queryId, so ORDER BY i.queryId does not fix their order relative
     * to each other.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT i.inspectionId
    |FROM CWInspectionQueryResults i
    |WHERE i.queryId ${ if (queryId == null) "IS" else "=" } ?
    |ORDER BY i.queryId ASC
    """.trimMargin(), mapper, 1) {
      bindLong(0, queryId)
    }

    override fun toString(): String = "CWInspectionQueryResults.sq:getInspectionIds"
  }
}
