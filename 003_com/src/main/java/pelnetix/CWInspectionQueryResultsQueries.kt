/*
 * Reads and writes rows of the CWInspectionQueryResults table, which pairs a nullable inspectionId
 * with a nullable queryId, through a SqlDriver. Read methods return Query objects that run only
 * when executed and that register listeners on the table name. Every write runs its statement and
 * then calls notifyQueries with that same table name, so live queries re-run after each change.
 * Where queryId may be null, the SQL text switches between IS and = (or IS NOT and !=) so that a
 * null binding still matches rows whose column is NULL. Collection parameters become placeholder
 * lists through createArguments, and the bind indexes must follow the order of the placeholders in
 * the SQL.
 */
package pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CWInspectionQueryResultsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns both columns of every row with no ORDER BY, so the order of rows is not fixed; both
   * values reach the mapper as nullable Longs.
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

  public fun selectAll(): Query<CWInspectionQueryResults> = selectAll { inspectionId, queryId ->
    CWInspectionQueryResults(
      inspectionId,
      queryId
    )
  }

  /**
   * The SQL is built in GetInspectionIdsQuery at execution time, so the choice between IS and =
   * follows the queryId captured here.
   */
  public fun <T : Any> getInspectionIds(queryId: Long?, mapper: (inspectionId: Long?) -> T): Query<T> = GetInspectionIdsQuery(queryId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getInspectionIds(queryId: Long?): Query<GetInspectionIds> = getInspectionIds(queryId) { inspectionId ->
    GetInspectionIds(
      inspectionId
    )
  }

  /**
   * COUNT(*) always yields exactly one row, even on an empty table where it is 0, so the non-null
   * assertion on column 0 holds.
   */
  public fun findDefaultInspectionCount(): Query<Long> = Query(-2037049254, arrayOf("CWInspectionQueryResults"), driver, "CWInspectionQueryResults.sq",
      "findDefaultInspectionCount", """
  |SELECT COUNT(*) FROM CWInspectionQueryResults
  |WHERE queryId = -1
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns only the rows for queryId whose inspectionId appears under no other query; see
   * FindByQueryIdQuery for the SQL.
   */
  public fun <T : Any> findByQueryId(queryId: Long?, mapper: (inspectionId: Long?, queryId: Long?) -> T): Query<T> = FindByQueryIdQuery(queryId) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)
    )
  }

  public fun findByQueryId(queryId: Long?): Query<CWInspectionQueryResults> = findByQueryId(queryId) { inspectionId, queryId_ ->
    CWInspectionQueryResults(
      inspectionId,
      queryId_
    )
  }

  /**
   * Filters the given ids down to those in the table that have no row under a different queryId;
   * GetByInspectionIdNotInQuery builds the SQL.
   */
  public fun <T : Any> getByInspectionIdNotIn(
    inspectionIds: Collection<Long?>,
    queryId: Long?,
    mapper: (inspectionId: Long?) -> T,
  ): Query<T> = GetByInspectionIdNotInQuery(inspectionIds, queryId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getByInspectionIdNotIn(inspectionIds: Collection<Long?>, queryId: Long?):
      Query<GetByInspectionIdNotIn> = getByInspectionIdNotIn(inspectionIds, queryId) { inspectionId
      ->
    GetByInspectionIdNotIn(
      inspectionId
    )
  }

  /**
   * This is the complement of getByInspectionIdNotIn: it keeps the given ids that also have a row
   * under some other queryId.
   */
  public fun <T : Any> getByInspectionIdIn(
    inspectionIds: Collection<Long?>,
    queryId: Long?,
    mapper: (inspectionId: Long?) -> T,
  ): Query<T> = GetByInspectionIdInQuery(inspectionIds, queryId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getByInspectionIdIn(inspectionIds: Collection<Long?>, queryId: Long?):
      Query<GetByInspectionIdIn> = getByInspectionIdIn(inspectionIds, queryId) { inspectionId ->
    GetByInspectionIdIn(
      inspectionId
    )
  }

  /**
   * Both fields are bound as they are, so either column can be stored as NULL. The notification
   * comes after the execute, so re-run listeners see the new row.
   */
  public fun insert(CWInspectionQueryResults: CWInspectionQueryResults): QueryResult<Long> {
    val result = driver.execute(-86339584, """INSERT INTO CWInspectionQueryResults (inspectionId, queryId) VALUES (?, ?)""", 2) {
      bindLong(0, CWInspectionQueryResults.inspectionId)
      bindLong(1, CWInspectionQueryResults.queryId)
    }
    notifyQueries(-86339584) { emit ->
      emit("CWInspectionQueryResults")
    }
    return result
  }

  public fun deleteByInspectionIdNotIn(inspectionDomainItemIds: Collection<Long?>, queryId: Long?):
      QueryResult<Long> {
    // The id placeholders take indexes 0 to size-1 and queryId is bound last at index size. For
    // example, ids [5, 7] with queryId 3 give "NOT IN (?, ?) AND queryId = ?" bound as 5, 7, 3.
    val inspectionDomainItemIdsIndexes = createArguments(count = inspectionDomainItemIds.size)
    // A null identifier is passed because the SQL text changes with the collection size and with
    // queryId being null.
    val result = driver.execute(null, """
    |DELETE FROM CWInspectionQueryResults
    |WHERE inspectionId NOT IN $inspectionDomainItemIdsIndexes AND queryId ${if (queryId == null)
    "IS" else "="} ?
    """.trimMargin(), 1 + inspectionDomainItemIds.size) {
      inspectionDomainItemIds.forEachIndexed { index, inspectionDomainItemIds_ ->
          bindLong(index, inspectionDomainItemIds_)
      }
      bindLong(inspectionDomainItemIds.size, queryId)
    }
    notifyQueries(-489951488) { emit ->
      emit("CWInspectionQueryResults")
    }
    return result
  }

  /**
   * Deletes every row whose inspectionId is in the collection, whatever its queryId. The statement
   * has exactly one placeholder for each element.
   */
  public fun deleteByInspectionId(inspectionDomainItemIds: Collection<Long?>): QueryResult<Long> {
    val inspectionDomainItemIdsIndexes = createArguments(count = inspectionDomainItemIds.size)
    val result = driver.execute(null, """
    |DELETE FROM CWInspectionQueryResults
    |WHERE inspectionId IN $inspectionDomainItemIdsIndexes
    """.trimMargin(), inspectionDomainItemIds.size) {
      inspectionDomainItemIds.forEachIndexed { index, inspectionDomainItemIds_ ->
          bindLong(index, inspectionDomainItemIds_)
      }
    }
    notifyQueries(-1173868744) { emit ->
      emit("CWInspectionQueryResults")
    }
    return result
  }

  public fun deleteByQueryIdAndInspectionId(queryId: Long?, inspectionIdsToBeDeleted: Collection<Long?>):
      QueryResult<Long> {
    // Unlike deleteByInspectionIdNotIn, queryId is the first placeholder here, so it binds at
    // index 0 and the ids shift up by one.
    val inspectionIdsToBeDeletedIndexes = createArguments(count = inspectionIdsToBeDeleted.size)
    val result = driver.execute(null, """
    |DELETE FROM CWInspectionQueryResults
    |WHERE queryId ${if (queryId == null) "IS" else "="} ? AND inspectionId IN $inspectionIdsToBeDeletedIndexes
    """.trimMargin(), 1 + inspectionIdsToBeDeleted.size) {
      bindLong(0, queryId)
      inspectionIdsToBeDeleted.forEachIndexed { index, inspectionIdsToBeDeleted_ ->
          bindLong(index + 1, inspectionIdsToBeDeleted_)
      }
    }
    notifyQueries(1478860012) { emit ->
      emit("CWInspectionQueryResults")
    }
    return result
  }

  /**
   * A null queryId produces "queryId IS ?", which deletes the rows whose queryId is NULL rather
   * than matching nothing.
   */
  public fun deleteByQueryId(queryId: Long?): QueryResult<Long> {
    val result = driver.execute(null, """
    |DELETE FROM CWInspectionQueryResults
    |WHERE queryId ${if (queryId == null) "IS" else "="} ?
    """.trimMargin(), 1) {
      bindLong(0, queryId)
    }
    notifyQueries(1764776154) { emit ->
      emit("CWInspectionQueryResults")
    }
    return result
  }

  /**
   * Selects the rows of one query whose inspection is linked to no other query. For example, with
   * rows (1,3), (1,4) and (2,3), queryId 3 returns only (2,3), because inspection 1 also belongs
   * to query 4.
   */
  private inner class FindByQueryIdQuery<out T : Any>(
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on the table name lets every notifyQueries call that emits
     * CWInspectionQueryResults invalidate this query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener(arrayOf("CWInspectionQueryResults"), listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(arrayOf("CWInspectionQueryResults"), listener)
    }

    /**
     * When queryId is null the outer test becomes IS and the subquery test becomes IS NOT.
     * Null-query rows are then dropped when their inspection has any row with a non-null query.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT CWInspectionQueryResults.inspectionId, CWInspectionQueryResults.queryId FROM CWInspectionQueryResults
    |WHERE queryId ${if (queryId == null) "IS" else "="} ? AND inspectionId NOT IN (SELECT inspectionId FROM CWInspectionQueryResults WHERE queryId ${if (queryId == null) "IS NOT" else "!="} ?)
    """.trimMargin(), mapper, 2) {
      // Both placeholders take the same queryId: the first for the outer filter and the second for
      // the subquery's exclusion test.
      bindLong(0, queryId)
      bindLong(1, queryId)
    }

    override fun toString(): String = "CWInspectionQueryResults.sq:findByQueryId"
  }

  /**
   * There is no DISTINCT, so an inspectionId that has several rows in the table can appear more
   * than once in the result.
   */
  private inner class GetByInspectionIdNotInQuery<out T : Any>(
    public val inspectionIds: Collection<Long?>,
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener(arrayOf("CWInspectionQueryResults"), listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(arrayOf("CWInspectionQueryResults"), listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
        """
          |SELECT inspectionId FROM CWInspectionQueryResults WHERE inspectionId IN ${createArguments(count =
        inspectionIds.size)}
          |AND inspectionId NOT IN (SELECT inspectionId FROM CWInspectionQueryResults WHERE queryId ${if
        (queryId == null) "IS NOT" else "!="} ?)
          """.trimMargin(), mapper, 1 + inspectionIds.size) {
      inspectionIds.forEachIndexed { index, inspectionIds_ ->
          bindLong(index, inspectionIds_)
      }
      // queryId belongs to the single placeholder after the id list, so it binds at index
      // inspectionIds.size.
      bindLong(inspectionIds.size, queryId)
    }

    override fun toString(): String = "CWInspectionQueryResults.sq:getByInspectionIdNotIn"
  }

  /**
   * This has the same layout and bind order as GetByInspectionIdNotInQuery, but the subquery uses
   * IN, so it keeps only the ids that have a row under a different (or, for null, a non-null)
   * queryId.
   */
  private inner class GetByInspectionIdInQuery<out T : Any>(
    public val inspectionIds: Collection<Long?>,
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener(arrayOf("CWInspectionQueryResults"), listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(arrayOf("CWInspectionQueryResults"), listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
        """
          |SELECT inspectionId FROM CWInspectionQueryResults WHERE inspectionId IN ${createArguments(count =
        inspectionIds.size)}
          |AND inspectionId IN (SELECT inspectionId FROM CWInspectionQueryResults WHERE queryId ${if (queryId
        == null) "IS NOT" else "!="} ?)
          """.trimMargin(), mapper, 1 + inspectionIds.size) {
      inspectionIds.forEachIndexed { index, inspectionIds_ ->
          bindLong(index, inspectionIds_)
      }
      bindLong(inspectionIds.size, queryId)
    }

    override fun toString(): String = "CWInspectionQueryResults.sq:getByInspectionIdIn"
  }

  /**
   * Returns the inspectionId of each row whose queryId equals the given one, or whose queryId is
   * NULL when null is passed.
   */
  private inner class GetInspectionIdsQuery<out T : Any>(
    public val queryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener(arrayOf("CWInspectionQueryResults"), listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(arrayOf("CWInspectionQueryResults"), listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT i.inspectionId
    |FROM CWInspectionQueryResults i
    |WHERE i.queryId ${if (queryId == null) "IS" else "="} ?
    |ORDER BY i.queryId ASC
    """.trimMargin(), mapper, 1) {
      bindLong(0, queryId)
    }

    override fun toString(): String = "CWInspectionQueryResults.sq:getInspectionIds"
  }
}
