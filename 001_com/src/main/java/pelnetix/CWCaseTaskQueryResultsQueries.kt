/*
 * Reads and writes the CWCaseTaskQueryResults table through a SqlDriver. Each table row pairs a
 * caTaskId with a queryId. Reads return Query objects. Fixed-text reads are built inline, while
 * reads whose SQL depends on a null queryId or on a list length use private inner classes that
 * build the text on each execute. Every write calls notifyQueries for the table name, and every
 * query here listens under that name, so they re-run. A null queryId switches the SQL from '= ?'
 * to 'IS ?' so it matches rows whose queryId is NULL.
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
     * Columns are read by position, index 0 as caTaskId and 1 as queryId, so SELECT * relies on
     * the table keeping that column order.
     */
    public fun <T : Any> selectAll(mapper: (caTaskId: Long?, queryId: Long?) -> T): Query<T> = Query(-901961123, arrayOf("CWCaseTaskQueryResults"), driver, "CWCaseTaskQueryResults.sq", "selectAll", """
  |SELECT *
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

    /**
     * Returns the caTaskId of each row whose queryId equals the argument, or is NULL when the
     * argument is null.
     */
    public fun <T : Any> getCaTaskIds(queryId: Long?, mapper: (caTaskId: Long?) -> T): Query<T> = GetCaTaskIdsQuery<T>(queryId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

    public fun getCaTaskIds(queryId: Long?): Query<GetCaTaskIds> = getCaTaskIds(queryId) { caTaskId ->
    GetCaTaskIds(
      caTaskId
    )
  }

    /**
     * COUNT(*) always yields exactly one non-null value, which is why the result can be
     * force-unwrapped.
     */
    public fun findDefaultCaseTaskCount(): Query<Long> = Query(873432442, arrayOf("CWCaseTaskQueryResults"), driver, "CWCaseTaskQueryResults.sq", "findDefaultCaseTaskCount", """
  |SELECT COUNT(*) FROM CWCaseTaskQueryResults
  |WHERE queryId = -1
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

    /**
     * Returns the rows for queryId whose caTaskId appears under no other queryId. For example,
     * with rows (5,1), (5,2), (6,1) and queryId 1, only (6,1) comes back.
     */
    public fun <T : Any> findByQueryId(queryId: Long?,
            mapper: (caTaskId: Long?, queryId: Long?) -> T): Query<T> = FindByQueryIdQuery<T>(queryId) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)
    )
  }

    public fun findByQueryId(queryId: Long?): Query<CWCaseTaskQueryResults> = findByQueryId(queryId) { caTaskId, queryId_ ->
    CWCaseTaskQueryResults(
      caTaskId,
      queryId_
    )
  }

    /**
     * Returns the listed caTaskIds that also occur under a different queryId, one result per
     * matching table row, so duplicates occur. With rows (5,1), (5,2), (6,1), ids [5, 6] and
     * queryId 1, the outer filter keeps all three rows and the subquery yields {5}, so 5 is
     * returned twice.
     */
    public fun <T : Any> getByCaTaskIdIn(
        caTaskIds: Collection<Long?>,
        queryId: Long?,
        mapper: (caTaskId: Long?) -> T,
    ): Query<T> = GetByCaTaskIdInQuery<T>(caTaskIds, queryId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

    public fun getByCaTaskIdIn(caTaskIds: Collection<Long?>, queryId: Long?): Query<GetByCaTaskIdIn> = getByCaTaskIdIn(caTaskIds, queryId) { caTaskId ->
    GetByCaTaskIdIn(
      caTaskId
    )
  }

    public fun insert(CWCaseTaskQueryResults: CWCaseTaskQueryResults) {
    // The statement text never changes, so it gets a fixed identifier, and null fields bind as SQL
    // NULL.
    driver.execute(2017817185, """INSERT INTO CWCaseTaskQueryResults (caTaskId, queryId) VALUES (?, ?)""",
        2) {
          bindLong(0, CWCaseTaskQueryResults.caTaskId)
          bindLong(1, CWCaseTaskQueryResults.queryId)
        }
    notifyQueries(2017817185) { emit ->
      emit("CWCaseTaskQueryResults")
    }
  }

    /**
     * Removes the rows of one queryId whose caTaskId is not in the kept list and leaves rows under
     * other queryIds untouched.
     */
    public fun deleteByCaTaskIdNotIn(caseTaskDomainItemIds: Collection<Long?>, queryId: Long?) {
    val caseTaskDomainItemIdsIndexes = createArguments(count = caseTaskDomainItemIds.size)
    // The identifier is null because the text varies with the list length and with whether queryId
    // is null, so no single cached statement fits every call.
    driver.execute(null, """
    |DELETE FROM CWCaseTaskQueryResults
    |WHERE caTaskId NOT IN $caseTaskDomainItemIdsIndexes AND queryId ${ if (queryId == null) "IS" else "=" } ?
    """.trimMargin(), 1 + caseTaskDomainItemIds.size) {
      caseTaskDomainItemIds.forEachIndexed { index, caseTaskDomainItemIds_ ->
          bindLong(index, caseTaskDomainItemIds_)
      }
      // queryId binds last, at index size, matching its placeholder after the list; for two ids,
      // the ids bind at 0 and 1 and queryId binds at 2.
      bindLong(caseTaskDomainItemIds.size, queryId)
    }
    notifyQueries(-1591465584) { emit ->
      emit("CWCaseTaskQueryResults")
    }
  }

    public fun deleteByQueryIdAndCaTaskId(queryId: Long?, caTaskIdsToBeDeleted: Collection<Long?>) {
    val caTaskIdsToBeDeletedIndexes = createArguments(count = caTaskIdsToBeDeleted.size)
    driver.execute(null, """
    |DELETE FROM CWCaseTaskQueryResults
    |WHERE queryId ${ if (queryId == null) "IS" else "=" } ? AND caTaskId IN $caTaskIdsToBeDeletedIndexes
    """.trimMargin(), 1 + caTaskIdsToBeDeleted.size) {
      // Here the queryId placeholder comes first in the WHERE clause, so it binds at 0 and the ids
      // shift to index + 1.
      bindLong(0, queryId)
      caTaskIdsToBeDeleted.forEachIndexed { index, caTaskIdsToBeDeleted_ ->
          bindLong(index + 1, caTaskIdsToBeDeleted_)
      }
    }
    notifyQueries(-1972056804) { emit ->
      emit("CWCaseTaskQueryResults")
    }
  }

    public fun deleteByQueryId(queryId: Long?) {
    driver.execute(null, """
    |DELETE FROM CWCaseTaskQueryResults
    |WHERE queryId ${ if (queryId == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
      bindLong(0, queryId)
    }
    notifyQueries(-927493223) { emit ->
      emit("CWCaseTaskQueryResults")
    }
  }

    private inner class GetCaTaskIdsQuery<out T : Any>(
        public val queryId: Long?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Registering on the table name ties this query to the notifyQueries call of each write
         * method above.
         */
        override fun addListener(listener: Query.Listener) {
      driver.addListener("CWCaseTaskQueryResults", listener = listener)
    }

        override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWCaseTaskQueryResults", listener = listener)
    }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
    |SELECT i.caTaskId
    |FROM CWCaseTaskQueryResults i
    |WHERE i.queryId ${ if (queryId == null) "IS" else "=" } ?
    |ORDER BY i.queryId ASC
    """.trimMargin(), mapper, 1) {
      bindLong(0, queryId)
    }

        override fun toString(): String = "CWCaseTaskQueryResults.sq:getCaTaskIds"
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

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
    |SELECT * FROM CWCaseTaskQueryResults
    |WHERE queryId ${ if (queryId == null) "IS" else "=" } ? AND caTaskId NOT IN (SELECT caTaskId FROM CWCaseTaskQueryResults WHERE queryId ${ if (queryId == null) "IS NOT" else "!=" } ?)
    """.trimMargin(), mapper, 2) {
      // The same queryId fills both placeholders: equality in the outer filter and inequality (IS
      // NOT or !=) in the subquery.
      bindLong(0, queryId)
      bindLong(1, queryId)
    }

        override fun toString(): String = "CWCaseTaskQueryResults.sq:findByQueryId"
  }

    private inner class GetByCaTaskIdInQuery<out T : Any>(
        public val caTaskIds: Collection<Long?>,
        public val queryId: Long?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
      driver.addListener("CWCaseTaskQueryResults", listener = listener)
    }

        override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWCaseTaskQueryResults", listener = listener)
    }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // Placeholders are rebuilt on each execute, so their count follows caTaskIds.size and
      // matches the 1 + size argument count passed below.
      val caTaskIdsIndexes = createArguments(count = caTaskIds.size)
      return driver.executeQuery(null, """
          |SELECT caTaskId FROM CWCaseTaskQueryResults WHERE caTaskId IN $caTaskIdsIndexes
          |AND caTaskId IN (SELECT caTaskId FROM CWCaseTaskQueryResults WHERE queryId ${ if (queryId == null) "IS NOT" else "!=" } ?)
          """.trimMargin(), mapper, 1 + caTaskIds.size) {
        caTaskIds.forEachIndexed { index, caTaskIds_ ->
            bindLong(index, caTaskIds_)
        }
        bindLong(caTaskIds.size, queryId)
      }
    }

        override fun toString(): String = "CWCaseTaskQueryResults.sq:getByCaTaskIdIn"
  }
}
