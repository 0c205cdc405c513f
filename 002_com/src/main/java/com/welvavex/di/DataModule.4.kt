/*
 * Declares a Koin module of singletons that assemble the work order sync stack and the
 * all-activity sync that combines it with case, inspection and service request sync. Koin builds
 * each single lazily on its first request, so a binding may depend on one declared later in the
 * block. Resolving AllActivitySyncInterface pulls in WorkOrderSync, which builds
 * WorkOrdersDomainItemUtil and, through it, CustomFieldConfig and WorkOrderTasks. Within one Koin
 * container, every consumer of an interface bound here receives the same object.
 */
package com.welvavex.di

import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attachments.AttachmentRepositoryInterface
import com.welvavex.data.sync.cityworkssync.AllActivitySync
import com.welvavex.data.sync.cityworkssync.AllActivitySyncHelperInterface
import com.welvavex.data.sync.cityworkssync.AllActivitySyncInterface
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.CommonConfigSyncInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.cases.CasePushInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionPushInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionsDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestPushInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.CustomFieldConfig
import com.welvavex.data.sync.cityworkssync.workorders.CustomFieldConfigInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderAttributeDefinitions
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderAttributeDefinitionsInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderPushInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderSync
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTasks
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTasksInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrdersDomainItemUtil
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrdersDomainItemUtilInterface
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import org.koin.dsl.module

// Koin singletons that build the work order, task, custom field and all-activity sync objects.
val dataModule = module {

    // ConfigCacheInterface and CommonConfigSyncInterface are not bound in this module, so another
    // loaded module must provide them before this single is first requested.
    single<WorkOrderConfigurationsInterface> {
        WorkOrderConfigurations(
            get<ConfigCacheInterface>(),
            get<CommonConfigSyncInterface>(),
            get<WorkOrderAttributeDefinitionsInterface>()
        )
    }

    // This single is injected into WorkOrderConfigurations above. Declaring it after its consumer
    // works because Koin resolves definitions on first get, not at module load.
    single<WorkOrderAttributeDefinitionsInterface> {
        WorkOrderAttributeDefinitions(
            get<ConfigCacheInterface>(),
            get<CredentialsServiceInterface>()
        )
    }

    // WorkOrderSync and AllActivitySync both receive this one instance, so any state it keeps is
    // shared between them.
    single<WorkOrdersDomainItemUtilInterface> {
        WorkOrdersDomainItemUtil(
            get<ConfigCacheInterface>(),
            get<CustomFieldConfigInterface>(),
            get<WorkOrderTasksInterface>(),
            get<CredentialsServiceInterface>()
        )
    }

    // AllActivitySyncHelperInterface, PelnetixServiceInterface and AttachmentRepositoryInterface
    // are not bound here. They must come from a module loaded with this one, or get throws when
    // this single is first created.
    single<WorkOrderSyncInterface> {
        // The domain item util comes from the single above. Creating this object first therefore
        // also creates CustomFieldConfig and WorkOrderTasks, if they do not exist yet.
        WorkOrderSync(
            get<CredentialsServiceInterface>(),
            get<PelnetixServiceInterface>(),
            get<ConfigCacheInterface>(),
            get<AllActivitySyncHelperInterface>(),
            get<WorkOrdersDomainItemUtilInterface>(),
            get<AttachmentRepositoryInterface>()
        )
    }

    // This single is needed only by WorkOrdersDomainItemUtil here. It is created when that util is
    // first resolved.
    single<WorkOrderTasksInterface> {
        WorkOrderTasks(
            get<PelnetixServiceInterface>(),
            get<ConfigCacheInterface>()
        )
    }

    // This single depends only on the config cache and is consumed by WorkOrdersDomainItemUtil.
    single<CustomFieldConfigInterface> {
        CustomFieldConfig(
            get<ConfigCacheInterface>()
        )
    }

    // Of the fifteen dependencies, only WorkOrderSyncInterface and
    // WorkOrdersDomainItemUtilInterface are bound in this module. The case, inspection and service
    // request bindings, together with WorkOrderPushInterface, must come from other loaded modules,
    // or creating this single throws.
    single<AllActivitySyncInterface> {
        AllActivitySync(
            get<CasePushInterface>(),
            get<CaseSyncInterface>(),
            get<CredentialsServiceInterface>(),
            get<AllActivitySyncHelperInterface>(),
            get<InspectionSyncInterface>(),
            get<InspectionPushInterface>(),
            get<WorkOrderSyncInterface>(),
            get<WorkOrderPushInterface>(),
            get<ServiceRequestSyncInterface>(),
            get<ServiceRequestPushInterface>(),
            get<CaseDomainItemUtilInterface>(),
            get<InspectionsDomainItemUtilInterface>(),
            get<WorkOrdersDomainItemUtilInterface>(),
            get<ServiceRequestDomainItemUtilInterface>(),
            get<ConfigCacheInterface>()
        )
    }

}
