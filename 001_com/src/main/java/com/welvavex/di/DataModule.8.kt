/*
 * Wires the shared data layer into a Koin container for this platform, binding each interface to a
 * concrete implementation as a singleton. Case sync, case push and service-request push classes
 * are built from configuration loaders, a shared config cache and credentials. Interfaces not
 * declared here are resolved from other modules in the same container. File operations are
 * registered as named OperationType beans. The shared GlobalDatabase is opened from a driver
 * factory.
 */
package com.welvavex.di

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.welvavex.data.cache.ConfigCache
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.DriverFactory
import com.welvavex.data.repository.attachments.AttachmentRepositoryInterface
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
import com.welvavex.data.sync.cityworkssync.AllActivitySyncHelperInterface
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.CommentsSyncInterface
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseDomainItemUtil
import com.welvavex.data.sync.cityworkssync.cases.CaseDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.cases.CasePush
import com.welvavex.data.sync.cityworkssync.cases.CasePushInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseSync
import com.welvavex.data.sync.cityworkssync.cases.CaseSyncInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseTaskConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseTaskConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseTemplateSync
import com.welvavex.data.sync.cityworkssync.cases.CaseTemplateSyncInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.costs.CostsSyncInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestPush
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestPushInterface
import com.welvavex.data.sync.cityworkssync.workorders.CustomFieldConfigInterface
import com.welvavex.data.sync.common.AssetConfigurationInterface
import com.welvavex.data.sync.common.AssetConfigurations
import com.welvavex.global.GlobalDatabase
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.trimbleconnect.api.WelvavexConnectApiService
import com.welvavex.trimbleconnect.api.WelvavexConnectServiceInterface
import com.welvavex.trimbleconnect.api.repository.WelvavexConnectRepository
import com.welvavex.trimbleconnect.api.repository.WelvavexConnectRepositoryInterface
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The actual keyword marks this as the platform implementation of a matching expect declaration in
 * common code. Each single is created lazily on its first request and then reused, so declarations
 * may refer to bindings that appear later in the block.
 */
actual val dataModule = module {

    // Five of these six dependencies have no definition in this module. Only ConfigCacheInterface
    // is declared here.
    single<ServiceRequestPushInterface> {
        ServiceRequestPush(
            get<ConfigCacheInterface>(),
            get<ServiceRequestDomainItemUtilInterface>(),
            get<CustomFieldConfigInterface>(),
            get<CommentsSyncInterface>(),
            get<CostsSyncInterface>(),
            get<CommonUtilInterface>()
        )
    }

    // The three configuration interfaces are declared further down. Lazy resolution makes that
    // order work, and the same instances are handed to any other consumer.
    single<CaseTemplateSyncInterface> {
        CaseTemplateSync(
            get<CredentialsServiceInterface>(),
            get<ConfigCacheInterface>(),
            get<CaseConfigurationsInterface>(),
            get<CaseTaskConfigurationsInterface>(),
            get<CaseViolationConfigurationsInterface>()
        )
    }
    // AllActivitySyncHelperInterface, PelnetixServiceInterface and AttachmentRepositoryInterface
    // are resolved from other modules loaded into the same container; Koin throws on first get if
    // one is absent.
    single<CaseSyncInterface> {
        CaseSync(
            get<CredentialsServiceInterface>(),
            get<AllActivitySyncHelperInterface>(),
            get<PelnetixServiceInterface>(),
            get<AttachmentRepositoryInterface>(),
            get<CaseDomainItemUtilInterface>()
        )
    }
    // The three configuration classes share one ConfigCache and one credentials service, so they
    // all read from the same cached state.
    single<CaseConfigurationsInterface> {
        CaseConfigurations(get<ConfigCacheInterface>(), get<CredentialsServiceInterface>())
    }
    single<CaseTaskConfigurationsInterface> {
        CaseTaskConfigurations(get<ConfigCacheInterface>(), get<CredentialsServiceInterface>())
    }
    single<CaseViolationConfigurationsInterface> {
        CaseViolationConfigurations(get<ConfigCacheInterface>(), get<CredentialsServiceInterface>())
    }
    // ConfigCacheInterface is resolved twice. Because it is a single, both constructor parameters
    // receive the same instance.
    single<CaseDomainItemUtilInterface> {
        CaseDomainItemUtil(
            get<CredentialsServiceInterface>(),
            get<ConfigCacheInterface>(),
            get<ConfigCacheInterface>()
        )
    }
    // CasePush reuses the CaseDomainItemUtil singleton built for CaseSync, so both see the same
    // instance.
    single<CasePushInterface> {
        CasePush(get<CaseDomainItemUtilInterface>(), get<CommonUtilInterface>(), get<CommentsSyncInterface>())
    }

    // All six operations share the OperationType binding type, so the string qualifier is what
    // keeps them apart. Callers must look one up with the same name, for example
    // get<OperationType>(named("FileUploadOperation")). The Elvis fallback only applies when
    // simpleName is null, and it yields the same text.
    single<OperationType>(named(FileDownloadOperation::class.simpleName ?: "FileDownloadOperation")) { FileDownloadOperation() }
    single<OperationType>(named(RenameFileOperation::class.simpleName ?: "RenameFileOperation")) { RenameFileOperation() }
    single<OperationType>(named(ChangeFileDescriptionOperation::class.simpleName ?: "ChangeFileDescriptionOperation")) { ChangeFileDescriptionOperation() }
    single<OperationType>(named(FileUploadOperation::class.simpleName ?: "FileUploadOperation")) { FileUploadOperation() }
    single<OperationType>(named(SubmitInstanceOperation::class.simpleName ?: "SubmitInstanceOperation")) { SubmitInstanceOperation() }
    single<OperationType>(named(FetchAllInstanceDetailsOperation::class.simpleName ?: "FetchAllInstanceDetailsOperation")) { FetchAllInstanceDetailsOperation() }

    // Both classes are built with no dependencies, so creating them never triggers further
    // resolution.
    single<AssetConfigurationInterface> { AssetConfigurations() }
    single<OperationHandlerInterface> { OperationHandler() }
    // No interface type is given, so this is bound as SnackbarUtil and must be requested by that
    // concrete type.
    single { SnackbarUtil() }

    // This single instance is shared by every ConfigCacheInterface consumer above, so cache
    // contents stay consistent across case and service-request sync.
    single<ConfigCacheInterface> { ConfigCache(get<CredentialsServiceInterface>()) }

    // GlobalDatabase is bound by its concrete type. On first request the schema and a
    // DriverFactory from another module are passed to openDatabase for the file "global.db". The
    // resulting driver stays open for the lifetime of the singleton.
    single {
        val schema: SqlSchema<QueryResult.Value<Unit>> = GlobalDatabase.Schema
        val driver: SqlDriver = openDatabase(schema, "global.db", null, get<DriverFactory>())
        GlobalDatabase(driver)
    }

    // WelvavexConnectApiService has no constructor dependencies, so it can be created without
    // resolving anything else.
    single<WelvavexConnectServiceInterface> { WelvavexConnectApiService() }
    // This repository reuses the WelvavexConnectApiService singleton declared just above.
    single<WelvavexConnectRepositoryInterface> {
        WelvavexConnectRepository(get<WelvavexConnectServiceInterface>(), get<CredentialsServiceInterface>())
    }
}
