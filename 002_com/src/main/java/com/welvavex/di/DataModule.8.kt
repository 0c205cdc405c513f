/*
 * Builds the per-user SQLDelight databases (main config, temporary config, work and connect) for a
 * Koin scope whose source is a UserScope. Each factory opens a driver through openDatabase in that
 * user's directory, using a driver factory resolved from the same scope, and then wraps the driver
 * with the table adapters its schema needs. Columns holding ValuesJson share one JSON adapter. The
 * work database can also wipe local drafts right after it is built, when a global automation flag
 * is set.
 */
package com.welvavex.di

import app.cash.sqldelight.ColumnAdapter
import com.welvavex.config.ConfigDatabase
import com.welvavex.connect.ConnectDatabase
import com.welvavex.data.GlobalState
import com.welvavex.data.cache.ConfigCache
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.application.ApplicationRepository
import com.welvavex.data.repository.application.ApplicationRepositoryInterface
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.util.OperationHandler
import com.welvavex.data.repository.util.OperationHandlerInterface
import com.welvavex.data.repository.util.OperationType
import com.welvavex.data.repository.util.SnackbarUtil
import com.welvavex.data.repository.util.operations.ChangeFileDescriptionOperation
import com.welvavex.data.repository.util.operations.FetchAllInstanceDetailsOperation
import com.welvavex.data.repository.util.operations.FileDownloadOperation
import com.welvavex.data.repository.util.operations.FileUploadOperation
import com.welvavex.data.repository.util.operations.RenameFileOperation
import com.welvavex.data.repository.util.operations.SubmitInstanceOperation
import com.welvavex.data.sync.cityworkssync.cases.CasePush
import com.welvavex.data.sync.cityworkssync.cases.CasePushInterface
import com.welvavex.data.sync.common.AssetConfigurationInterface
import com.welvavex.data.sync.common.AssetConfigurations
import com.welvavex.data.sync.forms.SmartFormsConfigurationInterface
import com.welvavex.data.sync.forms.SmartFormsConfigurations
import com.welvavex.data.sync.forms.SmartFormsDomainItemUtil
import com.welvavex.data.sync.forms.SmartFormsDomainItemUtilInterface
import com.welvavex.data.sync.forms.SmartFormsPush
import com.welvavex.data.sync.forms.SmartFormsPushInterface
import com.welvavex.global.GlobalDatabase
import com.welvavex.kmp.util.warn
import com.welvavex.trimbleconnect.api.WelvavexConnectApiService
import com.welvavex.trimbleconnect.api.WelvavexConnectServiceInterface
import com.welvavex.trimbleconnect.api.repository.WelvavexConnectRepository
import com.welvavex.trimbleconnect.api.repository.WelvavexConnectRepositoryInterface
import com.welvavex.work.WorkDatabase
import kotlinx.serialization.json.Json
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import tables.DomainItem
import tables.apps.Application
import tables.forms.DomainValue
import tables.forms.FormDefinition

// Stores ValuesJson columns as JSON text.
private val valuesJsonColumnAdapter: ColumnAdapter<ValuesJson, String> = object : ColumnAdapter<ValuesJson, String> {
    // Reading a row fails with a kotlinx serialization exception if the stored text is malformed
    // or does not match ValuesJson. The default Json instance rejects unknown keys, so extra
    // fields in stored text also make decoding fail.
    override fun decode(databaseValue: String): ValuesJson = Json.decodeFromString(ValuesJson.serializer(), databaseValue)

    // The default Json instance leaves out properties that still hold their default values, so the
    // stored text can be shorter than the object; decode fills those properties back in from their
    // defaults.
    override fun encode(value: ValuesJson): String = Json.encodeToString(ValuesJson.serializer(), value)
}

private fun createConfigDatabase(scopeForConfig: Scope, params: ParametersHolder): ConfigDatabase {
    // The scope must have been created with a UserScope as its source; otherwise getSource gives
    // null and creation throws IllegalStateException.
    val userScope = scopeForConfig.getSource<UserScope>() ?: error("Required value was null.")
    // The file name tells this database apart from the others in the same user directory, so each
    // user gets a separate config.db.
    val sqlDriver = openDatabase(
        schema = ConfigDatabase.Schema,
        name = "config.db",
        userDirectory = userScope.userDirectory,
        driverFactory = scopeForConfig.get()
    )
    // Application and DomainValue rows share the JSON column adapter, while form definitions use
    // their own adapter.
    return ConfigDatabase.invoke(
        driver = sqlDriver,
        applicationAdapter = Application.Adapter(valuesJsonColumnAdapter),
        domainValueAdapter = DomainValue.Adapter(valuesJsonColumnAdapter),
        formDefinitionAdapter = FormDefinition.Adapter(formDefinitionAdapter)
    )
}

/**
 * This uses the same schema and adapters as the main config database but a separate file,
 * config-temp.db, so the two can hold different contents side by side.
 */
private fun createTempConfigDatabase(scopeForConfig: Scope, params: ParametersHolder): ConfigDatabase {
    val userScope = scopeForConfig.getSource<UserScope>() ?: error("Required value was null.")
    val sqlDriver = openDatabase(
        schema = ConfigDatabase.Schema,
        name = "config-temp.db",
        userDirectory = userScope.userDirectory,
        driverFactory = scopeForConfig.get()
    )
    return ConfigDatabase.invoke(
        driver = sqlDriver,
        applicationAdapter = Application.Adapter(valuesJsonColumnAdapter),
        domainValueAdapter = DomainValue.Adapter(valuesJsonColumnAdapter),
        formDefinitionAdapter = FormDefinition.Adapter(formDefinitionAdapter)
    )
}

/**
 * Besides opening work.db, this may delete local drafts before callers ever see the database.
 */
private fun createWorkDatabase(scopeForWork: Scope, params: ParametersHolder): WorkDatabase {
    val userScope = scopeForWork.getSource<UserScope>() ?: error("Required value was null.")
    val sqlDriver = openDatabase(
        schema = WorkDatabase.Schema,
        name = "work.db",
        userDirectory = userScope.userDirectory,
        driverFactory = scopeForWork.get()
    )
    // The cleanup runs inside also, so it finishes before the database instance is returned.
    return WorkDatabase.invoke(
        driver = sqlDriver,
        domainItemAdapter = DomainItem.Adapter(valuesJsonColumnAdapter)
    ).also { workDb ->
        if (GlobalState.AUTOMATION_DELETE_LOCAL_DRAFTS) {
            warn("Deleting all local drafts because AUTOMATION_DELETE_LOCAL_DRAFTS is true")
            // The deletes run each time this factory builds the database while the flag is true.
            // Attachments go first, then relationships, then the domain items themselves.
            workDb.attachmentQueries.deleteLocalDrafts()
            workDb.domainItemRelationshipQueries.deleteLocalDrafts()
            workDb.domainItemQueries.deleteLocalDrafts()
        }
    }
}

private fun createConnectDatabase(scopeForConnect: Scope, params: ParametersHolder): ConnectDatabase {
    val userScope = scopeForConnect.getSource<UserScope>() ?: error("Required value was null.")
    val sqlDriver = openDatabase(
        schema = ConnectDatabase.Schema,
        name = "connect.db",
        userDirectory = userScope.userDirectory,
        driverFactory = scopeForConnect.get()
    )
    // No column adapters are passed here, only the driver.
    return ConnectDatabase.invoke(
        driver = sqlDriver
    )
}
