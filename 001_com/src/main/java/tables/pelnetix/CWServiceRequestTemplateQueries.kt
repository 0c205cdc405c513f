/*
 * Reads and writes rows of the CWServiceRequestTemplate table through a SqlDriver and hands
 * results back as reactive Query objects. Each read comes in two forms: one takes a mapper that
 * receives the 13 columns in SELECT order, and one builds CWServiceRequestTemplate from them. The
 * SELECT column order, the cursor indices and the constructor argument order must all stay the
 * same. Parameterised reads are private inner Query subclasses that bind their arguments and
 * register listeners under the table name. insert and deleteByIds call notifyQueries with that
 * same name afterwards, so any live query re-runs.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl supplies transaction support and notifyQueries, which the write methods use to
 * tell listening queries that the table has changed.
 */
public class CWServiceRequestTemplateQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Each cursor index matches a position in the SELECT list. Columns that are non-null in the
   * mapper signature are unwrapped with !!, so a NULL in one of them throws while the row is
   * mapped. Nullable columns are passed through as they are. The integer is the statement
   * identifier the driver uses for this fixed SQL text.
   */
  public fun <T : Any> selectAll(mapper: (
    comments: String?,
    defaultProjectSid: Long,
    description: String?,
    dispatchTo: Long?,
    domainId: Long?,
    isBranchingModel: Long,
    priority: String?,
    problemCode: String?,
    problemSid: Long,
    reqCustFieldCatId: Long,
    submitTo: Long,
    domainItemTypeId: String,
    applyToEntity: String,
  ) -> T): Query<T> = Query(-398376701, arrayOf("CWServiceRequestTemplate"), driver,
      "CWServiceRequestTemplate.sq", "selectAll",
      """
  |SELECT CWServiceRequestTemplate.comments, CWServiceRequestTemplate.defaultProjectSid, CWServiceRequestTemplate.description, CWServiceRequestTemplate.dispatchTo, CWServiceRequestTemplate.domainId, CWServiceRequestTemplate.isBranchingModel, CWServiceRequestTemplate.priority, CWServiceRequestTemplate.problemCode, CWServiceRequestTemplate.problemSid, CWServiceRequestTemplate.reqCustFieldCatId, CWServiceRequestTemplate.submitTo, CWServiceRequestTemplate.domainItemTypeId, CWServiceRequestTemplate.applyToEntity
  |FROM CWServiceRequestTemplate
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12)!!
    )
  }

  /**
   * Fills the generic overload with a mapper that copies the 13 values straight into
   * CWServiceRequestTemplate, in the same order as the SELECT columns.
   */
  public fun selectAll(): Query<CWServiceRequestTemplate> = selectAll { comments, defaultProjectSid,
      description, dispatchTo, domainId, isBranchingModel, priority, problemCode, problemSid,
      reqCustFieldCatId, submitTo, domainItemTypeId, applyToEntity ->
    CWServiceRequestTemplate(
      comments,
      defaultProjectSid,
      description,
      dispatchTo,
      domainId,
      isBranchingModel,
      priority,
      problemCode,
      problemSid,
      reqCustFieldCatId,
      submitTo,
      domainItemTypeId,
      applyToEntity
    )
  }

  /**
   * The result can hold zero, one or several rows with the given problemSid, since the code only
   * checks equality and does not limit the row count. The cursor mapping is the same as in
   * selectAll.
   */
  public fun <T : Any> findByProblemId(problemSid: Long, mapper: (
    comments: String?,
    defaultProjectSid: Long,
    description: String?,
    dispatchTo: Long?,
    domainId: Long?,
    isBranchingModel: Long,
    priority: String?,
    problemCode: String?,
    problemSid: Long,
    reqCustFieldCatId: Long,
    submitTo: Long,
    domainItemTypeId: String,
    applyToEntity: String,
  ) -> T): Query<T> = FindByProblemIdQuery(problemSid) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12)!!
    )
  }

  /**
   * The row's own column is renamed problemSid_ so it does not shadow the method parameter. The
   * constructor gets the row value, which equals the argument because of the WHERE clause.
   */
  public fun findByProblemId(problemSid: Long): Query<CWServiceRequestTemplate> =
      findByProblemId(problemSid) { comments, defaultProjectSid, description, dispatchTo, domainId,
      isBranchingModel, priority, problemCode, problemSid_, reqCustFieldCatId, submitTo,
      domainItemTypeId, applyToEntity ->
    CWServiceRequestTemplate(
      comments,
      defaultProjectSid,
      description,
      dispatchTo,
      domainId,
      isBranchingModel,
      priority,
      problemCode,
      problemSid_,
      reqCustFieldCatId,
      submitTo,
      domainItemTypeId,
      applyToEntity
    )
  }

  /**
   * Matches domainItemTypeId by exact string equality. The row mapping is identical to the other
   * full-row reads, so a change to the column list must be made in every copy.
   */
  public fun <T : Any> findByDomainItemTypeId(domainItemTypeId: String, mapper: (
    comments: String?,
    defaultProjectSid: Long,
    description: String?,
    dispatchTo: Long?,
    domainId: Long?,
    isBranchingModel: Long,
    priority: String?,
    problemCode: String?,
    problemSid: Long,
    reqCustFieldCatId: Long,
    submitTo: Long,
    domainItemTypeId: String,
    applyToEntity: String,
  ) -> T): Query<T> = FindByDomainItemTypeIdQuery(domainItemTypeId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12)!!
    )
  }

  /**
   * domainItemTypeId_ keeps the row value apart from the parameter of the same name.
   */
  public fun findByDomainItemTypeId(domainItemTypeId: String): Query<CWServiceRequestTemplate> =
      findByDomainItemTypeId(domainItemTypeId) { comments, defaultProjectSid, description,
      dispatchTo, domainId, isBranchingModel, priority, problemCode, problemSid, reqCustFieldCatId,
      submitTo, domainItemTypeId_, applyToEntity ->
    CWServiceRequestTemplate(
      comments,
      defaultProjectSid,
      description,
      dispatchTo,
      domainId,
      isBranchingModel,
      priority,
      problemCode,
      problemSid,
      reqCustFieldCatId,
      submitTo,
      domainItemTypeId_,
      applyToEntity
    )
  }

  /**
   * Returns only the domainItemTypeId column of rows whose applyToEntity equals entityType. There
   * is one string per matching row, so duplicates are kept.
   */
  public fun findDomainItemTypeIdByEntityType(entityType: String): Query<String> =
      FindDomainItemTypeIdByEntityTypeQuery(entityType) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Matches rows whose domainItemTypeId is any element of the collection. The number of bound
   * parameters follows the collection's size each time the query runs.
   */
  public fun <T : Any> findServiceRequestTemplateByDomainItemTypeId(domainItemTypeId:
      Collection<String>, mapper: (
    comments: String?,
    defaultProjectSid: Long,
    description: String?,
    dispatchTo: Long?,
    domainId: Long?,
    isBranchingModel: Long,
    priority: String?,
    problemCode: String?,
    problemSid: Long,
    reqCustFieldCatId: Long,
    submitTo: Long,
    domainItemTypeId: String,
    applyToEntity: String,
  ) -> T): Query<T> = FindServiceRequestTemplateByDomainItemTypeIdQuery(domainItemTypeId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12)!!
    )
  }

  /**
   * Typed form of the IN lookup. domainItemTypeId_ stands for the row value, while
   * domainItemTypeId stays the collection argument.
   */
  public fun findServiceRequestTemplateByDomainItemTypeId(domainItemTypeId: Collection<String>):
      Query<CWServiceRequestTemplate> =
      findServiceRequestTemplateByDomainItemTypeId(domainItemTypeId) { comments,
      defaultProjectSid, description, dispatchTo, domainId, isBranchingModel, priority, problemCode,
      problemSid, reqCustFieldCatId, submitTo, domainItemTypeId_, applyToEntity ->
    CWServiceRequestTemplate(
      comments,
      defaultProjectSid,
      description,
      dispatchTo,
      domainId,
      isBranchingModel,
      priority,
      problemCode,
      problemSid,
      reqCustFieldCatId,
      submitTo,
      domainItemTypeId_,
      applyToEntity
    )
  }

  /**
   * Binds the 13 fields at zero-based indices in the same order as the INSERT column list. The
   * QueryResult<Long> from the driver is returned unchanged after listeners are notified.
   */
  public fun insert(CWServiceRequestTemplate: CWServiceRequestTemplate): QueryResult<Long> {
    val result = driver.execute(-843362949, """
        |INSERT INTO CWServiceRequestTemplate(comments, defaultProjectSid, description, dispatchTo, domainId, isBranchingModel, priority, problemCode,
        |problemSid, reqCustFieldCatId, submitTo, domainItemTypeId, applyToEntity)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          // bindString and bindLong take the nullable fields (comments, description, dispatchTo,
          // domainId, priority, problemCode) as they are, so a null value is stored as SQL NULL.
          bindString(0, CWServiceRequestTemplate.comments)
          bindLong(1, CWServiceRequestTemplate.defaultProjectSid)
          bindString(2, CWServiceRequestTemplate.description)
          bindLong(3, CWServiceRequestTemplate.dispatchTo)
          bindLong(4, CWServiceRequestTemplate.domainId)
          bindLong(5, CWServiceRequestTemplate.isBranchingModel)
          bindString(6, CWServiceRequestTemplate.priority)
          bindString(7, CWServiceRequestTemplate.problemCode)
          bindLong(8, CWServiceRequestTemplate.problemSid)
          bindLong(9, CWServiceRequestTemplate.reqCustFieldCatId)
          bindLong(10, CWServiceRequestTemplate.submitTo)
          bindString(11, CWServiceRequestTemplate.domainItemTypeId)
          bindString(12, CWServiceRequestTemplate.applyToEntity)
        }
    // Notification comes after execute, so re-run queries see the new row. Without it, live
    // queries on this table would keep showing stale results.
    notifyQueries(-843362949) { emit ->
      emit("CWServiceRequestTemplate")
    }
    return result
  }

  /**
   * Rows are removed by problemSid, not by any other column. For ids of size 3, createArguments
   * yields a three-placeholder list such as (?, ?, ?) that is put into the SQL. The SQL text
   * changes with the count, so execute gets a null identifier instead of a fixed one.
   */
  public fun deleteByIds(ids: Collection<Long>): QueryResult<Long> {
    val idsIndexes = createArguments(count = ids.size)
    val result = driver.execute(null, """
        |DELETE FROM CWServiceRequestTemplate
        |WHERE problemSid IN $idsIndexes
        """.trimMargin(), ids.size) {
          // The parameter index follows the collection's iteration order. Each id fills exactly
          // one placeholder made for ids.size.
          ids.forEachIndexed { index, id ->
            bindLong(index, id)
          }
        }
    // Listeners fire even when no row matched, because the code does not check the result before
    // notifying.
    notifyQueries(-1923917196) { emit ->
      emit("CWServiceRequestTemplate")
    }
    return result
  }

  /**
   * Keeps problemSid so every execute, including re-runs after a change notice, binds the same
   * value.
   */
  private inner class FindByProblemIdQuery<out T : Any>(
    public val problemSid: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering under the table name is what lets notifyQueries in insert and deleteByIds reach
     * this query. The key has to match the emitted name exactly.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWServiceRequestTemplate", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWServiceRequestTemplate", listener = listener)
    }

    /**
     * The SELECT has the same column order as selectAll, so the shared cursor indices 0 to 12 stay
     * valid.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-751621752, """
    |SELECT CWServiceRequestTemplate.comments, CWServiceRequestTemplate.defaultProjectSid, CWServiceRequestTemplate.description, CWServiceRequestTemplate.dispatchTo, CWServiceRequestTemplate.domainId, CWServiceRequestTemplate.isBranchingModel, CWServiceRequestTemplate.priority, CWServiceRequestTemplate.problemCode, CWServiceRequestTemplate.problemSid, CWServiceRequestTemplate.reqCustFieldCatId, CWServiceRequestTemplate.submitTo, CWServiceRequestTemplate.domainItemTypeId, CWServiceRequestTemplate.applyToEntity
    |FROM CWServiceRequestTemplate
    |WHERE problemSid = ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, problemSid)
    }

    /**
     * Gives a readable label of the form file:query for logs and debugging instead of the default
     * object text.
     */
    override fun toString(): String = "CWServiceRequestTemplate.sq:findByProblemId"
  }

  /**
   * Keeps the string parameter for repeated runs, and listens on the same table key as the other
   * queries.
   */
  private inner class FindByDomainItemTypeIdQuery<out T : Any>(
    public val domainItemTypeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWServiceRequestTemplate", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWServiceRequestTemplate", listener = listener)
    }

    /**
     * Uses the same 13-column list as the other full-row reads, filtered by domainItemTypeId.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-523081314, """
    |SELECT CWServiceRequestTemplate.comments, CWServiceRequestTemplate.defaultProjectSid, CWServiceRequestTemplate.description, CWServiceRequestTemplate.dispatchTo, CWServiceRequestTemplate.domainId, CWServiceRequestTemplate.isBranchingModel, CWServiceRequestTemplate.priority, CWServiceRequestTemplate.problemCode, CWServiceRequestTemplate.problemSid, CWServiceRequestTemplate.reqCustFieldCatId, CWServiceRequestTemplate.submitTo, CWServiceRequestTemplate.domainItemTypeId, CWServiceRequestTemplate.applyToEntity
    |FROM CWServiceRequestTemplate
    |WHERE domainItemTypeId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, domainItemTypeId)
    }

    override fun toString(): String = "CWServiceRequestTemplate.sq:findByDomainItemTypeId"
  }

  /**
   * Its mapper reads only index 0, matching the single column this SELECT returns.
   */
  private inner class FindDomainItemTypeIdByEntityTypeQuery<out T : Any>(
    public val entityType: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWServiceRequestTemplate", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWServiceRequestTemplate", listener = listener)
    }

    /**
     * The alias srt does not change the result. The single selected column lands at cursor index
     * 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(418420987, """
    |SELECT srt.domainItemTypeId
    |FROM CWServiceRequestTemplate srt
    |WHERE srt.applyToEntity = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, entityType)
    }

    override fun toString(): String = "CWServiceRequestTemplate.sq:findDomainItemTypeIdByEntityType"
  }

  /**
   * The collection is read again each time execute runs, so the placeholder count follows its
   * current size.
   */
  private inner class FindServiceRequestTemplateByDomainItemTypeIdQuery<out T : Any>(
    public val domainItemTypeId: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWServiceRequestTemplate", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWServiceRequestTemplate", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // Placeholders are rebuilt on each run. With two elements, the clause becomes IN followed by
      // two placeholders, and indices 0 and 1 are bound.
      val domainItemTypeIdIndexes = createArguments(count = domainItemTypeId.size)
      // A null identifier is passed because the SQL text changes with the collection size, so one
      // fixed statement identifier could not stand for every form.
      return driver.executeQuery(null, """
          |SELECT CWServiceRequestTemplate.comments, CWServiceRequestTemplate.defaultProjectSid, CWServiceRequestTemplate.description, CWServiceRequestTemplate.dispatchTo, CWServiceRequestTemplate.domainId, CWServiceRequestTemplate.isBranchingModel, CWServiceRequestTemplate.priority, CWServiceRequestTemplate.problemCode, CWServiceRequestTemplate.problemSid, CWServiceRequestTemplate.reqCustFieldCatId, CWServiceRequestTemplate.submitTo, CWServiceRequestTemplate.domainItemTypeId, CWServiceRequestTemplate.applyToEntity
          |FROM CWServiceRequestTemplate
          |WHERE domainItemTypeId IN $domainItemTypeIdIndexes
          """.trimMargin(), mapper, domainItemTypeId.size) {
            domainItemTypeId.forEachIndexed { index, domainItemTypeId_ ->
              bindString(index, domainItemTypeId_)
            }
          }
    }

    /**
     * Names the query for logs and debugging output.
     */
    override fun toString(): String =
        "CWServiceRequestTemplate.sq:findServiceRequestTemplateByDomainItemTypeId"
  }
}
