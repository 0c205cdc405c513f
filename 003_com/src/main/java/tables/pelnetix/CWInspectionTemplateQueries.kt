/*
 * Holds the SQL statements for the CWInspectionTemplate table and runs them through the SqlDriver
 * passed in. Each read method returns a Query whose mapper reads the nine cursor columns by
 * position in the SELECT order and hands them to a caller lambda. The overloads without a lambda
 * pass the CWInspectionTemplate constructor in that lambda's place. insert and deleteByIds run
 * their statement and then call notifyQueries with the table name. That wakes any listener the
 * query classes registered through addListener, so live queries on this table re-run.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@Suppress("EXPERIMENTAL_API_USAGE","UNCHECKED_CAST","RedundantVisibilityModifier","UNUSED_PARAMETER","UNNECESSARY_NOT_NULL_ASSERTION")
public class CWInspectionTemplateQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 8 must stay in step with the SELECT column list. domainItemTypeId,
   * inspTemplateId and qaModel are read with !!, so a NULL in one of those columns throws
   * NullPointerException while mapping. The other six columns reach the mapper as null. The
   * integer is this statement's identifier, which the driver can use to cache the prepared
   * statement.
   */
  public fun <T : Any> selectAll(mapper: (
    description: String?,
    domainItemTypeId: String,
    inspTemplateId: Long,
    inspTemplateName: String?,
    isActive: Long?,
    priority: String?,
    qaModel: Long,
    submitToEmployeeSid: Long?,
    submitToName: String?
  ) -> T): Query<T> = Query(-1598521879, arrayOf("CWInspectionTemplate"), driver, "CWInspectionTemplate.sq",
      "selectAll", """
  |SELECT CWInspectionTemplate.description, CWInspectionTemplate.domainItemTypeId, CWInspectionTemplate.inspTemplateId, CWInspectionTemplate.inspTemplateName, CWInspectionTemplate.isActive, CWInspectionTemplate.priority, CWInspectionTemplate.qaModel, CWInspectionTemplate.submitToEmployeeSid, CWInspectionTemplate.submitToName
  |FROM CWInspectionTemplate
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getString(8)
    )
  }

  /**
   * The lambda's parameters line up one-to-one with the constructor's parameter order, so
   * reordering either side silently swaps same-typed fields.
   */
  public fun selectAll(): Query<CWInspectionTemplate> = selectAll { description, domainItemTypeId,
      inspTemplateId, inspTemplateName, isActive, priority, qaModel, submitToEmployeeSid,
      submitToName ->
    CWInspectionTemplate(
      description,
      domainItemTypeId,
      inspTemplateId,
      inspTemplateName,
      isActive,
      priority,
      qaModel,
      submitToEmployeeSid,
      submitToName
    )
  }

  /**
   * Only the id column is read, and a NULL id throws through the !!.
   */
  public fun selectTemplateIds(): Query<Long> = Query(674006054, arrayOf("CWInspectionTemplate"),
      driver, "CWInspectionTemplate.sq", "selectTemplateIds", """
  |SELECT inspTemplateId
  |FROM CWInspectionTemplate
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The argument is stored in FindByDomainItemTypeIdQuery and bound on every execution. The mapper
   * lambda is the same positional mapping as selectAll.
   */
  public fun <T : Any> findByDomainItemTypeId(domainItemTypeId: String, mapper: (
    description: String?,
    domainItemTypeId: String,
    inspTemplateId: Long,
    inspTemplateName: String?,
    isActive: Long?,
    priority: String?,
    qaModel: Long,
    submitToEmployeeSid: Long?,
    submitToName: String?
  ) -> T): Query<T> = FindByDomainItemTypeIdQuery(domainItemTypeId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getString(8)
    )
  }

  /**
   * The lambda parameter is named domainItemTypeId_ so it does not shadow the method's own
   * argument.
   */
  public fun findByDomainItemTypeId(domainItemTypeId: String): Query<CWInspectionTemplate> =
      findByDomainItemTypeId(domainItemTypeId) { description, domainItemTypeId_, inspTemplateId,
      inspTemplateName, isActive, priority, qaModel, submitToEmployeeSid, submitToName ->
    CWInspectionTemplate(
      description,
      domainItemTypeId_,
      inspTemplateId,
      inspTemplateName,
      isActive,
      priority,
      qaModel,
      submitToEmployeeSid,
      submitToName
    )
  }

  /**
   * Returns one domainItemTypeId per joined row. A template linked to several matching entity-type
   * rows therefore appears several times.
   */
  public fun findDomainItemTypeIdByEntityType(entityType: String?): Query<String> =
      FindDomainItemTypeIdByEntityTypeQuery(entityType) { cursor ->
    cursor.getString(0)!!
  }

  public fun <T : Any> findInspectionTemplateByIds(inspTemplateId: Collection<Long>, mapper: (
    description: String?,
    domainItemTypeId: String,
    inspTemplateId: Long,
    inspTemplateName: String?,
    isActive: Long?,
    priority: String?,
    qaModel: Long,
    submitToEmployeeSid: Long?,
    submitToName: String?
  ) -> T): Query<T> = FindInspectionTemplateByIdsQuery(inspTemplateId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getString(8)
    )
  }

  public fun findInspectionTemplateByIds(inspTemplateId: Collection<Long>): Query<CWInspectionTemplate> =
      findInspectionTemplateByIds(inspTemplateId) { description, domainItemTypeId, inspTemplateId_,
      inspTemplateName, isActive, priority, qaModel, submitToEmployeeSid, submitToName ->
    CWInspectionTemplate(
      description,
      domainItemTypeId,
      inspTemplateId_,
      inspTemplateName,
      isActive,
      priority,
      qaModel,
      submitToEmployeeSid,
      submitToName
    )
  }

  /**
   * Columns are bound by index in the same order as the INSERT column list. Nullable properties
   * are bound as SQL NULL. The returned QueryResult is whatever the driver reports for the
   * statement.
   */
  public fun insert(CWInspectionTemplate: CWInspectionTemplate): QueryResult<Long> {
    val result = driver.execute(-1229346219, """
        |INSERT INTO CWInspectionTemplate(description, domainItemTypeId, inspTemplateId, inspTemplateName, isActive, priority, qaModel, submitToEmployeeSid,submitToName)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, CWInspectionTemplate.description)
          bindString(1, CWInspectionTemplate.domainItemTypeId)
          bindLong(2, CWInspectionTemplate.inspTemplateId)
          bindString(3, CWInspectionTemplate.inspTemplateName)
          bindLong(4, CWInspectionTemplate.isActive)
          bindString(5, CWInspectionTemplate.priority)
          bindLong(6, CWInspectionTemplate.qaModel)
          bindLong(7, CWInspectionTemplate.submitToEmployeeSid)
          bindString(8, CWInspectionTemplate.submitToName)
        }
    // Runs only after the statement has executed, so re-run listeners see the new row. The emitted
    // name reaches every query listening on CWInspectionTemplate, including the entity-type join.
    notifyQueries(-1229346219) { emit ->
      emit("CWInspectionTemplate")
    }
    return result
  }

  public fun deleteByIds(ids: Collection<Long>): QueryResult<Long> {
    // createArguments builds one placeholder per id; for three ids it yields "(?, ?, ?)". The SQL
    // text therefore changes with the collection size. That is why execute gets a null identifier
    // instead of a cached statement id.
    val idsIndexes = createArguments(count = ids.size)
    val result = driver.execute(null, """
    |DELETE FROM CWInspectionTemplate
    |WHERE inspTemplateId IN $idsIndexes
    """.trimMargin(), ids.size) {
      // Bind indexes run from 0 to size-1 in the collection's iteration order, which matches the
      // generated placeholders.
      ids.forEachIndexed { index, ids_ ->
          bindLong(index, ids_)
        }
    }
    // Listeners are notified even when no row matched the ids.
    notifyQueries(82769370) { emit ->
      emit("CWInspectionTemplate")
    }
    return result
  }

  /**
   * Keeps the filter value so that each execution, including re-runs triggered by table changes,
   * binds the same domainItemTypeId.
   */
  private inner class FindByDomainItemTypeIdQuery<out T : Any>(
    public val domainItemTypeId: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * Registers only on CWInspectionTemplate, so writes to other tables do not re-run this query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWInspectionTemplate", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWInspectionTemplate", listener = listener)
    }

    /**
     * The SQL text is fixed, so a constant identifier is given and exactly one parameter is bound.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-901787016, """
    |SELECT CWInspectionTemplate.description, CWInspectionTemplate.domainItemTypeId, CWInspectionTemplate.inspTemplateId, CWInspectionTemplate.inspTemplateName, CWInspectionTemplate.isActive, CWInspectionTemplate.priority, CWInspectionTemplate.qaModel, CWInspectionTemplate.submitToEmployeeSid, CWInspectionTemplate.submitToName FROM CWInspectionTemplate WHERE domainItemTypeId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, domainItemTypeId)
    }

    /**
     * Shown when the query is logged or printed; it names the source file and the statement.
     */
    override fun toString(): String = "CWInspectionTemplate.sq:findByDomainItemTypeId"
  }

  /**
   * This query reads two tables, so listeners are registered on both. A change to either table
   * re-runs it.
   */
  private inner class FindDomainItemTypeIdByEntityTypeQuery<out T : Any>(
    public val entityType: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWInspectionTemplate", "CWInspectionTemplateEntityType", listener =
          listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWInspectionTemplate", "CWInspectionTemplateEntityType", listener =
          listener)
    }

    // A null entityType needs "IS" so that it matches NULL values in SQL.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT it.domainItemTypeId
    |FROM CWInspectionTemplate it
    |LEFT JOIN CWInspectionTemplateEntityType itet
    |ON itet.inspTemplateId = it.inspTemplateId
    |WHERE itet.entityType ${ if (entityType == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      // The same nullable value is bound in both cases, with the IS or = operator chosen above.
      bindString(0, entityType)
    }

    override fun toString(): String = "CWInspectionTemplate.sq:findDomainItemTypeIdByEntityType"
  }

  /**
   * Holds the id collection. Placeholders are rebuilt from its current size on every execution.
   */
  private inner class FindInspectionTemplateByIdsQuery<out T : Any>(
    public val inspTemplateId: Collection<Long>,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWInspectionTemplate", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWInspectionTemplate", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // With ids 5, 9 and 12, this gives three placeholders, bound as 5, 9 and 12 at indexes 0 to
      // 2.
      val inspTemplateIdIndexes = createArguments(count = inspTemplateId.size)
      // The identifier is null because the IN list length varies between executions.
      return driver.executeQuery(null, """
      |SELECT CWInspectionTemplate.description, CWInspectionTemplate.domainItemTypeId, CWInspectionTemplate.inspTemplateId, CWInspectionTemplate.inspTemplateName, CWInspectionTemplate.isActive, CWInspectionTemplate.priority, CWInspectionTemplate.qaModel, CWInspectionTemplate.submitToEmployeeSid, CWInspectionTemplate.submitToName
      |FROM CWInspectionTemplate
      |WHERE inspTemplateId IN $inspTemplateIdIndexes
      """.trimMargin(), mapper, inspTemplateId.size) {
        inspTemplateId.forEachIndexed { index, inspTemplateId_ ->
          bindLong(index, inspTemplateId_)
        }
      }
    }

    /**
     * Names the source file and statement for logging.
     */
    override fun toString(): String = "CWInspectionTemplate.sq:findInspectionTemplateByIds"
  }
}
