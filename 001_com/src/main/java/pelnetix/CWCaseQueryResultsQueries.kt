/*
 * Runs SQL through a SqlDriver against the CWCaseQueryResults table, which links caObjectId values
 * to queryId values. Read methods return lazy Query objects that either hold a fixed statement or
 * use an inner query class whose SQL is rebuilt from its stored arguments each time it runs. Each
 * read has a generic overload taking a row mapper and a shorter overload that builds a result
 * type. Write methods run their statement at once and then notify listeners registered under the
 * table name, so any Query built here can re-run after an insert or delete. A null queryId is
 * matched with IS rather than =, since = never matches NULL in SQL.
 */
package pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CWCaseQueryResultsQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns 0 and 1 are read in the table's column order from SELECT *, as caObjectId then
   * queryId, and either may be null.
   */
  public fun <T : Any> selectAll(mapper: (
    caObjectId: Long?,
    queryId: Long?,
  ) -> T): Query<T> = Query(-1434000158, arrayOf("CWCaseQueryResults"), driver,
      "CWCaseQueryResults.sq", "selectAll", """
  |SELECT *
  |FROM CWCaseQueryResults
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)
    )
  }

  public fun selectAll(): Query<CWCaseQueryResults> = selectAll { caObjectId, queryId ->
    CWCaseQueryResults(
      caObjectId,
      queryId
    )
  }

  /**
   * Returns the caObjectId of every row stored under the given queryId, including null ids.
   */
  public fun <T : Any> getCaObjectIds(queryId: Long?, mapper: (caObjectId: Long?) -> T): Query<T> =
      GetCaObjectIdsQuery(queryId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getCaObjectIds(queryId: Long?): Query<GetCaObjectIds> = getCaObjectIds(queryId) {
      caObjectId ->
    GetCaObjectIds(
      caObjectId
    )
  }

  /**
   * Counts only rows whose queryId is exactly -1, so rows with a NULL queryId are not counted;
   * COUNT(*) always yields one non-null row, so the !! does not fire on it.
   */
  public fun findDefaultCaseCount(): Query<Long> = Query(-1986992038,
      arrayOf("CWCaseQueryResults"), driver, "CWCaseQueryResults.sq", "findDefaultCaseCount", """
  |SELECT COUNT(*) FROM CWCaseQueryResults
  |WHERE queryId = -1
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the rows under queryId whose caObjectId appears under no other queryId. Example: for
   * rows (5,1), (5,2) and (6,1), queryId 1 returns only (6,1).
   */
  public fun <T : Any> findByQueryId(queryId: Long?, mapper: (caObjectId: Long?, queryId: Long?) ->
      T): Query<T> = FindByQueryIdQuery(queryId) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)
    )
  }

  public fun findByQueryId(queryId: Long?): Query<CWCaseQueryResults> = findByQueryId(queryId) {
      caObjectId, queryId_ ->
    CWCaseQueryResults(
      caObjectId,
      queryId_
    )
  }

  /**
   * Of the given ids, returns those also stored under a different queryId, one value per matching
   * row of any query, so an id can repeat: with rows (5,1) and (5,2), ids [5,6] and queryId 1
   * yield 5 twice.
   */
  public fun <T : Any> getByCaObjectIdIn(caObjectIds: Collection<Long?>, queryId: Long?,
      mapper: (caObjectId: Long?) -> T): Query<T> = GetByCaObjectIdInQuery(caObjectIds, queryId) {
      cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getByCaObjectIdIn(caObjectIds: Collection<Long?>, queryId: Long?):
      Query<GetByCaObjectIdIn> = getByCaObjectIdIn(caObjectIds, queryId) { caObjectId ->
    GetByCaObjectIdIn(
      caObjectId
    )
  }

  /**
   * Binds the two fields in column order, then notifies with the same identifier used for the
   * statement.
   */
  public fun insert(CWCaseQueryResults: CWCaseQueryResults) {
    driver.execute(1066421756, """INSERT INTO CWCaseQueryResults (caObjectId, queryId) VALUES (?, ?)""",
        2) {
      bindLong(0, CWCaseQueryResults.caObjectId)
      bindLong(1, CWCaseQueryResults.queryId)
    }
    notifyQueries(1066421756) { emit ->
      emit("CWCaseQueryResults")
    }
  }

  /**
   * Keeps only the listed caObjectIds for queryId and deletes the rest of that query's rows.
   * Example: for rows (5,1), (6,1) and (7,2), list [5] with queryId 1 deletes only (6,1). No
   * statement identifier is passed because the SQL text changes with the list size and with
   * whether queryId is null.
   */
  public fun deleteByCaObjectIdNotIn(caseDomainItemIds: Collection<Long?>, queryId: Long?) {
    val caseDomainItemIdsIndexes = createArguments(count = caseDomainItemIds.size)
    driver.execute(null, """
    |DELETE FROM CWCaseQueryResults
    |WHERE caObjectId NOT IN $caseDomainItemIdsIndexes AND queryId ${ if (queryId == null) "IS" else
        "=" } ?
    """.trimMargin(), 1 + caseDomainItemIds.size) {
      // The ids fill placeholders 0 to size-1 in SQL order, so queryId, the last placeholder,
      // binds at index size; with two ids it binds at 2.
      caseDomainItemIds.forEachIndexed { index, caseDomainItemIds_ ->
          bindLong(index, caseDomainItemIds_)
      }
      bindLong(caseDomainItemIds.size, queryId)
    }
    notifyQueries(144019035) { emit ->
      emit("CWCaseQueryResults")
    }
  }

  /**
   * Deletes only the listed caObjectIds within the given queryId; rows of other queries stay.
   */
  public fun deleteByQueryIdAndCaObjectId(queryId: Long?, caObjectIdsToBeDeleted:
      Collection<Long?>) {
    val caObjectIdsToBeDeletedIndexes = createArguments(count = caObjectIdsToBeDeleted.size)
    driver.execute(null, """
    |DELETE FROM CWCaseQueryResults
    |WHERE queryId ${ if (queryId == null) "IS" else "=" } ? AND caObjectId IN $caObjectIdsToBeDeletedIndexes
    """.trimMargin(), 1 + caObjectIdsToBeDeleted.size) {
      // queryId comes first in this WHERE clause, so it binds at 0 and every id shifts up by one.
      bindLong(0, queryId)
      caObjectIdsToBeDeleted.forEachIndexed { index, caObjectIdsToBeDeleted_ ->
          bindLong(index + 1, caObjectIdsToBeDeleted_)
      }
    }
    notifyQueries(205431473) { emit ->
      emit("CWCaseQueryResults")
    }
  }

  /**
   * With null this deletes only rows whose queryId is NULL, not every row.
   */
  public fun deleteByQueryId(queryId: Long?) {
    driver.execute(null, """
    |DELETE FROM CWCaseQueryResults
    |WHERE queryId ${ if (queryId == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
      bindLong(0, queryId)
    }
    notifyQueries(1357551198) { emit ->
      emit("CWCaseQueryResults")
    }
  }

  /**
   * Keeps the arguments so that execute can rebuild the IS or = variant each time the query runs,
   * or re-runs after a table change.
   */
  private inner class FindByQueryIdQuery<out T : Any>(
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on the table name ties this query to the notifyQueries calls in the write
     * methods.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWCaseQueryResults", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWCaseQueryResults", listener = listener)
    }

    /**
     * The subquery uses IS NOT or != to pick rows of other queries. With a non-null queryId, !=
     * skips rows whose queryId is NULL, so their caObjectIds exclude nothing.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT * FROM CWCaseQueryResults
    |WHERE queryId ${ if (queryId == null) "IS" else "=" } ? AND caObjectId NOT IN (SELECT caObjectId FROM CWCaseQueryResults WHERE queryId ${ if (queryId == null) "IS NOT" else "!=" } ?)
    """.trimMargin(), mapper, 2) {
      // Both placeholders take the same queryId: the first selects the query's own rows, and the
      // second selects the rows to exclude.
      bindLong(0, queryId)
      bindLong(1, queryId)
    }

    override fun toString(): String = "CWCaseQueryResults.sq:findByQueryId"
  }

  private inner class GetByCaObjectIdInQuery<out T : Any>(
    public val caObjectIds: Collection<Long?>,
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWCaseQueryResults", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWCaseQueryResults", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // Placeholders are built at execution time from the stored collection, so their count
      // matches the values bound below.
      val caObjectIdsIndexes = createArguments(count = caObjectIds.size)
      return driver.executeQuery(null, """
          |SELECT caObjectId FROM CWCaseQueryResults WHERE caObjectId IN $caObjectIdsIndexes
          |AND caObjectId IN (SELECT caObjectId FROM CWCaseQueryResults WHERE queryId ${ if (queryId == null) "IS NOT" else "!=" } ?)
          """.trimMargin(), mapper, 1 + caObjectIds.size) {
        caObjectIds.forEachIndexed { index, caObjectIds_ ->
            bindLong(index, caObjectIds_)
        }
        bindLong(caObjectIds.size, queryId)
      }
    }

    override fun toString(): String = "CWCaseQueryResults.sq:getByCaObjectIdIn"
  }

  private inner class GetCaObjectIdsQuery<out T : Any>(
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWCaseQueryResults", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWCaseQueryResults", listener = listener)
    }

    /**
     * Matching uses IS for null, so a null queryId returns the ids of rows that have no queryId.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT i.caObjectId
    |FROM CWCaseQueryResults i
    |WHERE i.queryId ${ if (queryId == null) "IS" else "=" } ?
    |ORDER BY i.queryId ASC
    """.trimMargin(), mapper, 1) {
      bindLong(0, queryId)
    }

    override fun toString(): String = "CWCaseQueryResults.sq:getCaObjectIds"
  }
}
