/*
 * Reads and writes the CWCaseViolationQueryResults table, which pairs caViolationId with queryId,
 * through a SqlDriver. Most reads come in two forms: a generic one that takes a column mapper, and
 * a plain one that builds data objects. Every read returns a Query. Each write runs its SQL on the
 * driver and then calls notifyQueries with the table name, so live Query objects listening on that
 * table re-run. Where queryId may be null, the SQL switches between = and IS, because = NULL
 * matches no row in SQL.
 */
package pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CWCaseViolationQueryResultsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Maps columns 0 and 1 of every row, both read as nullable Longs.
   */
  public fun <T : Any> selectAll(mapper: (caViolationId: Long?, queryId: Long?) -> T): Query<T> =
      Query(1050243883, arrayOf("CWCaseViolationQueryResults"), driver,
      "CWCaseViolationQueryResults.sq", "selectAll",
      """
      |SELECT *
      |FROM CWCaseViolationQueryResults
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)
    )
  }

  public fun selectAll(): Query<CWCaseViolationQueryResults> = selectAll { caViolationId, queryId ->
    CWCaseViolationQueryResults(
      caViolationId,
      queryId
    )
  }

  public fun <T : Any> getCaViolationIds(queryId: Long?, mapper: (caViolationId: Long?) -> T):
      Query<T> = GetCaViolationIdsQuery(queryId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getCaViolationIds(queryId: Long?): Query<GetCaViolationIds> = getCaViolationIds(queryId) { caViolationId ->
    GetCaViolationIds(
      caViolationId
    )
  }

  /**
   * Counts rows whose queryId is -1. The !! holds because COUNT(*) always yields one non-null row,
   * which is 0 for an empty table.
   */
  public fun findDefaultCaseViolationCount(): Query<Long> = Query(476801992,
      arrayOf("CWCaseViolationQueryResults"), driver,
      "CWCaseViolationQueryResults.sq", "findDefaultCaseViolationCount", """
  |SELECT COUNT(*) FROM CWCaseViolationQueryResults
  |WHERE queryId = -1
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the rows held only by the given queryId: a row is dropped when its caViolationId also
   * appears under a different queryId. For rows (5,1), (5,2), (6,1) and queryId 1, only (6,1) is
   * returned.
   */
  public fun <T : Any> findByQueryId(queryId: Long?, mapper: (caViolationId: Long?, queryId: Long?) -> T):
      Query<T> = FindByQueryIdQuery(queryId) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)
    )
  }

  public fun findByQueryId(queryId: Long?): Query<CWCaseViolationQueryResults> = findByQueryId(queryId) { caViolationId, queryId_ ->
    CWCaseViolationQueryResults(
      caViolationId,
      queryId_
    )
  }

  /**
   * Returns each listed caViolationId that is also stored under a different queryId, once per
   * matching table row, so duplicates can appear. For ids [5, 6], rows (5,1), (5,2), (6,1) and
   * queryId 1, the result is 5, 5.
   */
  public fun <T : Any> getByViolationIdIn(caViolationIds: Collection<Long>, queryId: Long?,
      mapper: (caViolationId: Long?) -> T): Query<T> = GetByViolationIdInQuery(caViolationIds,
      queryId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getByViolationIdIn(caViolationIds: Collection<Long>, queryId: Long?):
      Query<GetByViolationIdIn> = getByViolationIdIn(caViolationIds, queryId) { caViolationId ->
    GetByViolationIdIn(
      caViolationId
    )
  }

  /**
   * The fixed identifier lets the driver reuse the prepared statement, and the notification
   * re-runs queries listening on this table.
   */
  public fun insert(CWCaseViolationQueryResults: CWCaseViolationQueryResults) {
    driver.execute(1096059987, """
        |INSERT INTO CWCaseViolationQueryResults (caViolationId, queryId) VALUES (?, ?)
        """.trimMargin(), 2) {
          bindLong(0, CWCaseViolationQueryResults.caViolationId)
          bindLong(1, CWCaseViolationQueryResults.queryId)
        }
    notifyQueries(1096059987) { emit ->
      emit("CWCaseViolationQueryResults")
    }
  }

  /**
   * Deletes this queryId's rows whose caViolationId is missing from the given list, so only the
   * listed ones remain. createArguments yields one placeholder per id. The identifier is null
   * because the SQL text changes with the list size and with queryId nullness.
   */
  public fun deleteByCaViolationIdNotIn(caseDomainItemIds: Collection<Long>, queryId: Long?) {
    val caseDomainItemIdsIndexes = createArguments(count = caseDomainItemIds.size)
    driver.execute(null, """
        |DELETE FROM CWCaseViolationQueryResults
        |WHERE caViolationId NOT IN $caseDomainItemIdsIndexes AND queryId ${if (queryId == null)
        "IS" else "="} ?
        """.trimMargin(), 1 + caseDomainItemIds.size) {
          // The ids fill placeholders 0 to n-1 and queryId takes index n, matching their order in
          // the SQL text.
          caseDomainItemIds.forEachIndexed { index, caseDomainItemIds_ ->
              bindLong(index + 0, caseDomainItemIds_)
          }
        bindLong(caseDomainItemIds.size, queryId)
        }
    notifyQueries(768368178) { emit ->
      emit("CWCaseViolationQueryResults")
    }
  }

  /**
   * Deletes only the listed caViolationIds under this queryId. Here queryId comes first in the
   * SQL, so it binds at 0 and the ids bind at 1 to n.
   */
  public fun deleteByQueryIdAndCaViolationId(queryId: Long?, caViolationIdsToBeDeleted:
      Collection<Long>) {
    val caViolationIdsToBeDeletedIndexes = createArguments(count = caViolationIdsToBeDeleted.size)
    driver.execute(null, """
        |DELETE FROM CWCaseViolationQueryResults
        |WHERE queryId ${if (queryId == null) "IS" else "="} ? AND caViolationId IN $caViolationIdsToBeDeletedIndexes
        """.trimMargin(), 1 + caViolationIdsToBeDeleted.size) {
          bindLong(0, queryId)
          caViolationIdsToBeDeleted.forEachIndexed { index, caViolationIdsToBeDeleted_ ->
              bindLong(index + 1, caViolationIdsToBeDeleted_)
          }
        }
    notifyQueries(124638546) { emit ->
      emit("CWCaseViolationQueryResults")
    }
  }

  /**
   * Removes every row for the queryId. A null queryId uses IS, so rows whose queryId is null are
   * the ones removed.
   */
  public fun deleteByQueryId(queryId: Long?) {
    driver.execute(null, """
        |DELETE FROM CWCaseViolationQueryResults
        |WHERE queryId ${if (queryId == null) "IS" else "="} ?
        """.trimMargin(), 1) {
          bindLong(0, queryId)
        }
    notifyQueries(-637433369) { emit ->
      emit("CWCaseViolationQueryResults")
    }
  }

  /**
   * Live query behind findByQueryId. Listeners are keyed by table name, so any notifyQueries for
   * this table makes it re-run.
   */
  private inner class FindByQueryIdQuery<out T : Any>(
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWCaseViolationQueryResults", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWCaseViolationQueryResults", listener = listener)
    }

    /**
     * The subquery uses != (or IS NOT for null). With a non-null queryId, rows whose queryId is
     * null therefore never count as held by another query.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT * FROM CWCaseViolationQueryResults
    |WHERE queryId ${if (queryId == null) "IS" else "="} ? AND caViolationId NOT IN (SELECT caViolationId FROM CWCaseViolationQueryResults WHERE queryId ${if (queryId == null) "IS NOT" else "!="} ?)
    """.trimMargin(), mapper, 2) {
      // The same queryId fills both placeholders: the outer filter and the subquery.
      bindLong(0, queryId)
      bindLong(1, queryId)
    }

    override fun toString(): String = "CWCaseViolationQueryResults.sq:findByQueryId"
  }

  /**
   * Live query behind getByViolationIdIn. It builds its SQL inside execute because the placeholder
   * count follows caViolationIds.size on each run.
   */
  private inner class GetByViolationIdInQuery<out T : Any>(
    public val caViolationIds: Collection<Long>,
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWCaseViolationQueryResults", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWCaseViolationQueryResults", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val caViolationIdsIndexes = createArguments(count = caViolationIds.size)
      return driver.executeQuery(null, """
      |SELECT caViolationId FROM CWCaseViolationQueryResults WHERE caViolationId IN $caViolationIdsIndexes
      |AND caViolationId IN (SELECT caViolationId FROM CWCaseViolationQueryResults WHERE queryId ${if (queryId == null) "IS NOT" else "!="} ?)
      """.trimMargin(), mapper, 1 + caViolationIds.size) {
        caViolationIds.forEachIndexed { index, caViolationIds_ ->
              bindLong(index + 0, caViolationIds_)
        }
      // queryId binds after the n ids, at index n, for the subquery placeholder.
      bindLong(caViolationIds.size, queryId)
      }
    }

    override fun toString(): String = "CWCaseViolationQueryResults.sq:getByViolationIdIn"
  }

  /**
   * Live query behind getCaViolationIds, returning the caViolationId of each row stored under the
   * given queryId.
   */
  private inner class GetCaViolationIdsQuery<out T : Any>(
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWCaseViolationQueryResults", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWCaseViolationQueryResults", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT i.caViolationId
    |FROM CWCaseViolationQueryResults i
    |WHERE i.queryId ${if (queryId == null) "IS" else "="} ?
    |ORDER BY i.queryId ASC
    """.trimMargin(), mapper, 1) {
      bindLong(0, queryId)
    }

    override fun toString(): String = "CWCaseViolationQueryResults.sq:getCaViolationIds"
  }
}
