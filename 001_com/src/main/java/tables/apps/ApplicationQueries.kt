/*
 * Wraps SQL for the Application table, and for the tables joined to it, behind typed Kotlin calls
 * on a SqlDelight driver. Reads come in pairs. A generic method reads cursor columns by position
 * and hands them to a caller-supplied mapper, and a shorter overload uses that mapper to build a
 * row class. Both return a Query that runs only when the caller executes or observes it. Reads
 * with parameters are private inner Query subclasses: they hold their arguments, register
 * listeners on the tables their SQL reads, and bind the arguments at execution. Every write runs
 * one statement through the driver and then calls notifyQueries for Application, so queries
 * listening on that table run again.
 */
package tables.apps

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import com.welvavex.data.repository.domainitem.ValuesJson

/**
 * Shares the driver with TransacterImpl, which supplies notifyQueries and transaction support.
 * ApplicationAdapter supplies valuesJsonAdapter, which turns the valuesJson text column into a
 * ValuesJson on reads and back into text on writes. The reads mirror column nullability: any
 * column read with !! must never hold NULL, or mapping that row throws a NullPointerException.
 */
public class ApplicationQueries(
  driver: SqlDriver,
  private val ApplicationAdapter: Application.Adapter,
) : TransacterImpl(driver) {
  /**
   * Reads every row with SELECT *, so indices 0 to 28 depend on the table's column order; adding
   * or reordering table columns shifts every index below. Non-null columns are forced with !!.
   * Index 23 goes through the adapter only when its text is not NULL, so a NULL valuesJson reaches
   * the mapper as null. The Query lists only Application, so any write in this class makes
   * observers read again.
   */
  public fun <T : Any> selectAll(mapper: (
    active: Long,
    configVersion: Long,
    defaultScreen: String?,
    description: String?,
    enabled: Long,
    filter: String?,
    id: String,
    rmEnabled: Long,
    shortCode: String?,
    subTenant: String?,
    toolTipText: String?,
    version: Long?,
    visible: Boolean,
    statusId: Long?,
    statusName: String?,
    documentRootId: String?,
    parentAppId: String?,
    targetDate: String?,
    startDate: String?,
    createdDate: String?,
    supportsDocuments: Boolean,
    supportsQueries: Boolean,
    lastDocumentUpdate: String?,
    valuesJson: ValuesJson?,
    formDefinitionId: String?,
    supportsGeometry: Boolean,
    applicationPicturePath: String?,
    sync_status: String,
    lastDetailsSync: String?,
  ) -> T): Query<T> = Query(-236545242, arrayOf("Application"), driver, "Application.sq",
      "selectAll", "SELECT *\nFROM Application") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getBoolean(12)!!,
      cursor.getLong(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getBoolean(20)!!,
      cursor.getBoolean(21)!!,
      cursor.getString(22),
      cursor.getString(23)?.let { ApplicationAdapter.valuesJsonAdapter.decode(it) },
      cursor.getString(24),
      cursor.getBoolean(25)!!,
      cursor.getString(26),
      cursor.getString(27)!!,
      cursor.getString(28)
    )
  }

  /**
   * Passes the 29 mapped columns, in order, straight into the Application constructor.
   */
  public fun selectAll(): Query<Application> = selectAll { active, configVersion, defaultScreen,
      description, enabled, filter, id, rmEnabled, shortCode, subTenant, toolTipText, version,
      visible, statusId, statusName, documentRootId, parentAppId, targetDate, startDate,
      createdDate, supportsDocuments, supportsQueries, lastDocumentUpdate, valuesJson,
      formDefinitionId, supportsGeometry, applicationPicturePath, sync_status, lastDetailsSync ->
    Application(
      active,
      configVersion,
      defaultScreen,
      description,
      enabled,
      filter,
      id,
      rmEnabled,
      shortCode,
      subTenant,
      toolTipText,
      version,
      visible,
      statusId,
      statusName,
      documentRootId,
      parentAppId,
      targetDate,
      startDate,
      createdDate,
      supportsDocuments,
      supportsQueries,
      lastDocumentUpdate,
      valuesJson,
      formDefinitionId,
      supportsGeometry,
      applicationPicturePath,
      sync_status,
      lastDetailsSync
    )
  }

  /**
   * Reads the same 29 leading columns as selectAll, plus index 29 with the icon bytes from the
   * ModuleIcon join. Index 29 is null when no icon row matches, because that join is a LEFT JOIN.
   * GetApplicationsByUserIdQuery keeps userId and binds it only when the query executes.
   */
  public fun <T : Any> getApplicationsByUserId(userId: String, mapper: (
    active: Long,
    configVersion: Long,
    defaultScreen: String?,
    description: String?,
    enabled: Long,
    filter: String?,
    id: String,
    rmEnabled: Long,
    shortCode: String?,
    subTenant: String?,
    toolTipText: String?,
    version: Long?,
    visible: Boolean,
    statusId: Long?,
    statusName: String?,
    documentRootId: String?,
    parentAppId: String?,
    targetDate: String?,
    startDate: String?,
    createdDate: String?,
    supportsDocuments: Boolean,
    supportsQueries: Boolean,
    lastDocumentUpdate: String?,
    valuesJson: ValuesJson?,
    formDefinitionId: String?,
    supportsGeometry: Boolean,
    applicationPicturePath: String?,
    sync_status: String,
    lastDetailsSync: String?,
    normal: ByteArray?,
  ) -> T): Query<T> = GetApplicationsByUserIdQuery(userId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getBoolean(12)!!,
      cursor.getLong(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getBoolean(20)!!,
      cursor.getBoolean(21)!!,
      cursor.getString(22),
      cursor.getString(23)?.let { ApplicationAdapter.valuesJsonAdapter.decode(it) },
      cursor.getString(24),
      cursor.getBoolean(25)!!,
      cursor.getString(26),
      cursor.getString(27)!!,
      cursor.getString(28),
      cursor.getBytes(29)
    )
  }

  /**
   * Builds GetApplicationsByUserId, which carries the same fields as Application plus the trailing
   * normal byte array.
   */
  public fun getApplicationsByUserId(userId: String): Query<GetApplicationsByUserId> =
      getApplicationsByUserId(userId) { active, configVersion, defaultScreen, description,
      enabled, filter, id, rmEnabled, shortCode, subTenant, toolTipText, version, visible,
      statusId, statusName, documentRootId, parentAppId, targetDate, startDate, createdDate,
      supportsDocuments, supportsQueries, lastDocumentUpdate, valuesJson, formDefinitionId,
      supportsGeometry, applicationPicturePath, sync_status, lastDetailsSync, normal ->
    GetApplicationsByUserId(
      active,
      configVersion,
      defaultScreen,
      description,
      enabled,
      filter,
      id,
      rmEnabled,
      shortCode,
      subTenant,
      toolTipText,
      version,
      visible,
      statusId,
      statusName,
      documentRootId,
      parentAppId,
      targetDate,
      startDate,
      createdDate,
      supportsDocuments,
      supportsQueries,
      lastDocumentUpdate,
      valuesJson,
      formDefinitionId,
      supportsGeometry,
      applicationPicturePath,
      sync_status,
      lastDetailsSync,
      normal
    )
  }

  /**
   * Yields one row per pair of application and linked domain item type. The LEFT OUTER JOIN keeps
   * an application with no type as a single row whose domainitemtype_id is null. An application
   * qualifies when any user account is linked to it directly, or linked to its parent through
   * parentAppId; the EXISTS is not limited to one user. For example, a child C with parent P is
   * returned when only P appears in UserAccount_Application. The Query lists all three tables the
   * SQL reads, so a change notified for any of them refreshes observers.
   */
  public fun <T : Any> getApplicationsDomainItemTypes(mapper: (
    id: String,
    shortCode: String?,
    parentAppId: String?,
    domainitemtype_id: String?,
  ) -> T): Query<T> = Query(269603432, arrayOf("Application", "Application_DomainItemType",
      "UserAccount_Application"), driver, "Application.sq", "getApplicationsDomainItemTypes",
      """
      |SELECT a.id, a.shortCode, a.parentAppId, dia.domainitemtype_id
      |FROM Application a
      |LEFT OUTER JOIN Application_DomainItemType dia
      |  ON a.id = dia.application_id
      |WHERE EXISTS (
      |  SELECT 1
      |  FROM UserAccount_Application ua
      |  WHERE ua.application_id = a.id
      |  UNION ALL
      |  SELECT 1
      |  FROM UserAccount_Application ua
      |  INNER JOIN Application child
      |    ON ua.application_id = child.parentAppId
      |  WHERE child.id = a.id
      |)
      |ORDER BY a.id ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)
    )
  }

  /**
   * Wraps each row in GetApplicationsDomainItemTypes. Rows for the same id arrive next to each
   * other because of ORDER BY a.id, so callers can group them in one pass.
   */
  public fun getApplicationsDomainItemTypes(): Query<GetApplicationsDomainItemTypes> =
      getApplicationsDomainItemTypes { id, shortCode, parentAppId, domainitemtype_id ->
    GetApplicationsDomainItemTypes(
      id,
      shortCode,
      parentAppId,
      domainitemtype_id
    )
  }

  /**
   * Filters SELECT * on id and reads columns at the same positions as selectAll. An unknown id
   * yields no rows, so a caller asking for a single result must handle the empty case.
   */
  public fun <T : Any> getApplicationsById(applicationId: String, mapper: (
    active: Long,
    configVersion: Long,
    defaultScreen: String?,
    description: String?,
    enabled: Long,
    filter: String?,
    id: String,
    rmEnabled: Long,
    shortCode: String?,
    subTenant: String?,
    toolTipText: String?,
    version: Long?,
    visible: Boolean,
    statusId: Long?,
    statusName: String?,
    documentRootId: String?,
    parentAppId: String?,
    targetDate: String?,
    startDate: String?,
    createdDate: String?,
    supportsDocuments: Boolean,
    supportsQueries: Boolean,
    lastDocumentUpdate: String?,
    valuesJson: ValuesJson?,
    formDefinitionId: String?,
    supportsGeometry: Boolean,
    applicationPicturePath: String?,
    sync_status: String,
    lastDetailsSync: String?,
  ) -> T): Query<T> = GetApplicationsByIdQuery(applicationId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getBoolean(12)!!,
      cursor.getLong(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getBoolean(20)!!,
      cursor.getBoolean(21)!!,
      cursor.getString(22),
      cursor.getString(23)?.let { ApplicationAdapter.valuesJsonAdapter.decode(it) },
      cursor.getString(24),
      cursor.getBoolean(25)!!,
      cursor.getString(26),
      cursor.getString(27)!!,
      cursor.getString(28)
    )
  }

  /**
   * Maps the matching row into Application exactly as selectAll does.
   */
  public fun getApplicationsById(applicationId: String): Query<Application> =
      getApplicationsById(applicationId) { active, configVersion, defaultScreen, description,
      enabled, filter, id, rmEnabled, shortCode, subTenant, toolTipText, version, visible,
      statusId, statusName, documentRootId, parentAppId, targetDate, startDate, createdDate,
      supportsDocuments, supportsQueries, lastDocumentUpdate, valuesJson, formDefinitionId,
      supportsGeometry, applicationPicturePath, sync_status, lastDetailsSync ->
    Application(
      active,
      configVersion,
      defaultScreen,
      description,
      enabled,
      filter,
      id,
      rmEnabled,
      shortCode,
      subTenant,
      toolTipText,
      version,
      visible,
      statusId,
      statusName,
      documentRootId,
      parentAppId,
      targetDate,
      startDate,
      createdDate,
      supportsDocuments,
      supportsQueries,
      lastDocumentUpdate,
      valuesJson,
      formDefinitionId,
      supportsGeometry,
      applicationPicturePath,
      sync_status,
      lastDetailsSync
    )
  }

  /**
   * The shortCode argument filters rows only. FindModuleApplicationQuery builds SQL that uses IS
   * or = depending on whether shortCode is null.
   */
  public fun <T : Any> findModuleApplication(shortCode: String?, mapper: (
    active: Long,
    configVersion: Long,
    defaultScreen: String?,
    description: String?,
    enabled: Long,
    filter: String?,
    id: String,
    rmEnabled: Long,
    shortCode: String?,
    subTenant: String?,
    toolTipText: String?,
    version: Long?,
    visible: Boolean,
    statusId: Long?,
    statusName: String?,
    documentRootId: String?,
    parentAppId: String?,
    targetDate: String?,
    startDate: String?,
    createdDate: String?,
    supportsDocuments: Boolean,
    supportsQueries: Boolean,
    lastDocumentUpdate: String?,
    valuesJson: ValuesJson?,
    formDefinitionId: String?,
    supportsGeometry: Boolean,
    applicationPicturePath: String?,
    sync_status: String,
    lastDetailsSync: String?,
  ) -> T): Query<T> = FindModuleApplicationQuery(shortCode) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getBoolean(12)!!,
      cursor.getLong(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getBoolean(20)!!,
      cursor.getBoolean(21)!!,
      cursor.getString(22),
      cursor.getString(23)?.let { ApplicationAdapter.valuesJsonAdapter.decode(it) },
      cursor.getString(24),
      cursor.getBoolean(25)!!,
      cursor.getString(26),
      cursor.getString(27)!!,
      cursor.getString(28)
    )
  }

  /**
   * The row's own shortCode is named shortCode_ in the lambda so that it does not shadow the
   * method's shortCode parameter.
   */
  public fun findModuleApplication(shortCode: String?): Query<Application> =
      findModuleApplication(shortCode) { active, configVersion, defaultScreen, description,
      enabled, filter, id, rmEnabled, shortCode_, subTenant, toolTipText, version, visible,
      statusId, statusName, documentRootId, parentAppId, targetDate, startDate, createdDate,
      supportsDocuments, supportsQueries, lastDocumentUpdate, valuesJson, formDefinitionId,
      supportsGeometry, applicationPicturePath, sync_status, lastDetailsSync ->
    Application(
      active,
      configVersion,
      defaultScreen,
      description,
      enabled,
      filter,
      id,
      rmEnabled,
      shortCode_,
      subTenant,
      toolTipText,
      version,
      visible,
      statusId,
      statusName,
      documentRootId,
      parentAppId,
      targetDate,
      startDate,
      createdDate,
      supportsDocuments,
      supportsQueries,
      lastDocumentUpdate,
      valuesJson,
      formDefinitionId,
      supportsGeometry,
      applicationPicturePath,
      sync_status,
      lastDetailsSync
    )
  }

  /**
   * Returns applications linked to userId whose parentAppId equals the shortCode argument,
   * ignoring case, with the icon bytes at index 29 as in getApplicationsByUserId. A null shortCode
   * instead selects linked rows whose parentAppId is NULL.
   */
  public fun <T : Any> getChildApplications(userId: String, shortCode: String?, mapper: (
    active: Long,
    configVersion: Long,
    defaultScreen: String?,
    description: String?,
    enabled: Long,
    filter: String?,
    id: String,
    rmEnabled: Long,
    shortCode: String?,
    subTenant: String?,
    toolTipText: String?,
    version: Long?,
    visible: Boolean,
    statusId: Long?,
    statusName: String?,
    documentRootId: String?,
    parentAppId: String?,
    targetDate: String?,
    startDate: String?,
    createdDate: String?,
    supportsDocuments: Boolean,
    supportsQueries: Boolean,
    lastDocumentUpdate: String?,
    valuesJson: ValuesJson?,
    formDefinitionId: String?,
    supportsGeometry: Boolean,
    applicationPicturePath: String?,
    sync_status: String,
    lastDetailsSync: String?,
    normal: ByteArray?,
  ) -> T): Query<T> = GetChildApplicationsQuery(userId, shortCode) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getBoolean(12)!!,
      cursor.getLong(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getBoolean(20)!!,
      cursor.getBoolean(21)!!,
      cursor.getString(22),
      cursor.getString(23)?.let { ApplicationAdapter.valuesJsonAdapter.decode(it) },
      cursor.getString(24),
      cursor.getBoolean(25)!!,
      cursor.getString(26),
      cursor.getString(27)!!,
      cursor.getString(28),
      cursor.getBytes(29)
    )
  }

  /**
   * Uses shortCode_ for the row column, for the same shadowing reason as findModuleApplication.
   */
  public fun getChildApplications(userId: String, shortCode: String?):
      Query<GetChildApplications> = getChildApplications(userId, shortCode) { active,
      configVersion, defaultScreen, description, enabled, filter, id, rmEnabled, shortCode_,
      subTenant, toolTipText, version, visible, statusId, statusName, documentRootId, parentAppId,
      targetDate, startDate, createdDate, supportsDocuments, supportsQueries, lastDocumentUpdate,
      valuesJson, formDefinitionId, supportsGeometry, applicationPicturePath, sync_status,
      lastDetailsSync, normal ->
    GetChildApplications(
      active,
      configVersion,
      defaultScreen,
      description,
      enabled,
      filter,
      id,
      rmEnabled,
      shortCode_,
      subTenant,
      toolTipText,
      version,
      visible,
      statusId,
      statusName,
      documentRootId,
      parentAppId,
      targetDate,
      startDate,
      createdDate,
      supportsDocuments,
      supportsQueries,
      lastDocumentUpdate,
      valuesJson,
      formDefinitionId,
      supportsGeometry,
      applicationPicturePath,
      sync_status,
      lastDetailsSync,
      normal
    )
  }

  /**
   * EXISTS yields only 0 or 1, so column 0 is never NULL and the !! cannot fail. The result is
   * true when at least one Application row has a parentAppId equal to id, ignoring case. When id
   * is null, it is true when any row has a NULL parentAppId.
   */
  public fun hasChildApplications(id: String?): Query<Boolean> = HasChildApplicationsQuery(id) {
      cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Binds 28 values for the 28 listed columns. lastDocumentUpdate is not in the list, and in this
   * class only updateLastDocumentUpdate writes it. Because that column is skipped, every bind
   * index from 22 on is one lower than the cursor index the reads use: valuesJson is bound at 22
   * but read at 23, and lastDetailsSync is bound at 27 but read at 28.
   */
  public fun insertInto(Application: Application) {
    driver.execute(-415572808,
        """
        |INSERT INTO Application (active, configVersion, defaultScreen, description, enabled, filter, id, rmEnabled, shortCode, subTenant, toolTipText, version,
        |visible, statusId, statusName, documentRootId, parentAppId, targetDate, startDate, createdDate, supportsDocuments, supportsQueries, valuesJson,
        |formDefinitionId, supportsGeometry, applicationPicturePath, sync_status, lastDetailsSync) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 28) {
          bindLong(0, Application.active)
          bindLong(1, Application.configVersion)
          bindString(2, Application.defaultScreen)
          bindString(3, Application.description)
          bindLong(4, Application.enabled)
          bindString(5, Application.filter)
          bindString(6, Application.id)
          bindLong(7, Application.rmEnabled)
          bindString(8, Application.shortCode)
          bindString(9, Application.subTenant)
          bindString(10, Application.toolTipText)
          bindLong(11, Application.version)
          bindBoolean(12, Application.visible)
          bindLong(13, Application.statusId)
          bindString(14, Application.statusName)
          bindString(15, Application.documentRootId)
          bindString(16, Application.parentAppId)
          bindString(17, Application.targetDate)
          bindString(18, Application.startDate)
          bindString(19, Application.createdDate)
          bindBoolean(20, Application.supportsDocuments)
          bindBoolean(21, Application.supportsQueries)
          // Encodes through the adapter only when valuesJson is non-null; otherwise NULL is bound.
          bindString(22, Application.valuesJson?.let { ApplicationAdapter.valuesJsonAdapter.encode(it) })
          bindString(23, Application.formDefinitionId)
          bindBoolean(24, Application.supportsGeometry)
          bindString(25, Application.applicationPicturePath)
          bindString(26, Application.sync_status)
          bindString(27, Application.lastDetailsSync)
        }
    // Tells listeners on Application that rows changed. When this is called inside a transaction
    // of this Transacter, SqlDelight holds the notification until the transaction completes.
    notifyQueries(-415572808) { emit ->
      emit("Application")
    }
  }

  /**
   * Changes one column on the row with the given id. An id that matches nothing changes zero rows
   * without error, and listeners are still notified. The affected-row count that driver.execute
   * returns is ignored, so callers cannot tell whether a row was found. The other single-column
   * updates below follow this same pattern.
   */
  public fun updateLastDocumentUpdate(lastUpdate: String?, applicationId: String) {
    driver.execute(717169762,
        """
        |UPDATE Application
        |SET lastDocumentUpdate = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          bindString(0, lastUpdate)
          bindString(1, applicationId)
        }
    notifyQueries(717169762) { emit ->
      emit("Application")
    }
  }

  /**
   * Removes every Application row, since the statement has no WHERE clause. The parameter count is
   * 0 because there is nothing to bind.
   */
  public fun delete() {
    driver.execute(-1692950230, """DELETE FROM Application""", 0)
    notifyQueries(-1692950230) { emit ->
      emit("Application")
    }
  }

  /**
   * Applies the single-column update to applicationPicturePath; a null imagePath clears it.
   */
  public fun updateApplicationImage(imagePath: String?, applicationId: String) {
    driver.execute(1877380691,
        """
        |UPDATE Application
        |SET applicationPicturePath = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          bindString(0, imagePath)
          bindString(1, applicationId)
        }
    notifyQueries(1877380691) { emit ->
      emit("Application")
    }
  }

  /**
   * Binds the flag with bindBoolean, the same binding that insertInto uses for this column and
   * that selectAll reads back with getBoolean.
   */
  public fun updateSupportsGeometry(supportsGeometry: Boolean, applicationId: String) {
    driver.execute(1661152126,
        """
        |UPDATE Application
        |SET supportsGeometry = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          bindBoolean(0, supportsGeometry)
          bindString(1, applicationId)
        }
    notifyQueries(1661152126) { emit ->
      emit("Application")
    }
  }

  /**
   * Sets valuesJson on one row; a null argument stores NULL, which the reads turn back into a null
   * ValuesJson.
   */
  public fun updateValuesJson(valuesJson: ValuesJson?, applicationId: String) {
    driver.execute(739120018,
        """
        |UPDATE Application
        |SET valuesJson = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          // Encodes through the same adapter the reads use to decode, so stored text stays in the
          // format decode expects.
          bindString(0, valuesJson?.let { ApplicationAdapter.valuesJsonAdapter.encode(it) })
          bindString(1, applicationId)
        }
    notifyQueries(739120018) { emit ->
      emit("Application")
    }
  }

  /**
   * syncStatus is non-null, matching the reads, which force sync_status with !!.
   */
  public fun updateSyncStatus(syncStatus: String, applicationId: String) {
    driver.execute(781167829,
        """
        |UPDATE Application
        |SET sync_status = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          bindString(0, syncStatus)
          bindString(1, applicationId)
        }
    notifyQueries(781167829) { emit ->
      emit("Application")
    }
  }

  /**
   * Deletes only the row with this id; rows whose parentAppId points at it are left untouched by
   * this statement.
   */
  public fun deleteApplication(applicationId: String) {
    driver.execute(482119110,
        """
        |DELETE FROM Application
        |WHERE id = ?
        """.trimMargin(), 1) {
          bindString(0, applicationId)
        }
    notifyQueries(482119110) { emit ->
      emit("Application")
    }
  }

  /**
   * Applies the single-column update to lastDetailsSync; a null value clears it.
   */
  public fun updateLastDetailsSync(lastDetailsSync: String?, applicationId: String) {
    driver.execute(-892496353,
        """
        |UPDATE Application
        |SET lastDetailsSync = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          bindString(0, lastDetailsSync)
          bindString(1, applicationId)
        }
    notifyQueries(-892496353) { emit ->
      emit("Application")
    }
  }

  /**
   * Holds userId until execution. It listens on all three tables its SQL reads, so a change
   * notified for ModuleIcon or UserAccount_Application also refreshes it.
   */
  private inner class GetApplicationsByUserIdQuery<out T : Any>(
    public val userId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Application", "ModuleIcon", "UserAccount_Application", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Application", "ModuleIcon", "UserAccount_Application", listener =
          listener)
    }

    /**
     * Selects only top-level applications, those whose parentAppId is NULL, that a
     * UserAccount_Application row links to the given user. The join adds the icon blob from the
     * ModuleIcon row whose _id equals the application id, and results come back ordered by id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1616531817,
        """
        |SELECT a.*, mi.normal
        |FROM Application a
        |LEFT JOIN ModuleIcon mi ON a.id = mi._id
        |WHERE parentAppId IS NULL AND
        |EXISTS (SELECT * FROM UserAccount_Application ua WHERE a.id = ua.application_id AND ua.useraccount_id = ?)
        |ORDER BY a.id ASC
        """.trimMargin(), mapper, 1) {
      // The single placeholder, index 0, receives userId.
      bindString(0, userId)
    }

    override fun toString(): String = "Application.sq:getApplicationsByUserId"
  }

  /**
   * Listens only on Application, the one table its SQL reads.
   */
  private inner class GetApplicationsByIdQuery<out T : Any>(
    public val applicationId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Application", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Application", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-685679124,
        """
        |SELECT *
        |FROM Application
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      // Binds the id at the single placeholder; the comparison is plain =, with no NOCASE
      // collation.
      bindString(0, applicationId)
    }

    override fun toString(): String = "Application.sq:getApplicationsById"
  }

  /**
   * Keeps the nullable shortCode, which decides both the SQL text and the bound value when the
   * query executes.
   */
  private inner class FindModuleApplicationQuery<out T : Any>(
    public val shortCode: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Application", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Application", listener = listener)
    }

    /**
     * Passes null as the statement identifier because the SQL text changes with shortCode: IS when
     * it is null, = otherwise. Without an identifier, no single prepared statement is cached for
     * the two texts. With =, COLLATE NOCASE lets "abc" match "ABC". With IS and a bound NULL, it
     * matches rows whose shortCode is NULL, which plain = never would.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
        |SELECT *
        |FROM Application
        |WHERE shortCode ${ if (shortCode == null) "IS" else "=" } ? COLLATE NOCASE
        """.trimMargin(), mapper, 1) {
      // bindString takes the nullable value directly, which pairs with the IS form of the SQL.
      bindString(0, shortCode)
    }

    override fun toString(): String = "Application.sq:findModuleApplication"
  }

  /**
   * Holds userId and the nullable shortCode. It listens on the same three tables as
   * GetApplicationsByUserIdQuery because its SQL reads them.
   */
  private inner class GetChildApplicationsQuery<out T : Any>(
    public val userId: String,
    public val shortCode: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Application", "ModuleIcon", "UserAccount_Application", listener =
          listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Application", "ModuleIcon", "UserAccount_Application", listener =
          listener)
    }

    /**
     * Uses the same user EXISTS as getApplicationsByUserId. However, it compares parentAppId with
     * the shortCode argument instead of requiring NULL, and it has no ORDER BY, so row order is
     * not fixed. The identifier is null for the same IS-or-= reason as FindModuleApplicationQuery.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
        |SELECT a.*, mi.normal
        |FROM Application a
        |LEFT JOIN ModuleIcon mi ON a.id = mi._id
        |WHERE
        |EXISTS (SELECT * FROM UserAccount_Application ua WHERE a.id = ua.application_id AND ua.useraccount_id = ?)
        |AND parentAppId ${ if (shortCode == null) "IS" else "=" } ? COLLATE NOCASE
        """.trimMargin(), mapper, 2) {
      // Binds userId first and shortCode second, in the order their placeholders appear in the
      // SQL; the count of 2 matches.
      bindString(0, userId)
      bindString(1, shortCode)
    }

    override fun toString(): String = "Application.sq:getChildApplications"
  }

  /**
   * Holds the parent id to check; the SQL switches between IS and = on whether id is null, just as
   * FindModuleApplicationQuery does.
   */
  private inner class HasChildApplicationsQuery<out T : Any>(
    public val id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Application", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Application", listener = listener)
    }

    /**
     * The outer SELECT EXISTS always returns exactly one row, so callers can safely expect one
     * result even when no child exists.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT EXISTS (SELECT id FROM Application WHERE parentAppId ${ if (id == null) "IS" else
            "=" } ? COLLATE NOCASE)""", mapper, 1) {
      // A null id is bound as NULL, which together with IS matches applications that have no
      // parent.
      bindString(0, id)
    }

    override fun toString(): String = "Application.sq:hasChildApplications"
  }
}
