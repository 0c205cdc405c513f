/*
 * Reads and writes the CW_WOTemplateBase table through SQLDelight, a Kotlin SQL library. Each read
 * comes in two forms: one takes a mapper lambda, and the other feeds that lambda a constructor for
 * a row class. Every read returns a Query that registers listeners on the CW_WOTemplateBase table
 * name. insert() emits that same name after writing, so live queries re-run once new rows land.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class CW_WOTemplateBaseQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0..9 rely on SELECT * returning columns in the table's declared order, so
   * adding or reordering table columns shifts every index here.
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
   * The lambda parameter is named workOrderTypeId_ so it does not shadow the outer workOrderTypeId
   * argument.
   */
  public fun findByWorkOrderTypeId(workOrderTypeId: String?): Query<CW_WOTemplateBase> =
      findByWorkOrderTypeId(workOrderTypeId) { applyToEntity, description, instructions, priority, submitToEmployeeSid, supervisorEmployeeSid, woComments, woCustomFieldCatId, woTemplateId, workOrderTypeId_ ->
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
   * The fixed identifier lets the driver cache this prepared statement, which is possible because
   * its SQL text never changes.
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
  |SELECT *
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

  public fun selectAll(): Query<CW_WOTemplateBase> = selectAll { applyToEntity, description,
      instructions, priority, submitToEmployeeSid, supervisorEmployeeSid, woComments,
      woCustomFieldCatId, woTemplateId, workOrderTypeId ->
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
   * Without DISTINCT, the query returns one row per matching template, so the same workOrderTypeId
   * can come back several times.
   */
  public fun <T : Any> findDomainItemTypeIdByEntityType(entityType: String?, mapper: (workOrderTypeId: String?) -> T): Query<T> = FindDomainItemTypeIdByEntityTypeQuery(entityType) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  public fun findDomainItemTypeIdByEntityType(entityType: String?): Query<FindDomainItemTypeIdByEntityType> = findDomainItemTypeIdByEntityType(entityType) { workOrderTypeId ->
    FindDomainItemTypeIdByEntityType(
      workOrderTypeId
    )
  }

  public fun insert(CW_WOTemplateBase: CW_WOTemplateBase) {
    // The same identifier is passed to notifyQueries below, 10 is the number of placeholders, and
    // bind positions are zero-based in column-list order.
    driver.execute(2_106_120_489, """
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
    // Emitting the table name reaches the listeners that the query classes register under that
    // name, which makes their Query objects re-execute.
    notifyQueries(2_106_120_489) { emit ->
      emit("CW_WOTemplateBase")
    }
  }

  private inner class FindByWorkOrderTypeIdQuery<out T : Any>(
    public val workOrderTypeId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The listener is keyed by table name, so any write that notifies CW_WOTemplateBase reaches
     * it.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("CW_WOTemplateBase", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CW_WOTemplateBase", listener = listener)
    }

    /**
     * The identifier is null, so the statement is not cached, because its text changes with the
     * argument. SQL's "= NULL" never matches, so a null argument yields "WHERE workOrderTypeId IS
     * ?" with null bound, and that returns the rows whose column is NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
    |SELECT *
    |FROM CW_WOTemplateBase
    |WHERE workOrderTypeId ${ if (workOrderTypeId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, workOrderTypeId)
    }

    /**
     * The label gives the .sq file and the query name, which is useful in logs.
     */
    override fun toString(): String = "CW_WOTemplateBase.sq:findByWorkOrderTypeId"
  }

  private inner class FindDomainItemTypeIdByEntityTypeQuery<out T : Any>(
    public val entityType: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CW_WOTemplateBase", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CW_WOTemplateBase", listener = listener)
    }

    /**
     * This uses the same switch between IS and =, so a null entityType matches templates whose
     * applyToEntity is NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
    |SELECT wt.workOrderTypeId
    |FROM CW_WOTemplateBase wt
    |WHERE wt.applyToEntity ${ if (entityType == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, entityType)
    }

    override fun toString(): String = "CW_WOTemplateBase.sq:findDomainItemTypeIdByEntityType"
  }
}
