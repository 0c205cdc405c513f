/*
 * Gives typed access to the CWServiceRequestTemplate table: five read queries, an insert, and a
 * delete by a list of problemSid values. Most reads come in two forms. One is generic and takes a
 * mapper over the thirteen selected columns. The other passes that mapper a lambda that builds
 * CWServiceRequestTemplate rows. The filtered reads are private inner Query subclasses that keep
 * their bound argument and register listeners under the table name. insert and deleteByIds call
 * notifyQueries with that same name after their statement runs, so live queries re-run after
 * either write.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * The driver is passed to TransacterImpl, and every query and write below runs through it, so
 * listeners added by the query classes and notifications sent by the writes meet in the same
 * driver.
 */
public class CWServiceRequestTemplateQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper receives columns in SELECT order, indices 0 to 12. Columns mapped to non-null types
   * are read with !!, so a NULL in defaultProjectSid, isBranchingModel, problemSid,
   * reqCustFieldCatId, submitTo, domainItemTypeId or applyToEntity throws a NullPointerException
   * while mapping. comments, description, dispatchTo, domainId, priority and problemCode may be
   * null. The Query is keyed to the table name, so it re-runs when a write here notifies that
   * table.
   */
  public fun <T : Any> selectAll(mapper: (
    comments: String?,
    defaultProjectSid: Long,
    description: String?,
    dispatchTo: Long?,
    domainId: Long?,
    IsBranchingModel: Long,
    priority: String?,
    problemCode: String?,
    problemSid: Long,
    reqCustFieldCatId: Long,
    submitTo: Long,
    domainItemTypeId: String,
    applyToEntity: String,
  ) -> T): Query<T> = Query(-398376701, arrayOf("CWServiceRequestTemplate"), driver,
      "CWServiceRequestTemplate.sq", "selectAll",
      "SELECT CWServiceRequestTemplate.comments, CWServiceRequestTemplate.defaultProjectSid, CWServiceRequestTemplate.description, CWServiceRequestTemplate.dispatchTo, CWServiceRequestTemplate.domainId, CWServiceRequestTemplate.isBranchingModel, CWServiceRequestTemplate.priority, CWServiceRequestTemplate.problemCode, CWServiceRequestTemplate.problemSid, CWServiceRequestTemplate.reqCustFieldCatId, CWServiceRequestTemplate.submitTo, CWServiceRequestTemplate.domainItemTypeId, CWServiceRequestTemplate.applyToEntity\nFROM CWServiceRequestTemplate") { cursor ->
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
   * Passes the thirteen mapper values straight into the CWServiceRequestTemplate constructor in
   * the same order. If the SELECT column order changes, both this lambda and the generic mapper
   * must change with it.
   */
  public fun selectAll(): Query<CWServiceRequestTemplate> = selectAll { comments, defaultProjectSid,
      description, dispatchTo, domainId, IsBranchingModel, priority, problemCode, problemSid,
      reqCustFieldCatId, submitTo, domainItemTypeId, applyToEntity ->
    CWServiceRequestTemplate(
      comments,
      defaultProjectSid,
      description,
      dispatchTo,
      domainId,
      IsBranchingModel,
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
   * The mapping is the same as in the generic selectAll. The filter is held by
   * FindByProblemIdQuery, which binds problemSid when the query executes, not when this method is
   * called.
   */
  public fun <T : Any> findByProblemId(problemSid: Long, mapper: (
    comments: String?,
    defaultProjectSid: Long,
    description: String?,
    dispatchTo: Long?,
    domainId: Long?,
    IsBranchingModel: Long,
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
   * The row's problemSid arrives as problemSid_ so that it does not shadow the argument. Because
   * of the WHERE clause, the two are equal on every returned row; for example, an argument of 42
   * yields only rows whose problemSid_ is 42.
   */
  public fun findByProblemId(problemSid: Long): Query<CWServiceRequestTemplate> =
      findByProblemId(problemSid) { comments, defaultProjectSid, description, dispatchTo, domainId,
      IsBranchingModel, priority, problemCode, problemSid_, reqCustFieldCatId, submitTo,
      domainItemTypeId, applyToEntity ->
    CWServiceRequestTemplate(
      comments,
      defaultProjectSid,
      description,
      dispatchTo,
      domainId,
      IsBranchingModel,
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
   * This is an exact string match on domainItemTypeId, bound as the single parameter of
   * FindByDomainItemTypeIdQuery; matching rows are mapped column for column, as in selectAll.
   */
  public fun <T : Any> findByDomainItemTypeId(domainItemTypeId: String, mapper: (
    comments: String?,
    defaultProjectSid: Long,
    description: String?,
    dispatchTo: Long?,
    domainId: Long?,
    IsBranchingModel: Long,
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
   * domainItemTypeId_ is the row's value, named apart from the filter argument it always equals
   * here.
   */
  public fun findByDomainItemTypeId(domainItemTypeId: String): Query<CWServiceRequestTemplate> =
      findByDomainItemTypeId(domainItemTypeId) { comments, defaultProjectSid, description,
      dispatchTo, domainId, IsBranchingModel, priority, problemCode, problemSid, reqCustFieldCatId,
      submitTo, domainItemTypeId_, applyToEntity ->
    CWServiceRequestTemplate(
      comments,
      defaultProjectSid,
      description,
      dispatchTo,
      domainId,
      IsBranchingModel,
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
   * Only the first column, srt.domainItemTypeId, is read, and the !! throws if it is NULL. The SQL
   * has no DISTINCT, so two templates with the same applyToEntity and domainItemTypeId produce
   * that id twice.
   */
  public fun findDomainItemTypeIdByEntityType(entityType: String): Query<String> =
      FindDomainItemTypeIdByEntityTypeQuery(entityType) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * This is the multi-value form of findByDomainItemTypeId. Each string in the collection becomes
   * its own placeholder, and the mapper then runs over rows whose domainItemTypeId is any of them.
   */
  public fun <T : Any> findServiceRequestTemplateByDomainItemTypeId(domainItemTypeId: Collection<String>,
      mapper: (
    comments: String?,
    defaultProjectSid: Long,
    description: String?,
    dispatchTo: Long?,
    domainId: Long?,
    IsBranchingModel: Long,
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
   * The row's domainItemTypeId is renamed domainItemTypeId_ so the collection argument of the same
   * name stays reachable; only the row's single string goes into the constructor.
   */
  public fun findServiceRequestTemplateByDomainItemTypeId(domainItemTypeId: Collection<String>):
      Query<CWServiceRequestTemplate> = findServiceRequestTemplateByDomainItemTypeId(domainItemTypeId)
      { comments, defaultProjectSid, description, dispatchTo, domainId, IsBranchingModel, priority,
      problemCode, problemSid, reqCustFieldCatId, submitTo, domainItemTypeId_, applyToEntity ->
    CWServiceRequestTemplate(
      comments,
      defaultProjectSid,
      description,
      dispatchTo,
      domainId,
      IsBranchingModel,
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
   * Writes one row from the given object and returns the driver's result for the statement.
   * Registered listeners are told only after the statement has run.
   */
  public fun insert(CWServiceRequestTemplate: CWServiceRequestTemplate): QueryResult<Long> {
    // The 13 is the parameter count. It must match the placeholders and the bind calls, which use
    // indices 0 to 12 in the column-list order.
    val result = driver.execute(-843362949, """
    |INSERT INTO CWServiceRequestTemplate(comments, defaultProjectSid, description, dispatchTo, domainId, isBranchingModel, priority, problemCode,
    |problemSid, reqCustFieldCatId, submitTo, domainItemTypeId, applyToEntity)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 13) {
          bindString(0, CWServiceRequestTemplate.comments)
          bindLong(1, CWServiceRequestTemplate.defaultProjectSid)
          bindString(2, CWServiceRequestTemplate.description)
          bindLong(3, CWServiceRequestTemplate.dispatchTo)
          bindLong(4, CWServiceRequestTemplate.domainId)
          // The property isBranchingModel feeds the isBranchingModel column, which the read
          // mappers receive as IsBranchingModel.
          bindLong(5, CWServiceRequestTemplate.isBranchingModel)
          bindString(6, CWServiceRequestTemplate.priority)
          bindString(7, CWServiceRequestTemplate.problemCode)
          bindLong(8, CWServiceRequestTemplate.problemSid)
          bindLong(9, CWServiceRequestTemplate.reqCustFieldCatId)
          bindLong(10, CWServiceRequestTemplate.submitTo)
          bindString(11, CWServiceRequestTemplate.domainItemTypeId)
          bindString(12, CWServiceRequestTemplate.applyToEntity)
        }
    // Emitting the table name wakes every query whose listener is registered under
    // CWServiceRequestTemplate, including all five reads in this class.
    notifyQueries(-843362949) { emit ->
      emit("CWServiceRequestTemplate")
    }
    return result
  }

  /**
   * The ids are matched against problemSid; rows whose problemSid is not in the collection stay.
   */
  public fun deleteByIds(ids: Collection<Long>): QueryResult<Long> {
    // createArguments builds one placeholder per id. For ids [7, 9] it gives a two-placeholder
    // list, so the SQL reads WHERE problemSid IN (?, ?).
    val idsIndexes = createArguments(count = ids.size)
    // The identifier is null rather than a fixed number because the SQL text changes with the size
    // of ids.
    val result = driver.execute(null, """
        |DELETE FROM CWServiceRequestTemplate
        |WHERE problemSid IN $idsIndexes
        """.trimMargin(), ids.size) {
          // Index i of the collection goes to placeholder i; for [7, 9], 7 binds at 0 and 9 at 1,
          // in the collection's iteration order.
          ids.forEachIndexed { index, id ->
          bindLong(index + 0, id)
          }
        }
    // As with insert, this runs after the DELETE so that re-run queries see the rows already
    // removed.
    notifyQueries(-1923917196) { emit ->
      emit("CWServiceRequestTemplate")
    }
    return result
  }

  /**
   * Holds problemSid so that each execute, including re-runs triggered by table notifications,
   * binds the same value.
   */
  private inner class FindByProblemIdQuery<out T : Any>(
    public val problemSid: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are attached under the table name, the key that insert and deleteByIds emit, so
     * this query re-runs after either write.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("CWServiceRequestTemplate", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWServiceRequestTemplate", listener = listener)
    }

    /**
     * The result mapper supplied by Query is handed to the driver, which applies it to the cursor;
     * this is the one point where the SQL meets the mapping lambda given to findByProblemId.
     */
    override fun <R : Any> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-751621752,
        """
    |SELECT CWServiceRequestTemplate.comments, CWServiceRequestTemplate.defaultProjectSid, CWServiceRequestTemplate.description, CWServiceRequestTemplate.dispatchTo, CWServiceRequestTemplate.domainId, CWServiceRequestTemplate.isBranchingModel, CWServiceRequestTemplate.priority, CWServiceRequestTemplate.problemCode, CWServiceRequestTemplate.problemSid, CWServiceRequestTemplate.reqCustFieldCatId, CWServiceRequestTemplate.submitTo, CWServiceRequestTemplate.domainItemTypeId, CWServiceRequestTemplate.applyToEntity
    |FROM CWServiceRequestTemplate
    |WHERE problemSid = ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, problemSid)
    }

    /**
     * The text names the source file and query, which identifies this query when it is printed.
     */
    override fun toString(): String = "CWServiceRequestTemplate.sq:findByProblemId"
  }

  /**
   * This is the same pattern as FindByProblemIdQuery, but with a String key bound by bindString
   * against domainItemTypeId.
   */
  private inner class FindByDomainItemTypeIdQuery<out T : Any>(
    public val domainItemTypeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWServiceRequestTemplate", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWServiceRequestTemplate", listener = listener)
    }

    override fun <R : Any> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-523081314,
        """
    |SELECT CWServiceRequestTemplate.comments, CWServiceRequestTemplate.defaultProjectSid, CWServiceRequestTemplate.description, CWServiceRequestTemplate.dispatchTo, CWServiceRequestTemplate.domainId, CWServiceRequestTemplate.isBranchingModel, CWServiceRequestTemplate.priority, CWServiceRequestTemplate.problemCode, CWServiceRequestTemplate.problemSid, CWServiceRequestTemplate.reqCustFieldCatId, CWServiceRequestTemplate.submitTo, CWServiceRequestTemplate.domainItemTypeId, CWServiceRequestTemplate.applyToEntity
    |FROM CWServiceRequestTemplate
    |WHERE domainItemTypeId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, domainItemTypeId)
    }

    override fun toString(): String = "CWServiceRequestTemplate.sq:findByDomainItemTypeId"
  }

  /**
   * Only domainItemTypeId is selected, so the mapper given here sees a one-column cursor.
   */
  private inner class FindDomainItemTypeIdByEntityTypeQuery<out T : Any>(
    public val entityType: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWServiceRequestTemplate", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWServiceRequestTemplate", listener = listener)
    }

    /**
     * The SQL uses the alias srt, and the filter is on applyToEntity; the entityType argument is
     * bound to that column.
     */
    override fun <R : Any> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(418420987,
        """
    |SELECT srt.domainItemTypeId
    |FROM CWServiceRequestTemplate srt
    |WHERE srt.applyToEntity = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, entityType)
    }

    override fun toString(): String = "CWServiceRequestTemplate.sq:findDomainItemTypeIdByEntityType"
  }

  /**
   * The collection is stored as given and read again on every execute. A re-run after a table
   * notification therefore uses its current size and contents.
   */
  private inner class FindServiceRequestTemplateByDomainItemTypeIdQuery<out T : Any>(
    public val domainItemTypeId: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWServiceRequestTemplate", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWServiceRequestTemplate", listener = listener)
    }

    /**
     * The SQL is rebuilt on each call because the placeholder count follows the collection size,
     * so a fixed identifier is not used.
     */
    override fun <R : Any> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // For three ids this gives three placeholders, and the query's parameter count is likewise
      // domainItemTypeId.size.
      val domainItemTypeIdIndexes = createArguments(count = domainItemTypeId.size)
      return driver.executeQuery(null,
          """
          |SELECT CWServiceRequestTemplate.comments, CWServiceRequestTemplate.defaultProjectSid, CWServiceRequestTemplate.description, CWServiceRequestTemplate.dispatchTo, CWServiceRequestTemplate.domainId, CWServiceRequestTemplate.isBranchingModel, CWServiceRequestTemplate.priority, CWServiceRequestTemplate.problemCode, CWServiceRequestTemplate.problemSid, CWServiceRequestTemplate.reqCustFieldCatId, CWServiceRequestTemplate.submitTo, CWServiceRequestTemplate.domainItemTypeId, CWServiceRequestTemplate.applyToEntity
          |FROM CWServiceRequestTemplate
          |WHERE domainItemTypeId IN $domainItemTypeIdIndexes
          """.trimMargin(), mapper, domainItemTypeId.size) {
            // The lambda parameter shadows the collection of the same name. Inside the lambda,
            // domainItemTypeId is one element, bound at its position in iteration order.
            domainItemTypeId.forEachIndexed { index, domainItemTypeId ->
            bindString(index + 0, domainItemTypeId)
            }
          }
    }

    override fun toString(): String =
        "CWServiceRequestTemplate.sq:findServiceRequestTemplateByDomainItemTypeId"
  }
}
