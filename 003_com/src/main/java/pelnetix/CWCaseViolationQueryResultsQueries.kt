/*
 * Reads and writes rows of the CWCaseViolationQueryResults table, each pairing a nullable
 * caViolationId with a nullable queryId. Read methods return Query objects that run their SQL only
 * when executed and listen on the table name, while write methods run their statement through the
 * driver and then call notifyQueries with that same name so listening queries re-run. Each generic
 * read method takes a mapper over column positions, and a companion overload maps into a row
 * class. A null queryId switches the SQL from "=" to "IS", so null matches rows whose queryId is
 * null.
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
   * Column 0 is caViolationId and column 1 is queryId, matching the SELECT order. Both are read as
   * nullable Long because either column may hold null.
   */
  public fun <T : Any> selectAll(mapper: (
    caViolationId: Long?,
    queryId: Long?,
  ) -> T): Query<T> {
    return Query(
      identifier = 1050243883,
      queryKeys = arrayOf("CWCaseViolationQueryResults"),
      driver = driver,
      fileName = "CWCaseViolationQueryResults.sq",
      label = "selectAll",
      query = """
          |SELECT CWCaseViolationQueryResults.caViolationId, CWCaseViolationQueryResults.queryId
          |FROM CWCaseViolationQueryResults
          """.trimMargin(),
      mapper = { cursor ->
        mapper(
          cursor.getLong(0),
          cursor.getLong(1)
        )
      }
    )
  }

  public fun selectAll(): Query<CWCaseViolationQueryResults> = selectAll { caViolationId,
      queryId ->
    CWCaseViolationQueryResults(
      caViolationId,
      queryId
    )
  }

  /**
   * Delegates to GetCaViolationIdsQuery, which embeds the null-aware comparison in its SQL each
   * time it executes.
   */
  public fun <T : Any> getCaViolationIds(queryId: Long?, mapper: (caViolationId: Long?) -> T):
      Query<T> = GetCaViolationIdsQuery(queryId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getCaViolationIds(queryId: Long?): Query<GetCaViolationIds> =
      getCaViolationIds(queryId) { caViolationId ->
    GetCaViolationIds(
      caViolationId = caViolationId
    )
  }

  /**
   * The non-null assertion holds because COUNT(*) always yields exactly one row, which is 0 on an
   * empty table.
   */
  public fun findDefaultCaseViolationCount(): Query<Long> = Query(476801992, arrayOf("CWCaseViolationQueryResults"), driver, "CWCaseViolationQueryResults.sq", "findDefaultCaseViolationCount", "SELECT COUNT(*) FROM CWCaseViolationQueryResults\nWHERE queryId = -1") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns rows for queryId whose caViolationId appears under no other queryId. For example, with
   * rows (5,1), (5,2) and (7,1), findByQueryId(1) yields only (7,1).
   */
  public fun <T : Any> findByQueryId(queryId: Long?, mapper: (
    caViolationId: Long?,
    queryId: Long?,
  ) -> T): Query<T> = FindByQueryIdQuery(queryId) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)
    )
  }

  public fun findByQueryId(queryId: Long?): Query<CWCaseViolationQueryResults> =
      findByQueryId(queryId) { caViolationId, queryId_ ->
    CWCaseViolationQueryResults(
      caViolationId,
      queryId_
    )
  }

  /**
   * Returns those given ids that also appear under a different queryId. The outer SELECT emits one
   * row per matching table row, so an id stored under several queryIds comes back more than once.
   */
  public fun <T : Any> getByViolationIdIn(
    caViolationIds: Collection<Long>,
    queryId: Long?,
    mapper: (caViolationId: Long?) -> T,
  ): Query<T> = GetByViolationIdInQuery(caViolationIds, queryId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getByViolationIdIn(caViolationIds: Collection<Long>, queryId: Long?):
      Query<GetByViolationIdIn> = getByViolationIdIn(caViolationIds, queryId) { caViolationId ->
    GetByViolationIdIn(
      caViolationId = caViolationId
    )
  }

  /**
   * The fixed identifier lets the driver reuse the prepared statement. Both values are bound as
   * nullable Longs.
   */
  public fun insert(CWCaseViolationQueryResults: CWCaseViolationQueryResults): QueryResult<Long> {
    val result = driver.execute(1096059987, """INSERT INTO CWCaseViolationQueryResults (caViolationId, queryId) VALUES (?, ?)""", 2) {
          bindLong(0, CWCaseViolationQueryResults.caViolationId)
          bindLong(1, CWCaseViolationQueryResults.queryId)
        }
    notifyQueries(1096059987, { emit ->
        emit("CWCaseViolationQueryResults") })
    return result
  }

  /**
   * Deletes rows under queryId whose caViolationId is not in the given collection, keeping only
   * the listed ids for that query. The null identifier stops statement caching, because the SQL
   * text changes with the list size and with whether queryId is null.
   */
  public fun deleteByCaViolationIdNotIn(caseDomainItemIds: Collection<Long>, queryId: Long?):
      QueryResult<Long> {
    val caseDomainItemIdsIndexes = createArguments(count = caseDomainItemIds.size)
    val result = driver.execute(null, """
        |DELETE FROM CWCaseViolationQueryResults
        |WHERE caViolationId NOT IN $caseDomainItemIdsIndexes AND queryId ${if (queryId == null) "IS" else "="} ?
        """.trimMargin(), 1 + caseDomainItemIds.size) {
          // The ids take bind slots 0 to n-1 and queryId takes slot n. For example, ids {3,4} bind
          // at 0 and 1, and queryId binds at 2.
          caseDomainItemIds.forEachIndexed { index, caseDomainItemIds_ ->
            bindLong(index, caseDomainItemIds_)
          }
          bindLong(caseDomainItemIds.size, queryId)
        }
    notifyQueries(768368178, { emit ->
        emit("CWCaseViolationQueryResults") })
    return result
  }

  /**
   * The bind order is the reverse of deleteByCaViolationIdNotIn: queryId comes first in the WHERE
   * clause, so it takes slot 0 and the ids are shifted by one.
   */
  public fun deleteByQueryIdAndCaViolationId(queryId: Long?,
      caViolationIdsToBeDeleted: Collection<Long>): QueryResult<Long> {
    val caViolationIdsToBeDeletedIndexes = createArguments(count = caViolationIdsToBeDeleted.size)
    val result = driver.execute(null, """
        |DELETE FROM CWCaseViolationQueryResults
        |WHERE queryId ${if (queryId == null) "IS" else "="} ? AND caViolationId IN $caViolationIdsToBeDeletedIndexes
        """.trimMargin(), 1 + caViolationIdsToBeDeleted.size) {
          bindLong(0, queryId)
          caViolationIdsToBeDeleted.forEachIndexed { index, caViolationIdsToBeDeleted_ ->
            bindLong(index + 1, caViolationIdsToBeDeleted_)
          }
        }
    notifyQueries(124638546, { emit ->
        emit("CWCaseViolationQueryResults") })
    return result
  }

  /**
   * Removes every row for one queryId. When queryId is null, rows with a null queryId are removed.
   */
  public fun deleteByQueryId(queryId: Long?): QueryResult<Long> {
    val result = driver.execute(null, """
        |DELETE FROM CWCaseViolationQueryResults
        |WHERE queryId ${if (queryId == null) "IS" else "="} ?
        """.trimMargin(), 1) {
          bindLong(0, queryId)
        }
    notifyQueries(-637433369, { emit ->
        emit("CWCaseViolationQueryResults") })
    return result
  }

  /**
   * Keeps queryId so execute can rebuild the SQL. The listener methods tie re-runs to writes that
   * notify this table name.
   */
  private inner class FindByQueryIdQuery<out T : Any>(
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWCaseViolationQueryResults", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWCaseViolationQueryResults", listener = listener)
    }

    /**
     * The outer filter selects the query's rows, and the subquery collects violations held under
     * any other queryId. For a null queryId these are the rows with a non-null queryId, which is
     * why the subquery uses IS NOT.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CWCaseViolationQueryResults.caViolationId, CWCaseViolationQueryResults.queryId FROM CWCaseViolationQueryResults
    |WHERE queryId ${ if (queryId == null) "IS" else "=" } ? AND caViolationId NOT IN (SELECT caViolationId FROM CWCaseViolationQueryResults WHERE queryId ${
        if (queryId == null) "IS NOT" else "!="
        } ?)
    """.trimMargin(), mapper, 2) {
      // queryId occurs twice in the SQL, so it is bound to both placeholders.
      bindLong(0, queryId)
      bindLong(1, queryId)
    }

    override fun toString(): String = "CWCaseViolationQueryResults.sq:findByQueryId"
  }

  private inner class GetByViolationIdInQuery<out T : Any>(
    public val caViolationIds: Collection<Long>,
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWCaseViolationQueryResults", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWCaseViolationQueryResults", listener = listener)
    }

    /**
     * The placeholder list is rebuilt on every execution from the current collection size, so the
     * statement is not cached.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val caViolationIdsIndexes = createArguments(count = caViolationIds.size)
      return driver.executeQuery(null, """
      |SELECT caViolationId FROM CWCaseViolationQueryResults WHERE caViolationId IN $caViolationIdsIndexes
      |AND caViolationId IN (SELECT caViolationId FROM CWCaseViolationQueryResults WHERE queryId ${
        if (queryId == null) "IS NOT" else "!="
        } ?)
      """.trimMargin(), mapper, 1 + caViolationIds.size) {
        caViolationIds.forEachIndexed { index, caViolationIds_ ->
          bindLong(index, caViolationIds_)
        }
        // queryId follows the ids, taking the last bind slot in the subquery.
        bindLong(caViolationIds.size, queryId)
      }
    }

    override fun toString(): String = "CWCaseViolationQueryResults.sq:getByViolationIdIn"
  }

  private inner class GetCaViolationIdsQuery<out T : Any>(
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWCaseViolationQueryResults", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWCaseViolationQueryResults", listener = listener)
    }

    /**
     * Returns only caViolationId for rows matching queryId, binding its single placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT i.caViolationId
    |FROM CWCaseViolationQueryResults i
    |WHERE i.queryId ${ if (queryId == null) "IS" else "=" } ?
    |ORDER BY i.queryId ASC
    """.trimMargin(), mapper, 1) {
      bindLong(0, queryId)
    }

    override fun toString(): String = "CWCaseViolationQueryResults.sq:getCaViolationIds"
  }
}
