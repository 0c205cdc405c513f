/*
 * Reads and writes the CW_WOTemplateBase table through a SqlDriver. Three finders and a full-table
 * select return lazy Query objects, while insert and deleteByIds write rows directly. Each reader
 * comes as a pair: a generic version hands the selected columns by position to a caller's mapper,
 * and an overload builds CW_WOTemplateBase or FindDomainItemTypeIdByEntityType from them. Every
 * read query listens on the table name, and both writes call notifyQueries with that same name
 * afterwards, so open queries are told to re-run once rows are added or removed.
 */
package tables.pelnetix

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

@StabilityInferred(parameters = 0)
class CW_WOTemplateBaseQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by index 0 to 9 in the exact order of the SELECT list in
   * FindByWorkOrderTypeIdQuery, using getString for text and getLong for the four numeric columns.
   * Reordering the SQL without this mapping would shift values into the wrong parameters.
   */
  public fun <T : Any> findByWorkOrderTypeId(workOrderTypeId: String?, mapper: (
    applyToEntity: String?,
    description: String?,
    instructions: String?,
    priority: String?,
    submitToEmployeeSid: Long?,
    supervisorEmployeeSid: Long?,
    woComments: String?,
    woCustomFieldCatId: Long?,
    woTemplateId: Long?,
    workOrderTypeId: String?,
  ) -> T): Query<T> = FindByWorkOrderTypeIdQuery(workOrderTypeId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getString(9)
    )
  }

  /**
   * The lambda names its last parameter workOrderTypeId_ so it does not shadow this function's
   * argument; the value passed on is the row's column, not the search key.
   */
  public fun findByWorkOrderTypeId(workOrderTypeId: String?): Query<CW_WOTemplateBase> = findByWorkOrderTypeId(workOrderTypeId) { applyToEntity, description, instructions, priority, submitToEmployeeSid, supervisorEmployeeSid, woComments, woCustomFieldCatId, woTemplateId, workOrderTypeId_ ->
    CW_WOTemplateBase(
      applyToEntity,
      description,
      instructions,
      priority,
      submitToEmployeeSid,
      supervisorEmployeeSid,
      woComments,
      woCustomFieldCatId,
      woTemplateId,
      workOrderTypeId_
    )
  }

  /**
   * Same column order and types as the work-order-type finder; only the filter column differs, and
   * FindByTemplateIdQuery chooses it.
   */
  public fun <T : Any> findByTemplateId(woTemplateId: Long?, mapper: (
    applyToEntity: String?,
    description: String?,
    instructions: String?,
    priority: String?,
    submitToEmployeeSid: Long?,
    supervisorEmployeeSid: Long?,
    woComments: String?,
    woCustomFieldCatId: Long?,
    woTemplateId: Long?,
    workOrderTypeId: String?,
  ) -> T): Query<T> = FindByTemplateIdQuery(woTemplateId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getString(9)
    )
  }

  /**
   * The lambda's woTemplateId_ holds the row value and is kept apart from the search argument of
   * the same name.
   */
  public fun findByTemplateId(woTemplateId: Long?): Query<CW_WOTemplateBase> = findByTemplateId(woTemplateId) { applyToEntity, description, instructions, priority, submitToEmployeeSid, supervisorEmployeeSid, woComments, woCustomFieldCatId, woTemplateId_, workOrderTypeId ->
    CW_WOTemplateBase(
      applyToEntity,
      description,
      instructions,
      priority,
      submitToEmployeeSid,
      supervisorEmployeeSid,
      woComments,
      woCustomFieldCatId,
      woTemplateId_,
      workOrderTypeId
    )
  }

  /**
   * The SQL never changes, so this uses the Query factory with a fixed identifier, and the table
   * array ties it to notifyQueries on CW_WOTemplateBase. With no WHERE or ORDER BY, every row
   * comes back in whatever order the database yields.
   */
  public fun <T : Any> selectAll(mapper: (
    applyToEntity: String?,
    description: String?,
    instructions: String?,
    priority: String?,
    submitToEmployeeSid: Long?,
    supervisorEmployeeSid: Long?,
    woComments: String?,
    woCustomFieldCatId: Long?,
    woTemplateId: Long?,
    workOrderTypeId: String?,
  ) -> T): Query<T> = Query(1_221_783_189, arrayOf("CW_WOTemplateBase"), driver, "CW_WOTemplateBase.sq",
      "selectAll", """
  |SELECT CW_WOTemplateBase.applyToEntity, CW_WOTemplateBase.description, CW_WOTemplateBase.instructions, CW_WOTemplateBase.priority, CW_WOTemplateBase.submitToEmployeeSid, CW_WOTemplateBase.supervisorEmployeeSid, CW_WOTemplateBase.woComments, CW_WOTemplateBase.woCustomFieldCatId, CW_WOTemplateBase.woTemplateId, CW_WOTemplateBase.workOrderTypeId
  |FROM CW_WOTemplateBase
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getString(9)
    )
  }

  public fun selectAll(): Query<CW_WOTemplateBase> = selectAll { applyToEntity, description, instructions, priority, submitToEmployeeSid, supervisorEmployeeSid, woComments, woCustomFieldCatId, woTemplateId, workOrderTypeId ->
    CW_WOTemplateBase(
      applyToEntity,
      description,
      instructions,
      priority,
      submitToEmployeeSid,
      supervisorEmployeeSid,
      woComments,
      woCustomFieldCatId,
      woTemplateId,
      workOrderTypeId
    )
  }

  /**
   * Returns one workOrderTypeId per matching template row. The SQL has no DISTINCT, so two
   * templates that share a type give the same value twice.
   */
  public fun <T : Any> findDomainItemTypeIdByEntityType(entityType: String?, mapper: (
    workOrderTypeId: String?,
  ) -> T): Query<T> = FindDomainItemTypeIdByEntityTypeQuery(entityType) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  public fun findDomainItemTypeIdByEntityType(entityType: String?): Query<FindDomainItemTypeIdByEntityType>
      = findDomainItemTypeIdByEntityType(entityType) { workOrderTypeId ->
    FindDomainItemTypeIdByEntityType(
      workOrderTypeId
    )
  }

  /**
   * Bind indexes 0 to 9 follow the column list in the INSERT text, and the count 10 must match the
   * number of placeholders. The parameter is named like its type, so CW_WOTemplateBase inside the
   * body refers to the argument.
   */
  public fun insert(CW_WOTemplateBase: CW_WOTemplateBase): QueryResult<Long> {
    val result = driver.execute(2_106_120_489, """
        |INSERT INTO CW_WOTemplateBase(applyToEntity, description, instructions, priority, submitToEmployeeSid,
        |supervisorEmployeeSid, woComments, woCustomFieldCatId, woTemplateId, workOrderTypeId)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          bindString(0, CW_WOTemplateBase.applyToEntity)
          bindString(1, CW_WOTemplateBase.description)
          bindString(2, CW_WOTemplateBase.instructions)
          bindString(3, CW_WOTemplateBase.priority)
          bindLong(4, CW_WOTemplateBase.submitToEmployeeSid)
          bindLong(5, CW_WOTemplateBase.supervisorEmployeeSid)
          bindString(6, CW_WOTemplateBase.woComments)
          bindLong(7, CW_WOTemplateBase.woCustomFieldCatId)
          bindLong(8, CW_WOTemplateBase.woTemplateId)
          bindString(9, CW_WOTemplateBase.workOrderTypeId)
        }
    // This runs after the write, so the listeners that the query classes register re-run against
    // the new row.
    notifyQueries(2_106_120_489) { emit ->
      emit("CW_WOTemplateBase")
    }
    return result
  }

  /**
   * Example: ids of size 3 makes createArguments produce three placeholders, and the loop binds
   * the ids at indexes 0, 1 and 2 in iteration order.
   */
  public fun deleteByIds(ids: Collection<Long>): QueryResult<Long> {
    val idsIndexes = createArguments(count = ids.size)
    // The identifier is null because the SQL text changes with the number of ids, so no single
    // fixed statement id fits.
    val result = driver.execute(null, """
        |DELETE FROM CW_WOTemplateBase
        |WHERE woTemplateId IN $idsIndexes
        """.trimMargin(), ids.size) {
          ids.forEachIndexed { index, id ->
          bindLong(index, id)
          }
        }
    notifyQueries(271_575_942) { emit ->
      emit("CW_WOTemplateBase")
    }
    return result
  }

  /**
   * Holds the search key so that execute can bind it each time the query runs or re-runs after a
   * change notice.
   */
  private inner class FindByTemplateIdQuery<out T : Any>(
    public val woTemplateId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on the table name is what lets notifyQueries from insert and deleteByIds reach
     * this query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CW_WOTemplateBase", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CW_WOTemplateBase", listener = listener)
    }

    /**
     * SQL NULL never equals anything, so a null key switches the comparison to IS, which matches
     * rows whose woTemplateId is null. For example, null gives WHERE woTemplateId IS ? bound to
     * NULL, and 7 gives WHERE woTemplateId = ? bound to 7. The text varies with the key, hence the
     * null identifier.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CW_WOTemplateBase.applyToEntity, CW_WOTemplateBase.description, CW_WOTemplateBase.instructions, CW_WOTemplateBase.priority, CW_WOTemplateBase.submitToEmployeeSid, CW_WOTemplateBase.supervisorEmployeeSid, CW_WOTemplateBase.woComments, CW_WOTemplateBase.woCustomFieldCatId, CW_WOTemplateBase.woTemplateId, CW_WOTemplateBase.workOrderTypeId
    |FROM CW_WOTemplateBase
    |WHERE woTemplateId ${if (woTemplateId == null) "IS" else "="} ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, woTemplateId)
    }

    override fun toString(): String = "CW_WOTemplateBase.sq:findByTemplateId"
  }

  private inner class FindByWorkOrderTypeIdQuery<out T : Any>(
    public val workOrderTypeId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CW_WOTemplateBase", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CW_WOTemplateBase", listener = listener)
    }

    /**
     * Uses the same IS-versus-= switch as the template finder, applied to workOrderTypeId and
     * bound as a string.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CW_WOTemplateBase.applyToEntity, CW_WOTemplateBase.description, CW_WOTemplateBase.instructions, CW_WOTemplateBase.priority, CW_WOTemplateBase.submitToEmployeeSid, CW_WOTemplateBase.supervisorEmployeeSid, CW_WOTemplateBase.woComments, CW_WOTemplateBase.woCustomFieldCatId, CW_WOTemplateBase.woTemplateId, CW_WOTemplateBase.workOrderTypeId
    |FROM CW_WOTemplateBase
    |WHERE workOrderTypeId ${if (workOrderTypeId == null) "IS" else "="} ?
    """.trimMargin(), mapper, 1) {
      bindString(0, workOrderTypeId)
    }

    override fun toString(): String = "CW_WOTemplateBase.sq:findByWorkOrderTypeId"
  }

  private inner class FindDomainItemTypeIdByEntityTypeQuery<out T : Any>(
    public val entityType: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CW_WOTemplateBase", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CW_WOTemplateBase", listener = listener)
    }

    /**
     * Filters on applyToEntity through the alias wt but returns only workOrderTypeId. A null
     * entityType matches rows whose applyToEntity is null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT wt.workOrderTypeId
    |FROM CW_WOTemplateBase wt
    |WHERE wt.applyToEntity ${if (entityType == null) "IS" else "="} ?
    """.trimMargin(), mapper, 1) {
      bindString(0, entityType)
    }

    override fun toString(): String = "CW_WOTemplateBase.sq:findDomainItemTypeIdByEntityType"
  }
}
