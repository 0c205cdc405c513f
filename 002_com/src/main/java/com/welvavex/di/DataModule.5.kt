/*
 * Declares a Koin module with three singleton definitions, each bound to an interface type and
 * built by passing container-resolved dependencies to a concrete constructor. Each get call
 * resolves one argument by its requested type when the definition is first requested, not when the
 * module is loaded. A type the container cannot resolve therefore fails at that first request, and
 * the exception reaches the caller. Several types, such as ConfigCacheInterface and
 * CommonUtilInterface, are requested by more than one definition, so those consumers share
 * whatever instance the container supplies for that type.
 */
package com.welvavex.di

import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.FormDefinitionUtil
import com.welvavex.data.repository.FormDefinitionUtilInterface
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.domainitem.FilterConfigHelperInterface
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.sync.cityworkssync.AllActivitySyncHelper
import com.welvavex.data.sync.cityworkssync.AllActivitySyncHelperInterface
import com.welvavex.data.sync.cityworkssync.AllActivitySyncInterface
import com.welvavex.data.sync.cityworkssync.PelnetixDataRepository
import com.welvavex.data.sync.cityworkssync.PelnetixDataRepositoryInterface
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.CommonConfigSyncInterface
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseTaskConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseTemplateSyncInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionTemplatesSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionsDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.inspections.observations.ObservationDefinitionsInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestTemplateSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.CustomFieldConfigInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTasksInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTemplatesSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrdersDomainItemUtilInterface
import com.welvavex.data.sync.common.AssetConfigurationInterface
import com.welvavex.data.sync.common.AttachmentSyncInterface
import com.welvavex.data.sync.common.SyncState
import com.welvavex.data.sync.forms.SmartFormsConfigurationInterface
import com.welvavex.data.sync.forms.SmartFormsSync
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.storage.FileDependenciesHelperInterface
import org.koin.core.module.Module
import org.koin.dsl.module

// Koin definitions that build the activity sync helper,
// the Pelnetix data repository and the form definition utility from their dependencies.
val dataModule: Module = module {
    // Bound only to AllActivitySyncHelperInterface. A request for AllActivitySyncInterface is a
    // different type and does not match this definition. A request for the concrete
    // AllActivitySyncHelper does not match it either.
    single<AllActivitySyncHelperInterface> {
        // The fourteen arguments are positional, so each get must stay in the slot of the
        // constructor parameter it feeds. Adding or reordering a constructor parameter means
        // editing this list to match.
        AllActivitySyncHelper(
            get<ConfigCacheInterface>(),
            get<CommonUtilInterface>(),
            get<CommonConfigSyncInterface>(),
            get<CaseDomainItemUtilInterface>(),
            get<ObservationDefinitionsInterface>(),
            get<WorkOrderTemplatesSyncInterface>(),
            get<InspectionTemplatesSyncInterface>(),
            get<ServiceRequestTemplateSyncInterface>(),
            get<CustomFieldConfigInterface>(),
            get<InspectionsDomainItemUtilInterface>(),
            get<WorkOrdersDomainItemUtilInterface>(),
            get<ServiceRequestDomainItemUtilInterface>(),
            get<FilterConfigHelperInterface>(),
            get<WorkOrderTasksInterface>()
        )
    }

    // Registered only under PelnetixDataRepositoryInterface, so callers must request the
    // interface. A request for the concrete PelnetixDataRepository finds no definition. Created
    // once and reused for the life of the container.
    single<PelnetixDataRepositoryInterface> {
        // The twenty-six arguments are positional and must match the constructor's parameter
        // order. SmartFormsSync and SyncState are requested as concrete classes rather than
        // interfaces, so the container must hold definitions under exactly those types. Nine of
        // these types are also requested by the activity sync helper above: ConfigCacheInterface,
        // CommonUtilInterface, CommonConfigSyncInterface, WorkOrderTemplatesSyncInterface,
        // InspectionTemplatesSyncInterface, ServiceRequestTemplateSyncInterface,
        // CustomFieldConfigInterface and WorkOrderTasksInterface, among others.
        PelnetixDataRepository(
            get<CaseConfigurationsInterface>(),
            get<CaseTaskConfigurationsInterface>(),
            get<CaseViolationConfigurationsInterface>(),
            get<CaseTemplateSyncInterface>(),
            get<PelnetixServiceInterface>(),
            get<SmartFormsSync>(),
            get<InspectionTemplatesSyncInterface>(),
            get<InspectionConfigurationsInterface>(),
            get<WorkOrderTemplatesSyncInterface>(),
            get<WorkOrderTasksInterface>(),
            get<ServiceRequestTemplateSyncInterface>(),
            get<CustomFieldConfigInterface>(),
            get<WorkOrderConfigurationsInterface>(),
            get<ServiceRequestConfigurationsInterface>(),
            get<AssetConfigurationInterface>(),
            get<SmartFormsConfigurationInterface>(),
            get<AllActivitySyncInterface>(),
            get<CommonConfigSyncInterface>(),
            get<ConfigCacheInterface>(),
            get<MapHelperInterface>(),
            get<AttachmentSyncInterface>(),
            get<CredentialsServiceInterface>(),
            get<SyncState>(),
            get<GlobalDataRepositoryInterface>(),
            get<FileDependenciesHelperInterface>(),
            get<CommonUtilInterface>()
        )
    }

    // Bound only to FormDefinitionUtilInterface, so callers must request the interface type to
    // receive the shared instance.
    single<FormDefinitionUtilInterface> {
        // The config cache is the only dependency, so this definition resolves once
        // ConfigCacheInterface is resolvable.
        FormDefinitionUtil(
            get<ConfigCacheInterface>()
        )
    }

}
