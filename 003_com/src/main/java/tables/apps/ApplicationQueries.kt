/*
 * Reads and writes rows of the Application table through an SqlDriver. Each result row becomes an
 * Application, a row type with extra columns, or whatever value a caller's mapper builds. Every
 * read returns a Query whose SQL runs only when that Query is executed. Queries without parameters
 * are built inline, while those with parameters use private inner Query classes that bind
 * arguments and register listeners on each table their SQL reads. Every write runs one statement
 * and then calls notifyQueries for the Application table, so live queries listening on that table
 * run again. The valuesJson column is stored as text and goes through the adapter's encode on
 * writes and decode on reads.
 */
package tables.apps

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import com.welvavex.data.repository.domainitem.ValuesJson

/**
 * ApplicationAdapter supplies the only column conversion in this class, for valuesJson. Every
 * other column is read and bound as a plain Long, String, Boolean or byte array. Extending
 * TransacterImpl provides transaction support and the notifyQueries call that each write method
 * uses.
 */
public class ApplicationQueries(
    driver: SqlDriver,
    private val ApplicationAdapter: Application.Adapter,
) : TransacterImpl(driver) {
    /**
     * Columns are read by position, so the cursor index used for each mapper argument must match
     * the SELECT list: index 0 is active and index 29 is lastOpened. Columns read with !! are
     * expected to be non-null: active, configVersion, enabled, id, rmEnabled, visible, the three
     * supports flags and sync_status. A NULL stored in any of them makes the mapping throw a
     * NullPointerException. A null valuesJson stays null and never reaches the adapter. The query
     * listens only on Application, and its SQL sets no row order.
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
        lastCustomFieldsSync: String?,
        valuesJson: ValuesJson?,
        formDefinitionId: String?,
        supportsGeometry: Boolean,
        applicationPicturePath: String?,
        sync_status: String,
        lastDetailsSync: String?,
        lastOpened: String?,
    ) -> T): Query<T> = Query(-236545242, arrayOf("Application"), driver, "Application.sq",
        "selectAll", """
      |SELECT Application.active, Application.configVersion, Application.defaultScreen, Application.description, Application.enabled, Application.filter, Application.id, Application.rmEnabled, Application.shortCode, Application.subTenant, Application.toolTipText, Application.version, Application.visible, Application.statusId, Application.statusName, Application.documentRootId, Application.parentAppId, Application.targetDate, Application.startDate, Application.createdDate, Application.supportsDocuments, Application.supportsQueries, Application.lastCustomFieldsSync, Application.valuesJson, Application.formDefinitionId, Application.supportsGeometry, Application.applicationPicturePath, Application.sync_status, Application.lastDetailsSync, Application.lastOpened
      |FROM Application
      """.trimMargin()) { cursor ->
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
                cursor.getString(29)
            )
        }

    /**
     * Builds each row into an Application by passing the thirty mapped values straight through in
     * the same order. This overload adds no filtering or conversion of its own.
     */
    public fun selectAll(): Query<Application> = selectAll { active, configVersion, defaultScreen,
        description, enabled, filter, id, rmEnabled, shortCode, subTenant, toolTipText, version,
        visible, statusId, statusName, documentRootId, parentAppId, targetDate, startDate,
        createdDate, supportsDocuments, supportsQueries, lastCustomFieldsSync, valuesJson,
        formDefinitionId, supportsGeometry, applicationPicturePath, sync_status, lastDetailsSync,
        lastOpened ->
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
            lastCustomFieldsSync,
            valuesJson,
            formDefinitionId,
            supportsGeometry,
            applicationPicturePath,
            sync_status,
            lastDetailsSync,
            lastOpened
        )
    }

    /**
     * Uses the same thirty-column mapping as selectAll, plus a thirty-first value, normal, read as
     * raw bytes from the ModuleIcon join. That value is null when the application has no matching
     * icon row. Execution and listener registration are handed to GetApplicationsByUserIdQuery,
     * which binds userId.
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
        lastCustomFieldsSync: String?,
        valuesJson: ValuesJson?,
        formDefinitionId: String?,
        supportsGeometry: Boolean,
        applicationPicturePath: String?,
        sync_status: String,
        lastDetailsSync: String?,
        lastOpened: String?,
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
            cursor.getString(29),
            cursor.getBytes(30)
        )
    }

    /**
     * Wraps each row in GetApplicationsByUserId, which carries the icon bytes in addition to the
     * thirty Application columns.
     */
    public fun getApplicationsByUserId(userId: String): Query<GetApplicationsByUserId> =
        getApplicationsByUserId(userId) { active, configVersion, defaultScreen, description, enabled,
            filter, id, rmEnabled, shortCode, subTenant, toolTipText, version, visible, statusId,
            statusName, documentRootId, parentAppId, targetDate, startDate, createdDate,
            supportsDocuments, supportsQueries, lastCustomFieldsSync, valuesJson, formDefinitionId,
            supportsGeometry, applicationPicturePath, sync_status, lastDetailsSync, lastOpened,
            normal ->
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
            lastCustomFieldsSync,
            valuesJson,
            formDefinitionId,
            supportsGeometry,
            applicationPicturePath,
            sync_status,
            lastDetailsSync,
            lastOpened,
            normal
        )
    }

    /**
     * Because the join is a left outer join, this returns one row per pair of application and
     * linked domain item type, and one row with a null domainitemtype_id for an application with
     * no link. An application qualifies if any user account links to it directly or links to its
     * parent. For example, with B.parentAppId = A and only A in UserAccount_Application, both A
     * and B appear. The filter is not narrowed to one user. Rows are sorted by application id, so
     * all rows of one application sit together, and the query listens on all three tables it
     * reads.
     */
    public fun <T : Any> getApplicationsDomainItemTypes(mapper: (
        id: String,
        shortCode: String?,
        parentAppId: String?,
        domainitemtype_id: String?,
    ) -> T): Query<T> = Query(269603432,
        arrayOf("Application", "Application_DomainItemType", "UserAccount_Application"), driver,
        "Application.sq", "getApplicationsDomainItemTypes", """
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
     * Maps the four columns into GetApplicationsDomainItemTypes. The id is read with !!, while the
     * other three may be null.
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
     * Reads the same thirty columns in the same positions as selectAll, but only rows whose id
     * equals applicationId. An id that matches nothing yields no rows. GetApplicationsByIdQuery
     * binds the argument and listens only on Application.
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
        lastCustomFieldsSync: String?,
        valuesJson: ValuesJson?,
        formDefinitionId: String?,
        supportsGeometry: Boolean,
        applicationPicturePath: String?,
        sync_status: String,
        lastDetailsSync: String?,
        lastOpened: String?,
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
            cursor.getString(28),
            cursor.getString(29)
        )
    }

    /**
     * Builds an Application from each matching row with no further conversion.
     */
    public fun getApplicationsById(applicationId: String): Query<Application> =
        getApplicationsById(applicationId) { active, configVersion, defaultScreen, description,
            enabled, filter, id, rmEnabled, shortCode, subTenant, toolTipText, version, visible,
            statusId, statusName, documentRootId, parentAppId, targetDate, startDate, createdDate,
            supportsDocuments, supportsQueries, lastCustomFieldsSync, valuesJson, formDefinitionId,
            supportsGeometry, applicationPicturePath, sync_status, lastDetailsSync, lastOpened ->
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
            lastCustomFieldsSync,
            valuesJson,
            formDefinitionId,
            supportsGeometry,
            applicationPicturePath,
            sync_status,
            lastDetailsSync,
            lastOpened
        )
    }

    /**
     * Matches shortCode without regard to ASCII letter case, because FindModuleApplicationQuery
     * compares with COLLATE NOCASE, so 'abc' finds a row stored as 'ABC'. Passing null switches
     * the comparison to IS, which finds rows whose shortCode is NULL. Several rows can match, and
     * each is mapped the same way as in selectAll.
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
        lastCustomFieldsSync: String?,
        valuesJson: ValuesJson?,
        formDefinitionId: String?,
        supportsGeometry: Boolean,
        applicationPicturePath: String?,
        sync_status: String,
        lastDetailsSync: String?,
        lastOpened: String?,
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
            cursor.getString(28),
            cursor.getString(29)
        )
    }

    /**
     * The lambda names its argument shortCode_ so it does not hide this method's shortCode
     * parameter. The value passed on is the row's stored code, not the search argument, so its
     * letter case may differ from the one asked for.
     */
    public fun findModuleApplication(shortCode: String?): Query<Application> =
        findModuleApplication(shortCode) { active, configVersion, defaultScreen, description,
            enabled, filter, id, rmEnabled, shortCode_, subTenant, toolTipText, version, visible,
            statusId, statusName, documentRootId, parentAppId, targetDate, startDate, createdDate,
            supportsDocuments, supportsQueries, lastCustomFieldsSync, valuesJson, formDefinitionId,
            supportsGeometry, applicationPicturePath, sync_status, lastDetailsSync, lastOpened ->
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
            lastCustomFieldsSync,
            valuesJson,
            formDefinitionId,
            supportsGeometry,
            applicationPicturePath,
            sync_status,
            lastDetailsSync,
            lastOpened
        )
    }

    /**
     * The shortCode argument is compared, ignoring case, against each application's parentAppId.
     * So this returns the applications linked to userId whose parent matches, and a null value
     * returns that user's applications with no parent. Each row also carries the ModuleIcon bytes
     * at position 30, null when no icon row matches. The SQL sets no ORDER BY, so row order is not
     * fixed.
     */
    public fun <T : Any> getChildApplications(
        userId: String,
        shortCode: String?,
        mapper: (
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
            lastCustomFieldsSync: String?,
            valuesJson: ValuesJson?,
            formDefinitionId: String?,
            supportsGeometry: Boolean,
            applicationPicturePath: String?,
            sync_status: String,
            lastDetailsSync: String?,
            lastOpened: String?,
            normal: ByteArray?,
        ) -> T,
    ): Query<T> = GetChildApplicationsQuery(userId, shortCode) { cursor ->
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
            cursor.getString(29),
            cursor.getBytes(30)
        )
    }

    /**
     * Wraps each row in GetChildApplications. shortCode_ is the row's own short code, renamed so
     * it does not hide the filter argument called shortCode.
     */
    public fun getChildApplications(userId: String, shortCode: String?): Query<GetChildApplications>
            = getChildApplications(userId, shortCode) { active, configVersion, defaultScreen,
        description, enabled, filter, id, rmEnabled, shortCode_, subTenant, toolTipText, version,
        visible, statusId, statusName, documentRootId, parentAppId, targetDate, startDate,
        createdDate, supportsDocuments, supportsQueries, lastCustomFieldsSync, valuesJson,
        formDefinitionId, supportsGeometry, applicationPicturePath, sync_status, lastDetailsSync,
        lastOpened, normal ->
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
            lastCustomFieldsSync,
            valuesJson,
            formDefinitionId,
            supportsGeometry,
            applicationPicturePath,
            sync_status,
            lastDetailsSync,
            lastOpened,
            normal
    )
    }

    /**
     * Passes the Application constructor reference as the mapper. This compiles only while the
     * constructor's thirty parameters match the mapper signature below in type and order, so a
     * change to either side breaks this line.
     */
    public fun getChildApplicationsWithoutIcon(userId: String, shortCode: String?):
            Query<Application> = getChildApplicationsWithoutIcon(userId, shortCode, ::Application)

    /**
     * Applies the same user and parentAppId filter as getChildApplications, but without the
     * ModuleIcon join, so only thirty columns are read and no icon bytes come back. Because no
     * icon table is read, GetChildApplicationsWithoutIconQuery does not listen on ModuleIcon, and
     * icon changes do not make it run again.
     */
    public fun <T : Any> getChildApplicationsWithoutIcon(
        userId: String,
        shortCode: String?,
        mapper: (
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
            lastCustomFieldsSync: String?,
            valuesJson: ValuesJson?,
            formDefinitionId: String?,
            supportsGeometry: Boolean,
            applicationPicturePath: String?,
            sync_status: String,
            lastDetailsSync: String?,
            lastOpened: String?,
        ) -> T,
    ): Query<T> = GetChildApplicationsWithoutIconQuery(userId, shortCode) { cursor ->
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
            cursor.getString(29)
        )
    }

    /**
     * The SQL wraps the lookup in SELECT EXISTS, which always yields exactly one row holding 0 or
     * 1, so reading column 0 with !! does not fail. The result is true when at least one
     * application's parentAppId equals id, ignoring case. A null id checks instead whether any
     * application has a NULL parentAppId.
     */
    public fun hasChildApplications(id: String?): Query<Boolean> = HasChildApplicationsQuery(id)
            { cursor ->
        cursor.getBoolean(0)!!
    }

    /**
     * Returns one row per searchable attribute of each application that is linked to userId and
     * whose parentAppId matches shortCode, where null means no parent. columnName is read with !!,
     * so a NULL there throws. valuesJson is the application's own column, decoded through the
     * adapter and repeated on every row for that application.
     */
    public fun <T : Any> getChildApplicationsSearchableFields(
        userId: String,
        shortCode: String?,
        mapper: (
            applicationId: String,
            aliasName: String?,
            columnName: String,
            valuesJson: ValuesJson?,
        ) -> T,
    ): Query<T> = GetChildApplicationsSearchableFieldsQuery(userId, shortCode) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1),
            cursor.getString(2)!!,
            cursor.getString(3)?.let { ApplicationAdapter.valuesJsonAdapter.decode(it) }
        )
    }

    /**
     * Copies the four mapped values into GetChildApplicationsSearchableFields unchanged.
     */
    public fun getChildApplicationsSearchableFields(userId: String, shortCode: String?):
            Query<GetChildApplicationsSearchableFields> =
            getChildApplicationsSearchableFields(userId, shortCode) { applicationId, aliasName,
        columnName, valuesJson ->
    GetChildApplicationsSearchableFields(
            applicationId,
            aliasName,
            columnName,
            valuesJson
    )
    }

    /**
     * Adds one row whose thirty columns are all taken from the given Application. The parameter
     * shares its name with the type, so inside this method Application refers to the value. The
     * statement is a plain INSERT, so if the row breaks a table constraint the driver's exception
     * propagates and the notification below never runs.
     */
    public fun insertInto(Application: Application): QueryResult<Long> {
        // The fixed identifier lets the driver keep and reuse the prepared statement for this SQL
        // text, and the same number is passed to notifyQueries. parameters = 30 must equal both
        // the number of placeholders and the number of bind calls.
        val result = driver.execute(
            identifier = -415572808,
            sql = """
            |INSERT INTO Application (active, configVersion, defaultScreen, description, enabled, filter, id, rmEnabled, shortCode, subTenant, toolTipText, version,
            |visible, statusId, statusName, documentRootId, parentAppId, targetDate, startDate, createdDate, supportsDocuments, supportsQueries, lastCustomFieldsSync, valuesJson,
            |formDefinitionId, supportsGeometry, applicationPicturePath, sync_status, lastDetailsSync, lastOpened) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimMargin(),
            parameters = 30
        ) {
            // Parameter indexes start at zero and advance with each bind, so the binding order
            // must match the column list in the INSERT text exactly. Moving one bind shifts every
            // later value into the wrong column.
            var parameterIndex = 0
            bindLong(parameterIndex++, Application.active)
            bindLong(parameterIndex++, Application.configVersion)
            bindString(parameterIndex++, Application.defaultScreen)
            bindString(parameterIndex++, Application.description)
            bindLong(parameterIndex++, Application.enabled)
            bindString(parameterIndex++, Application.filter)
            bindString(parameterIndex++, Application.id)
            bindLong(parameterIndex++, Application.rmEnabled)
            bindString(parameterIndex++, Application.shortCode)
            bindString(parameterIndex++, Application.subTenant)
            bindString(parameterIndex++, Application.toolTipText)
            bindLong(parameterIndex++, Application.version)
            // visible is bound with bindBoolean, matching the getBoolean read at column 12 in
            // every query.
            bindBoolean(parameterIndex++, Application.visible)
            bindLong(parameterIndex++, Application.statusId)
            bindString(parameterIndex++, Application.statusName)
            bindString(parameterIndex++, Application.documentRootId)
            bindString(parameterIndex++, Application.parentAppId)
            bindString(parameterIndex++, Application.targetDate)
            bindString(parameterIndex++, Application.startDate)
            bindString(parameterIndex++, Application.createdDate)
            bindBoolean(parameterIndex++, Application.supportsDocuments)
            bindBoolean(parameterIndex++, Application.supportsQueries)
            bindString(parameterIndex++, Application.lastCustomFieldsSync)
            // The adapter encodes valuesJson to text, the reverse of the decode done in each read.
            // A null value is bound as NULL without calling encode.
            bindString(parameterIndex++, Application.valuesJson?.let {
                    ApplicationAdapter.valuesJsonAdapter.encode(it) })
            bindString(parameterIndex++, Application.formDefinitionId)
            bindBoolean(parameterIndex++, Application.supportsGeometry)
            bindString(parameterIndex++, Application.applicationPicturePath)
            bindString(parameterIndex++, Application.sync_status)
            bindString(parameterIndex++, Application.lastDetailsSync)
            // The last bind uses the index without incrementing, since no bind follows. Here the
            // index is 29, the thirtieth placeholder.
            bindString(parameterIndex, Application.lastOpened)
        }
        // Only listeners on the Application table are notified. Queries that also read ModuleIcon
        // or UserAccount_Application still run again, because Application is among their tables.
        // Inside a transaction, TransacterImpl holds these notifications until the transaction
        // commits.
        notifyQueries(-415572808) { emit ->
            emit("Application")
        }
        // Returns the driver's result for the statement unchanged. Listeners have already been
        // notified by this point, whatever that result reports.
        return result
    }

    /**
     * Sets lastCustomFieldsSync on the row whose id equals applicationId, and a null lastUpdate
     * clears the column. An id that matches no row changes nothing but still notifies Application
     * listeners.
     */
    public fun updateLastCustomFieldsSync(lastUpdate: String?, applicationId: String): QueryResult<Long>
            {
        // The SQL text is constant, so a fixed identifier is given for statement reuse, and the
        // same value is passed to notifyQueries after the update.
        val result = driver.execute(
            identifier = -1208281501,
            sql = """
            |UPDATE Application
            |SET lastCustomFieldsSync = ?
            |WHERE id = ?
            """.trimMargin(),
            parameters = 2
        ) {
            // The binds follow the placeholders: the new value first for SET, then the id for
            // WHERE. Swapping them would write the id into the column and filter on the timestamp.
            bindString(0, lastUpdate)
            bindString(1, applicationId)
        }
        notifyQueries(-1208281501) { emit ->
            emit("Application")
        }
        return result
    }

    /**
     * Removes every row of Application, because the statement has no WHERE clause. No other table
     * is named in the statement.
     */
    public fun delete(): QueryResult<Long> {
        // parameters = 0 and no binder block, since the SQL has no placeholders.
        val result = driver.execute(
            identifier = -1692950230,
            sql = "DELETE FROM Application",
            parameters = 0
        )
        // Listeners on Application are notified even when the table was already empty before the
        // delete.
        notifyQueries(-1692950230) { emit ->
            emit("Application")
        }
        return result
    }

    /**
     * Stores imagePath in applicationPicturePath for one application id, and null clears the
     * stored path. The icon bytes that getApplicationsByUserId and getChildApplications return
     * come from ModuleIcon, which this update does not change.
     */
    public fun updateApplicationImage(imagePath: String?, applicationId: String): QueryResult<Long>
            {
        val result = driver.execute(
            identifier = 1877380691,
            sql = """
            |UPDATE Application
            |SET applicationPicturePath = ?
            |WHERE id = ?
            """.trimMargin(),
            parameters = 2
        ) {
            // The path binds to the SET placeholder at index 0 and the id to the WHERE placeholder
            // at index 1.
            bindString(0, imagePath)
            bindString(1, applicationId)
        }
        notifyQueries(1877380691) { emit ->
            emit("Application")
        }
        return result
    }

    /**
     * Writes the supportsGeometry flag with bindBoolean, the same way insertInto binds it, so
     * reads through getBoolean at column 25 see the new value.
     */
    public fun updateSupportsGeometry(supportsGeometry: Boolean, applicationId: String):
            QueryResult<Long> {
        val result = driver.execute(
            identifier = 1661152126,
            sql = """
            |UPDATE Application
            |SET supportsGeometry = ?
            |WHERE id = ?
            """.trimMargin(),
            parameters = 2
        ) {
            bindBoolean(0, supportsGeometry)
            bindString(1, applicationId)
        }
        notifyQueries(1661152126) { emit ->
            emit("Application")
        }
        return result
    }

    /**
     * Encodes valuesJson through the adapter before binding, exactly as insertInto does, so rows
     * written by either method decode the same way when read. A null value clears the column
     * without calling encode.
     */
    public fun updateValuesJson(valuesJson: ValuesJson?, applicationId: String): QueryResult<Long> {
        val result = driver.execute(
            identifier = 739120018,
            sql = """
            |UPDATE Application
            |SET valuesJson = ?
            |WHERE id = ?
            """.trimMargin(),
            parameters = 2
        ) {
            bindString(0, valuesJson?.let { ApplicationAdapter.valuesJsonAdapter.encode(it) })
            bindString(1, applicationId)
        }
        notifyQueries(739120018) { emit ->
            emit("Application")
        }
        return result
    }

    /**
     * The syncStatus parameter is non-null, matching the !! reads of sync_status at column 27, so
     * this update cannot store a NULL that later reads would reject.
     */
    public fun updateSyncStatus(syncStatus: String, applicationId: String): QueryResult<Long> {
        val result = driver.execute(
            identifier = 781167829,
            sql = """
            |UPDATE Application
            |SET sync_status = ?
            |WHERE id = ?
            """.trimMargin(),
            parameters = 2
        ) {
            // The new status binds to index 0 and the id to index 1, following the placeholder
            // order.
            bindString(0, syncStatus)
            bindString(1, applicationId)
        }
        notifyQueries(781167829) { emit ->
            emit("Application")
        }
        return result
    }

    /**
     * Removes the row whose id equals applicationId, or nothing when no row matches. The WHERE
     * clause tests only id, so child applications whose parentAppId equals this id are not matched
     * by this statement.
     */
    public fun deleteApplication(applicationId: String): QueryResult<Long> {
        val result = driver.execute(
            identifier = 482119110,
            sql = """
            |DELETE FROM Application
            |WHERE id = ?
            """.trimMargin(),
            parameters = 1
        ) {
            // applicationId fills the single WHERE placeholder.
            bindString(0, applicationId)
        }
        notifyQueries(482119110) { emit ->
            emit("Application")
        }
        return result
    }

    /**
     * Sets or clears lastDetailsSync for one id. Like the other single-column updates, it binds
     * the new value at index 0 and the id at index 1.
     */
    public fun updateLastDetailsSync(lastDetailsSync: String?, applicationId: String):
            QueryResult<Long> {
        val result = driver.execute(
            identifier = -892496353,
            sql = """
            |UPDATE Application
            |SET lastDetailsSync = ?
            |WHERE id = ?
            """.trimMargin(),
            parameters = 2
        ) {
            bindString(0, lastDetailsSync)
            bindString(1, applicationId)
        }
        notifyQueries(-892496353) { emit ->
            emit("Application")
        }
        return result
    }

    /**
     * Sets lastOpened for one id and notifies Application listeners, so any live query on
     * Application runs again after each call.
     */
    public fun updateLastOpened(lastOpened: String?, applicationId: String): QueryResult<Long> {
        val result = driver.execute(
            identifier = 499709191,
            sql = """
            |UPDATE Application
            |SET lastOpened = ?
            |WHERE id = ?
            """.trimMargin(),
            parameters = 2
        ) {
            bindString(0, lastOpened)
            bindString(1, applicationId)
        }
        notifyQueries(499709191) { emit ->
            emit("Application")
        }
        return result
    }

    /**
     * Holds userId for binding and runs again when Application, ModuleIcon or
     * UserAccount_Application change, the three tables its SQL reads. The table lists in
     * addListener and removeListener must stay identical, or a removed listener would remain
     * registered on a table.
     */
    private inner class GetApplicationsByUserIdQuery<out T : Any>(
        public val userId: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("Application", "ModuleIcon", "UserAccount_Application",
                    listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("Application", "ModuleIcon", "UserAccount_Application",
                    listener = listener)
        }

        /**
         * Selects applications with parentAppId IS NULL that have a UserAccount_Application row
         * for this user. EXISTS only tests whether such a row is present, so several links for the
         * same pair still yield one row per application. The ModuleIcon left join keeps
         * applications that have no icon and gives them a NULL normal. If ModuleIcon held two rows
         * with the same _id, though, the application would appear twice. Rows are ordered by id
         * ascending.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
            identifier = -1616531817,
            sql = """
      |SELECT a.active, a.configVersion, a.defaultScreen, a.description, a.enabled, a.filter, a.id, a.rmEnabled, a.shortCode, a.subTenant, a.toolTipText, a.version, a.visible, a.statusId, a.statusName, a.documentRootId, a.parentAppId, a.targetDate, a.startDate, a.createdDate, a.supportsDocuments, a.supportsQueries, a.lastCustomFieldsSync, a.valuesJson, a.formDefinitionId, a.supportsGeometry, a.applicationPicturePath, a.sync_status, a.lastDetailsSync, a.lastOpened, mi.normal
      |FROM Application a
      |LEFT JOIN ModuleIcon mi ON a.id = mi._id
      |WHERE parentAppId IS NULL AND
      |EXISTS (SELECT ua.useraccount_id, ua.application_id FROM UserAccount_Application ua WHERE a.id = ua.application_id AND ua.useraccount_id = ?)
      |ORDER BY a.id ASC
      """.trimMargin(),
            mapper = mapper,
            parameters = 1
        ) {
            // userId fills the single placeholder, the one inside the EXISTS subquery.
            bindString(0, userId)
        }

        /**
         * Returns the .sq file and query label, the same pair the inline queries pass to the Query
         * constructor.
         */
        override fun toString(): String = "Application.sq:getApplicationsByUserId"
    }

    /**
     * Listens only on Application, the single table its SQL reads, and binds applicationId to the
     * WHERE id placeholder.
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

        /**
         * The SQL text does not vary with the argument, so a fixed identifier is given and the
         * driver may reuse the prepared statement across calls.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
            identifier = -685679124,
            sql = """
      |SELECT Application.active, Application.configVersion, Application.defaultScreen, Application.description, Application.enabled, Application.filter, Application.id, Application.rmEnabled, Application.shortCode, Application.subTenant, Application.toolTipText, Application.version, Application.visible, Application.statusId, Application.statusName, Application.documentRootId, Application.parentAppId, Application.targetDate, Application.startDate, Application.createdDate, Application.supportsDocuments, Application.supportsQueries, Application.lastCustomFieldsSync, Application.valuesJson, Application.formDefinitionId, Application.supportsGeometry, Application.applicationPicturePath, Application.sync_status, Application.lastDetailsSync, Application.lastOpened
      |FROM Application
      |WHERE id = ?
      """.trimMargin(),
            mapper = mapper,
            parameters = 1
        ) {
            bindString(0, applicationId)
        }

        override fun toString(): String = "Application.sq:getApplicationsById"
    }

    /**
     * Keeps the nullable shortCode so that execute can choose between IS and = each time it runs.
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

        // A null argument needs IS, since "= NULL" never matches; the statement is therefore not cached.
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
            identifier = null,
            sql = """
      |SELECT Application.active, Application.configVersion, Application.defaultScreen, Application.description, Application.enabled, Application.filter, Application.id, Application.rmEnabled, Application.shortCode, Application.subTenant, Application.toolTipText, Application.version, Application.visible, Application.statusId, Application.statusName, Application.documentRootId, Application.parentAppId, Application.targetDate, Application.startDate, Application.createdDate, Application.supportsDocuments, Application.supportsQueries, Application.lastCustomFieldsSync, Application.valuesJson, Application.formDefinitionId, Application.supportsGeometry, Application.applicationPicturePath, Application.sync_status, Application.lastDetailsSync, Application.lastOpened
      |FROM Application
      |WHERE shortCode ${ if (shortCode == null) "IS" else "=" } ? COLLATE NOCASE
      """.trimMargin(),
            mapper = mapper,
            parameters = 1
        ) {
            bindString(0, shortCode)
        }

        override fun toString(): String = "Application.sq:findModuleApplication"
    }

    /**
     * Binds userId and then shortCode. Note that shortCode is compared with parentAppId, not with
     * the shortCode column.
     */
    private inner class GetChildApplicationsQuery<out T : Any>(
        public val userId: String,
        public val shortCode: String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("Application", "ModuleIcon", "UserAccount_Application",
                    listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("Application", "ModuleIcon", "UserAccount_Application",
                    listener = listener)
        }

        /**
         * The identifier is null because the operator in the text depends on shortCode. Unlike
         * getApplicationsByUserId, there is no ORDER BY and parentAppId is not fixed to NULL, so a
         * non-null argument selects the user's applications under that parent.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
            identifier = null,
            sql = """
            |SELECT a.active, a.configVersion, a.defaultScreen, a.description, a.enabled, a.filter, a.id, a.rmEnabled, a.shortCode, a.subTenant, a.toolTipText, a.version, a.visible, a.statusId, a.statusName, a.documentRootId, a.parentAppId, a.targetDate, a.startDate, a.createdDate, a.supportsDocuments, a.supportsQueries, a.lastCustomFieldsSync, a.valuesJson, a.formDefinitionId, a.supportsGeometry, a.applicationPicturePath, a.sync_status, a.lastDetailsSync, a.lastOpened, mi.normal
            |FROM Application a
            |LEFT JOIN ModuleIcon mi ON a.id = mi._id
            |WHERE
            |EXISTS (SELECT ua.useraccount_id, ua.application_id FROM UserAccount_Application ua WHERE a.id = ua.application_id AND ua.useraccount_id = ?)
            |AND parentAppId ${ if (shortCode == null) "IS" else "=" } ? COLLATE NOCASE
            """.trimMargin(),
            mapper = mapper,
            parameters = 2
        ) {
            // Index 0 is the user in the EXISTS subquery and index 1 is the value compared with
            // parentAppId, following the placeholder order in the text.
            bindString(0, userId)
            bindString(1, shortCode)
        }

        override fun toString(): String = "Application.sq:getChildApplications"
    }

    /**
     * Applies the same filter as GetChildApplicationsQuery without the ModuleIcon join, which is
     * why its listener list has one table fewer.
     */
    private inner class GetChildApplicationsWithoutIconQuery<out T : Any>(
        public val userId: String,
        public val shortCode: String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("Application", "UserAccount_Application", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("Application", "UserAccount_Application", listener = listener)
        }

        /**
         * This SQL repeats the filter of GetChildApplicationsQuery but drops mi.normal and the
         * join. The two filters are written out separately, so a change to one does not reach the
         * other.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
            identifier = null,
            sql = """
            |SELECT a.active, a.configVersion, a.defaultScreen, a.description, a.enabled, a.filter, a.id, a.rmEnabled, a.shortCode, a.subTenant, a.toolTipText, a.version, a.visible, a.statusId, a.statusName, a.documentRootId, a.parentAppId, a.targetDate, a.startDate, a.createdDate, a.supportsDocuments, a.supportsQueries, a.lastCustomFieldsSync, a.valuesJson, a.formDefinitionId, a.supportsGeometry, a.applicationPicturePath, a.sync_status, a.lastDetailsSync, a.lastOpened
            |FROM Application a
            |WHERE
            |EXISTS (SELECT ua.useraccount_id, ua.application_id FROM UserAccount_Application ua WHERE a.id = ua.application_id AND ua.useraccount_id = ?)
            |AND parentAppId ${ if (shortCode == null) "IS" else "=" } ? COLLATE NOCASE
            """.trimMargin(),
            mapper = mapper,
            parameters = 2
        ) {
            // Uses the same binding order as GetChildApplicationsQuery: user first, then the
            // parentAppId value.
            bindString(0, userId)
            bindString(1, shortCode)
        }

        override fun toString(): String = "Application.sq:getChildApplicationsWithoutIcon"
    }

    /**
     * id is nullable so the query can test for applications that have no parent. Its value is
     * compared with parentAppId, not with the application's own id.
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
         * The SQL is a single line, so no trimMargin is applied. The identifier is null because
         * the operator switches between IS and = depending on id.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
            identifier = null,
            sql = """SELECT EXISTS (SELECT id FROM Application WHERE parentAppId ${ if (id ==
                    null) "IS" else "=" } ? COLLATE NOCASE)""",
            mapper = mapper,
            parameters = 1
        ) {
            // When id is null it binds SQL NULL, which only the IS form above can match.
            bindString(0, id)
        }

        override fun toString(): String = "Application.sq:hasChildApplications"
    }

    /**
     * Reads four tables and listens on all four, so changes to attribute or form definitions make
     * it run again, as do changes to applications or user links.
     */
    private inner class GetChildApplicationsSearchableFieldsQuery<out T : Any>(
        public val userId: String,
        public val shortCode: String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("Application", "AttributeDefinition", "FormDefinition",
                    "UserAccount_Application", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("Application", "AttributeDefinition", "FormDefinition",
                    "UserAccount_Application", listener = listener)
        }

        /**
         * The inner joins drop any application whose formDefinitionId finds no FormDefinition, and
         * any form that has no attributes. json_extract turns a JSON true under isSearchable into
         * 1, which equals TRUE in SQLite, so only attributes whose config has isSearchable true
         * are kept. A missing key gives NULL and drops the attribute. The Kotlin expression ${'$'}
         * puts a literal dollar sign into the raw string to build the JSON path.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
            identifier = null,
            sql = """
            |SELECT a.id AS applicationId, attr.aliasName, attr.columnName,  a.valuesJson
            |FROM Application a
            |JOIN FormDefinition fd ON fd._id =  a.formDefinitionId
            |JOIN AttributeDefinition attr ON attr.formdefinition = fd._id
            |WHERE EXISTS (SELECT ua.useraccount_id, ua.application_id FROM UserAccount_Application ua WHERE a.id = ua.application_id AND ua.useraccount_id = ?)
            |AND json_extract(attr.config, '${'$'}.isSearchable') = TRUE
            |AND parentAppId ${ if (shortCode == null) "IS" else "=" } ? COLLATE NOCASE
            """.trimMargin(),
            mapper = mapper,
            parameters = 2
        ) {
            // userId binds to the EXISTS subquery and shortCode to the parentAppId comparison, in
            // the order the placeholders appear.
            bindString(0, userId)
            bindString(1, shortCode)
        }

        override fun toString(): String =
                "Application.sq:getChildApplicationsSearchableFields"
    }
}
