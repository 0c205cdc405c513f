/*
 * Reads and inserts inspection template rows through a SqlDriver, turning each cursor row into a
 * value the caller chooses or into a CWInspectionTemplate. The public methods return lazy Query
 * objects. Three of them wrap private inner query classes that bind their arguments only when
 * executed and register listeners on the tables they read. Both the listeners and notifyQueries
 * use the table name "CWInspectionTemplate", so calling insert makes every live query on that
 * table re-run.
 */
package tables.pelnetix

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 1)
public class CWInspectionTemplateQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, so the mapper's parameter order must match the table's column
   * order under SELECT *. Columns 1, 2 and 6 are forced non-null with !!, so a NULL in any of them
   * throws instead of reaching the mapper.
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
    submitToName: String?,
  ) -> T): Query<T> = Query(-1598521879, arrayOf("CWInspectionTemplate"), driver, "CWInspectionTemplate.sq", "selectAll", """
  |SELECT *
  |FROM CWInspectionTemplate""".trimMargin()) { cursor ->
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
   * Runs the same query with a mapper that builds a CWInspectionTemplate field by field, in column
   * order.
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
   * Uses the same row mapping as selectAll, but the SQL and the binding of domainItemTypeId live
   * in FindByDomainItemTypeIdQuery, which runs only when the returned Query is executed.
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
    submitToName: String?,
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
   * The lambda parameter is named domainItemTypeId_ so it does not shadow the method argument of
   * the same name.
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
   * Yields one String per matching row; the !! means a row whose domainItemTypeId is NULL throws
   * rather than being skipped.
   */
  public fun findDomainItemTypeIdByEntityType(entityType: String?): Query<String> =
      FindDomainItemTypeIdByEntityTypeQuery(entityType) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Matches any template whose id is in the collection; each id gets its own placeholder, built in
   * FindInspectionTemplateByIdsQuery when the query executes.
   */
  public fun <T : Any> findInspectionTemplateByIds(inspTemplateId: Collection<Long>, mapper: (
    description: String?,
    domainItemTypeId: String,
    inspTemplateId: Long,
    inspTemplateName: String?,
    isActive: Long?,
    priority: String?,
    qaModel: Long,
    submitToEmployeeSid: Long?,
    submitToName: String?,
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

  public fun findInspectionTemplateByIds(inspTemplateId: Collection<Long>): Query<CWInspectionTemplate>
      = findInspectionTemplateByIds(inspTemplateId) { description, domainItemTypeId, inspTemplateId_,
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
   * Binds all nine fields in the listed column order (index 0 is description, 8 is submitToName),
   * then notifies listeners so queries on this table re-run.
   */
  public fun insert(CWInspectionTemplate: CWInspectionTemplate) {
    driver.execute(-1229346219, """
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
    // Emitting the table name is what reaches the listeners added by the query classes below;
    // without it, open queries would keep stale results after an insert.
    notifyQueries(-1229346219) { emit ->
      emit("CWInspectionTemplate")
    }
  }

  /**
   * Holds the filter value so every execution binds the same argument; its listener methods
   * subscribe only to CWInspectionTemplate, the one table this query reads.
   */
  private inner class FindByDomainItemTypeIdQuery<out T : Any>(
    public val domainItemTypeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWInspectionTemplate", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWInspectionTemplate", listener = listener)
    }

    /**
     * Binds domainItemTypeId as the only parameter; the count 1 passed to executeQuery must match
     * the single placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-901787016, """SELECT * FROM CWInspectionTemplate WHERE domainItemTypeId = ?""",
        mapper, 1) {
      bindString(0, domainItemTypeId)
    }

    override fun toString(): String = "CWInspectionTemplate.sq:findByDomainItemTypeId"
  }

  private inner class FindDomainItemTypeIdByEntityTypeQuery<out T : Any>(
    public val entityType: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Subscribes to both joined tables, so a change to either CWInspectionTemplate or
      // CWInspectionTemplateEntityType re-runs the query.
      driver.addListener("CWInspectionTemplate", "CWInspectionTemplateEntityType",
          listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWInspectionTemplate", "CWInspectionTemplateEntityType",
          listener = listener)
    }

    /**
     * A null entityType switches the comparison to IS, because "= NULL" never matches in SQL. The
     * SQL text therefore varies with the argument, and the statement is passed with a null
     * identifier instead of a fixed one.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT it.domainItemTypeId
    |FROM CWInspectionTemplate it
    |LEFT JOIN CWInspectionTemplateEntityType itet
    |ON itet.inspTemplateId = it.inspTemplateId
    |WHERE itet.entityType ${ if (entityType == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, entityType)
    }

    override fun toString(): String = "CWInspectionTemplate.sq:findDomainItemTypeIdByEntityType"
  }

  private inner class FindInspectionTemplateByIdsQuery<out T : Any>(
    public val inspTemplateId: Collection<Long>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWInspectionTemplate", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWInspectionTemplate", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments builds one placeholder per id inside parentheses (three ids give three
      // comma-separated placeholders), so the SQL text depends on the collection size and is
      // passed with a null identifier.
      val inspTemplateIdIndexes = createArguments(count = inspTemplateId.size)
      return driver.executeQuery(null, """
          |SELECT *
          |FROM CWInspectionTemplate
          |WHERE inspTemplateId IN $inspTemplateIdIndexes
          """.trimMargin(), mapper, inspTemplateId.size) {
        // Binds the ids in the collection's iteration order to indexes 0 to size-1, matching the
        // placeholders one to one; the parameter count passed above is the same size.
        inspTemplateId.forEachIndexed { index, inspTemplateId_ ->
          bindLong(index, inspTemplateId_)
        }
      }
    }

    override fun toString(): String = "CWInspectionTemplate.sq:findInspectionTemplateByIds"
  }
}
