/*
 * Gives typed SQL access to the CWCaseTaskQueryResults table, whose rows pair a caTaskId with a
 * queryId. Read methods return Query objects that run their SQL only when executed and listen for
 * changes on the table name. Write methods run their SQL straight through the driver and then call
 * notifyQueries with that same table name, so any live queries run again. When queryId is null,
 * the SQL uses "IS" instead of "=", because "= NULL" never matches a row. Each collection argument
 * becomes one placeholder per element, so bind indexes must follow the order of the placeholders
 * in the SQL.
 */
package pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CWCaseTaskQueryResultsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads column 0 as caTaskId and column 1 as queryId; getLong can return null, which is why the
   * mapper takes nullable values.
   */
  public fun <T : Any> selectAll(mapper: (caTaskId: Long?, queryId: Long?) -> T): Query<T> =
      Query(-901961123, arrayOf("CWCaseTaskQueryResults"), driver, "CWCaseTaskQueryResults.sq",
      "selectAll", """
  |SELECT CWCaseTaskQueryResults.caTaskId, CWCaseTaskQueryResults.queryId
  |FROM CWCaseTaskQueryResults
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)
    )
  }

  public fun selectAll(): Query<CWCaseTaskQueryResults> = selectAll { caTaskId, queryId ->
    CWCaseTaskQueryResults(
      caTaskId,
      queryId
    )
  }

  public fun <T : Any> getCaTaskIds(queryId: Long?, mapper: (caTaskId: Long?) -> T): Query<T> =
      GetCaTaskIdsQuery(queryId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getCaTaskIds(queryId: Long?): Query<GetCaTaskIds> = getCaTaskIds(queryId) { caTaskId
      ->
    GetCaTaskIds(
      caTaskId
    )
  }

  /**
   * COUNT(*) always yields exactly one non-null row, so the !! cannot fail here.
   */
  public fun findDefaultCaseTaskCount(): Query<Long> = Query(873432442,
      arrayOf("CWCaseTaskQueryResults"), driver, "CWCaseTaskQueryResults.sq",
      "findDefaultCaseTaskCount", """
  |SELECT COUNT(*) FROM CWCaseTaskQueryResults
  |WHERE queryId = -1
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  public fun <T : Any> findByQueryId(queryId: Long?, mapper: (caTaskId: Long?, queryId: Long?) ->
      T): Query<T> = FindByQueryIdQuery(queryId) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)
    )
  }

  /**
   * The second lambda parameter is named queryId_ so it does not shadow the method's queryId
   * argument.
   */
  public fun findByQueryId(queryId: Long?): Query<CWCaseTaskQueryResults> = findByQueryId(queryId) {
      caTaskId, queryId_ ->
    CWCaseTaskQueryResults(
      caTaskId,
      queryId_
    )
  }

  public fun <T : Any> getByCaTaskIdIn(
    caTaskIds: Collection<Long>,
    queryId: Long?,
    mapper: (caTaskId: Long?) -> T,
  ): Query<T> = GetByCaTaskIdInQuery(caTaskIds, queryId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getByCaTaskIdIn(caTaskIds: Collection<Long>, queryId: Long?):
      Query<GetByCaTaskIdIn> = getByCaTaskIdIn(caTaskIds, queryId) { caTaskId ->
    GetByCaTaskIdIn(
      caTaskId
    )
  }

  /**
   * The same identifier, 2017817185, is passed both to the driver and to notifyQueries; the call
   * returns the driver's result unchanged.
   */
  public fun insert(CWCaseTaskQueryResults: CWCaseTaskQueryResults): QueryResult<Long> {
    val result = driver.execute(2017817185, """INSERT INTO CWCaseTaskQueryResults (caTaskId, queryId) VALUES (?, ?)""", 2) {
          bindLong(0, CWCaseTaskQueryResults.caTaskId)
          bindLong(1, CWCaseTaskQueryResults.queryId)
        }
    notifyQueries(2017817185) { emit ->
      emit("CWCaseTaskQueryResults")
    }
    return result
  }

  public fun deleteByCaTaskIdNotIn(caseTaskDomainItemIds: Collection<Long>, queryId: Long?):
      QueryResult<Long> {
    // For three ids, createArguments builds the placeholder list "(?, ?, ?)".
    val caseTaskDomainItemIdsIndexes = createArguments(count = caseTaskDomainItemIds.size)
    // The id placeholders come before the queryId placeholder, so with ids [5, 7] and queryId 9
    // the binds are 0→5, 1→7, 2→9, for a parameter count of 3.
    val result = driver.execute(null, """
    |DELETE FROM CWCaseTaskQueryResults
    |WHERE caTaskId NOT IN $caseTaskDomainItemIdsIndexes AND queryId ${ if (queryId == null)
        "IS" else "=" } ?
    """.trimMargin(), 1 + caseTaskDomainItemIds.size) {
          caseTaskDomainItemIds.forEachIndexed { index, caseTaskDomainItemIds_ ->
              bindLong(index, caseTaskDomainItemIds_)
          }
          // queryId goes in the last slot, whose index equals the number of ids.
          bindLong(caseTaskDomainItemIds.size, queryId)
        }
    notifyQueries(-1591465584) { emit ->
      emit("CWCaseTaskQueryResults")
    }
    return result
  }

  public fun deleteByQueryIdAndCaTaskId(queryId: Long?, caTaskIdsToBeDeleted: Collection<Long>):
      QueryResult<Long> {
    val caTaskIdsToBeDeletedIndexes = createArguments(count = caTaskIdsToBeDeleted.size)
    // Here queryId comes first in the WHERE clause, so it takes index 0 and every id shifts up by
    // one.
    val result = driver.execute(null, """
    |DELETE FROM CWCaseTaskQueryResults
    |WHERE queryId ${ if (queryId == null) "IS" else "=" } ? AND caTaskId IN $caTaskIdsToBeDeletedIndexes
    """.trimMargin(), 1 + caTaskIdsToBeDeleted.size) {
          bindLong(0, queryId)
          caTaskIdsToBeDeleted.forEachIndexed { index, caTaskIdsToBeDeleted_ ->
              bindLong(index + 1, caTaskIdsToBeDeleted_)
          }
        }
    notifyQueries(-1972056804) { emit ->
      emit("CWCaseTaskQueryResults")
    }
    return result
  }

  /**
   * Passing null deletes only the rows whose queryId is NULL, not every row.
   */
  public fun deleteByQueryId(queryId: Long?): QueryResult<Long> {
    val result = driver.execute(null, """
    |DELETE FROM CWCaseTaskQueryResults
    |WHERE queryId ${ if (queryId == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
          bindLong(0, queryId)
        }
    notifyQueries(-927493223) { emit ->
      emit("CWCaseTaskQueryResults")
    }
    return result
  }

  /**
   * Keeps queryId so that each execute rebuilds the SQL with either "IS" or "=" for that value.
   */
  private inner class GetCaTaskIdsQuery<out T : Any>(
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on the table name means every write method in this class that notifies
     * "CWCaseTaskQueryResults" triggers it again.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWCaseTaskQueryResults", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWCaseTaskQueryResults", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT i.caTaskId
    |FROM CWCaseTaskQueryResults i
    |WHERE i.queryId ${ if (queryId == null) "IS" else "=" } ?
    |ORDER BY i.queryId ASC
    """.trimMargin(), mapper, 1) {
      bindLong(0, queryId)
    }

    override fun toString(): String = "CWCaseTaskQueryResults.sq:getCaTaskIds"
  }

  private inner class GetByCaTaskIdInQuery<out T : Any>(
    public val caTaskIds: Collection<Long>,
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWCaseTaskQueryResults", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWCaseTaskQueryResults", listener = listener)
    }

    /**
     * The placeholders are built inside execute, so their count matches caTaskIds.size at the
     * moment the query runs.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val caTaskIdsIndexes = createArguments(count = caTaskIds.size)
      // Returns the given ids that also appear on some row with a different queryId; for a null
      // queryId, "IS NOT" matches any non-null queryId instead. For example, with rows (1,5) and
      // (1,6), ids [1] and queryId 5 return 1.
      return driver.executeQuery(null, """
      |SELECT caTaskId FROM CWCaseTaskQueryResults WHERE caTaskId IN $caTaskIdsIndexes
      |AND caTaskId IN (SELECT caTaskId FROM CWCaseTaskQueryResults WHERE queryId ${ if (queryId == null) "IS NOT" else "!=" } ?)
      """.trimMargin(), mapper, 1 + caTaskIds.size) {
        caTaskIds.forEachIndexed { index, caTaskIds_ ->
            bindLong(index, caTaskIds_)
        }
        // queryId takes the slot after the last id.
        bindLong(caTaskIds.size, queryId)
      }
    }

    override fun toString(): String = "CWCaseTaskQueryResults.sq:getByCaTaskIdIn"
  }

  private inner class FindByQueryIdQuery<out T : Any>(
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWCaseTaskQueryResults", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWCaseTaskQueryResults", listener = listener)
    }

    /**
     * Returns this queryId's rows whose caTaskId appears under no other queryId. For example, with
     * rows (1,5), (1,6) and (2,5), queryId 5 returns only (2,5).
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CWCaseTaskQueryResults.caTaskId, CWCaseTaskQueryResults.queryId FROM CWCaseTaskQueryResults
    |WHERE queryId ${ if (queryId == null) "IS" else "=" } ? AND caTaskId NOT IN (SELECT caTaskId FROM CWCaseTaskQueryResults WHERE queryId ${ if (queryId == null) "IS NOT" else "!=" } ?)
    """.trimMargin(), mapper, 2) {
      // The same queryId is bound twice because the SQL holds two placeholders for it: one in the
      // outer filter and one in the subquery.
      bindLong(0, queryId)
      bindLong(1, queryId)
    }

    override fun toString(): String = "CWCaseTaskQueryResults.sq:findByQueryId"
  }
}
