package com.welvavex.di

import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attachments.AttachmentRepositoryInterface
import com.welvavex.data.repository.domainitem.QueriesRepository
import com.welvavex.data.repository.domainitem.QueriesRepositoryInterface
import com.welvavex.data.repository.map.SearchManager
import com.welvavex.data.sync.cityworkssync.AllActivitySyncHelperInterface
import com.welvavex.data.sync.cityworkssync.PelnetixDataRepositoryInterface
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.CommentsSyncInterface
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseDomainItemUtil
import com.welvavex.data.sync.cityworkssync.cases.CaseDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseSync
import com.welvavex.data.sync.cityworkssync.cases.CaseSyncInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseTaskConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseTaskConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseTemplateSync
import com.welvavex.data.sync.cityworkssync.cases.CaseTemplateSyncInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.costs.CostsSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionSyncInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestPush
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestPushInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestSync
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.CustomFieldConfigInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderSyncInterface
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import org.koin.core.scope.Scope

// Factory functions of the Koin data module that build sync, repository and
// configuration services by resolving their dependencies from the scope.
private fun Scope.createServiceRequestSync(): ServiceRequestSyncInterface =
    ServiceRequestSync(
        get<CredentialsServiceInterface>(),
        get<PelnetixServiceInterface>(),
        get<ConfigCacheInterface>(),
        get<AllActivitySyncHelperInterface>(),
        get<ServiceRequestDomainItemUtilInterface>(),
        get<AttachmentRepositoryInterface>(),
    )

/**
 * This needs the CaseSyncInterface and ServiceRequestSyncInterface types that createCaseSync and
 * createServiceRequestSync build. Those builders must never resolve QueriesRepositoryInterface, or
 * resolution would recurse without end.
 */
private fun Scope.createQueriesRepository(): QueriesRepositoryInterface =
    QueriesRepository(
        get<ConfigCacheInterface>(),
        get<CaseSyncInterface>(),
        get<InspectionSyncInterface>(),
        get<WorkOrderSyncInterface>(),
        get<ServiceRequestSyncInterface>(),
        get<PelnetixDataRepositoryInterface>(),
        get<AllActivitySyncHelperInterface>(),
        get<SearchManager>(),
    )

/**
 * Each get runs only when this factory is invoked, not when the module loads. A missing definition
 * therefore fails at first injection.
 */
private fun Scope.createServiceRequestPush(): ServiceRequestPushInterface =
    ServiceRequestPush(
        get<ConfigCacheInterface>(),
        get<ServiceRequestDomainItemUtilInterface>(),
        get<CustomFieldConfigInterface>(),
        get<CommentsSyncInterface>(),
        get<CostsSyncInterface>(),
        get<CommonUtilInterface>(),
    )

/**
 * This depends on the three case configuration types built below, so all three must be resolvable
 * from the same scope.
 */
private fun Scope.createCaseTemplateSync(): CaseTemplateSyncInterface =
    CaseTemplateSync(
        get<CredentialsServiceInterface>(),
        get<ConfigCacheInterface>(),
        get<CaseConfigurationsInterface>(),
        get<CaseTaskConfigurationsInterface>(),
        get<CaseViolationConfigurationsInterface>(),
    )

private fun Scope.createCaseSync(): CaseSyncInterface =
    CaseSync(
        get<CredentialsServiceInterface>(),
        get<AllActivitySyncHelperInterface>(),
        get<PelnetixServiceInterface>(),
        get<AttachmentRepositoryInterface>(),
        get<CaseDomainItemUtilInterface>(),
    )

/**
 * These take the cache first and the credentials second, the reverse of the other case builders.
 * Because each get names its type, the compiler rejects a swapped pair.
 */
private fun Scope.createCaseConfigurations(): CaseConfigurationsInterface =
    CaseConfigurations(
        get<ConfigCacheInterface>(),
        get<CredentialsServiceInterface>(),
    )

private fun Scope.createCaseTaskConfigurations(): CaseTaskConfigurationsInterface =
    CaseTaskConfigurations(
        get<ConfigCacheInterface>(),
        get<CredentialsServiceInterface>(),
    )

private fun Scope.createCaseViolationConfigurations(): CaseViolationConfigurationsInterface =
    CaseViolationConfigurations(
        get<ConfigCacheInterface>(),
        get<CredentialsServiceInterface>(),
    )

/**
 * Both ConfigCacheInterface arguments come from one definition. Whether they are the same object
 * depends on how that definition is registered.
 */
private fun Scope.createCaseDomainItemUtil(): CaseDomainItemUtilInterface =
    CaseDomainItemUtil(
        get<CredentialsServiceInterface>(),
        get<ConfigCacheInterface>(),
        get<ConfigCacheInterface>(),
    )
