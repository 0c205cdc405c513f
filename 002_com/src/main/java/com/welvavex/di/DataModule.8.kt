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
    // Decoding uses the default Json settings, so a stored value that is malformed or has unknown
    // keys throws instead of returning a partial ValuesJson.
    override fun decode(databaseValue: String): ValuesJson = Json.decodeFromString(ValuesJson.serializer(), databaseValue)

    override fun encode(value: ValuesJson): String = Json.encodeToString(ValuesJson.serializer(), value)
}

/**
 * Each scope.get() resolves one constructor argument by type from the Koin scope. The params
 * argument is unused; it exists only to fit the Koin definition signature shared by these
 * factories.
 */
private fun createCasePush(scope: Scope, params: ParametersHolder): CasePushInterface = CasePush(scope.get(), scope.get(), scope.get())

private fun createSmartFormsPush(scope: Scope, params: ParametersHolder): SmartFormsPushInterface = SmartFormsPush(scope.get(), scope.get())

private fun createSmartFormsDomainItemUtil(scope: Scope, params: ParametersHolder): SmartFormsDomainItemUtilInterface = SmartFormsDomainItemUtil(scope.get(), scope.get(), scope.get())

/**
 * The operations take no dependencies and are built with no state of their own.
 */
private fun createFileDownloadOperation(scope: Scope, params: ParametersHolder): OperationType = FileDownloadOperation()

private fun createRenameFileOperation(scope: Scope, params: ParametersHolder): OperationType = RenameFileOperation()

private fun createChangeFileDescriptionOperation(scope: Scope, params: ParametersHolder): OperationType = ChangeFileDescriptionOperation()

private fun createFileUploadOperation(scope: Scope, params: ParametersHolder): OperationType = FileUploadOperation()

private fun createSubmitInstanceOperation(scope: Scope, params: ParametersHolder): OperationType = SubmitInstanceOperation()

private fun createFetchAllInstanceDetailsOperation(scope: Scope, params: ParametersHolder): OperationType = FetchAllInstanceDetailsOperation()

private fun createAssetConfigurations(scope: Scope, params: ParametersHolder): AssetConfigurationInterface = AssetConfigurations()

private fun createSmartFormsConfigurations(scope: Scope, params: ParametersHolder): SmartFormsConfigurationInterface = SmartFormsConfigurations()

private fun createOperationHandler(scope: Scope, params: ParametersHolder): OperationHandlerInterface = OperationHandler()

private fun createSnackbarUtil(scope: Scope, params: ParametersHolder): SnackbarUtil = SnackbarUtil()

private fun createConfigCache(scope: Scope, params: ParametersHolder): ConfigCacheInterface = ConfigCache(scope.get())

private fun createGlobalDatabase(scope: Scope, params: ParametersHolder): GlobalDatabase {
    // A null userDirectory keeps global.db outside any user folder, so one file serves every user.
    val sqlDriver = openDatabase(
        schema = GlobalDatabase.Schema,
        name = "global.db",
        userDirectory = null,
        driverFactory = scope.get()
    )
    return GlobalDatabase.invoke(sqlDriver)
}

private fun createWelvavexConnectService(scope: Scope, params: ParametersHolder): WelvavexConnectServiceInterface = WelvavexConnectApiService()

private fun createWelvavexConnectRepository(scope: Scope, params: ParametersHolder): WelvavexConnectRepositoryInterface = WelvavexConnectRepository(
    welvavexConnectService = scope.get(),
    credentialsService = scope.get()
)

private fun createApplicationRepository(scope: Scope, params: ParametersHolder): ApplicationRepositoryInterface = ApplicationRepository(
    configCache = scope.get(),
    eBuilderProjectRepository = scope.get(),
    eBuilderWorkflowRepository = scope.get()
)

private fun createConfigDatabase(scopeForConfig: Scope, params: ParametersHolder): ConfigDatabase {
    // The config database must be created from a scope whose source is a UserScope. Any other
    // scope fails here, before any file is opened.
    val userScope = scopeForConfig.getSource<UserScope>() ?: error("Required value was null.")
    val sqlDriver = openDatabase(
        schema = ConfigDatabase.Schema,
        name = "config.db",
        userDirectory = userScope.userDirectory,
        driverFactory = scopeForConfig.get()
    )
    // Application and DomainValue store ValuesJson through the shared JSON adapter, while
    // FormDefinition uses its own formDefinitionAdapter.
    return ConfigDatabase.invoke(
        driver = sqlDriver,
        applicationAdapter = Application.Adapter(valuesJsonColumnAdapter),
        domainValueAdapter = DomainValue.Adapter(valuesJsonColumnAdapter),
        formDefinitionAdapter = FormDefinition.Adapter(formDefinitionAdapter)
    )
}

/**
 * This uses the same schema and adapters as config.db but a separate file in the same user folder,
 * so writes here never reach config.db.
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

private fun createWorkDatabase(scopeForWork: Scope, params: ParametersHolder): WorkDatabase {
    val userScope = scopeForWork.getSource<UserScope>() ?: error("Required value was null.")
    val sqlDriver = openDatabase(
        schema = WorkDatabase.Schema,
        name = "work.db",
        userDirectory = userScope.userDirectory,
        driverFactory = scopeForWork.get()
    )
    // Only DomainItem needs a column adapter in the work schema.
    return WorkDatabase.invoke(
        driver = sqlDriver,
        domainItemAdapter = DomainItem.Adapter(valuesJsonColumnAdapter)
    ).also { workDb ->
        if (GlobalState.AUTOMATION_DELETE_LOCAL_DRAFTS) {
            warn("Deleting all local drafts because AUTOMATION_DELETE_LOCAL_DRAFTS is true")
            // Attachments and relationships are cleared before domain items, so no remaining rows
            // point at deleted items.
            workDb.attachmentQueries.deleteLocalDrafts()
            workDb.domainItemRelationshipQueries.deleteLocalDrafts()
            workDb.domainItemQueries.deleteLocalDrafts()
        }
    }
}

private fun createConnectDatabase(scopeForConnect: Scope, params: ParametersHolder): ConnectDatabase {
    // As with the other per-user databases, this fails unless the scope's source is a UserScope.
    val userScope = scopeForConnect.getSource<UserScope>() ?: error("Required value was null.")
    val sqlDriver = openDatabase(
        schema = ConnectDatabase.Schema,
        name = "connect.db",
        userDirectory = userScope.userDirectory,
        driverFactory = scopeForConnect.get()
    )
    // The connect schema uses no custom column types, so only the driver is passed.
    return ConnectDatabase.invoke(
        driver = sqlDriver
    )
}
