/*
 * Declares the Koin dependency module that wires the data layer, registering utilities,
 * repositories and sync helpers as singletons. Most entries use single { ... }.bind<Interface>(),
 * so one lazily created instance answers requests for both its concrete class and its interface.
 * Constructor arguments come from get(), which Koin resolves from the expected parameter type when
 * the instance is first requested. Because of this, declaration order inside the module does not
 * matter, but a missing definition only surfaces as an error at that first lookup.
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
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestPushInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestSyncInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestTemplateSync
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestTemplateSyncInterface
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
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTemplatesSync
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTemplatesSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrdersDomainItemUtil
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrdersDomainItemUtilInterface
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * DAOs, the context and the other get() targets are not defined here. They must come from another
 * module loaded into the same Koin application, or resolving these singletons throws.
 */
val dataModule = module {

    // -------------------------------------------------------------------------
    // API Services
    // -------------------------------------------------------------------------

    single { createCitManagerService() }


    // -------------------------------------------------------------------------
    // Utils
    // -------------------------------------------------------------------------

    single {
        // The utilities take no dependencies, so they can be created whenever first injected,
        // without relying on anything else in the graph.
        DateTimeUtil()
    }.bind<DateTimeUtilInterface>()

    single {
        ContactUtil()
    }.bind<ContactUtilInterface>()

    single {
        Base64StringUtil()
    }.bind<Base64StringUtilInterface>()

    single {
        GeometryUtil()
    }.bind<GeometryUtilInterface>()

    // -------------------------------------------------------------------------
    // Repositories
    // -------------------------------------------------------------------------

    single {
        // Named arguments tie each get() to one constructor parameter, so Koin looks up the type
        // declared by that parameter, not the position of the call.
        WorkOrdersRepository(
            dao = get(),
            context = get(),
            syncRepo = get()
        )
    }.bind<WorkOrdersRepositoryInterface>()

    single {
        InspectionRepository(
            inspectionDao = get()
        )
    }.bind<InspectionRepositoryInterface>()

    single {
        ServiceRequestRepository(
            srdao = get()
        )
    }.bind<ServiceRequestRepositoryInterface>()

    single {
        CaseRepository(dao = get())
    }.bind<CaseRepositoryInterface>()

    // This entry is registered only under AttachmentRepositoryInterface, unlike its neighbours. A
    // request for the concrete repository type therefore finds no definition here. The instance is
    // built by the feature factory from six injected dependencies.
    single<AttachmentRepositoryInterface> {
        AttachmentFeatureModule.createAttachmentRepository(
            fileDao = get(),
            attachmentDao = get(),
            localFileUtil = get(),
            writeAccessChecker = get(),
            syncRepo = get(),
            reviewTypeConfigDao = get()
        )
    }

    // -------------------------------------------------------------------------
    // Sync / Push
    // -------------------------------------------------------------------------

    single {
        // As singletons, the sync objects are shared by every class that injects them, so any
        // state they hold is visible across those consumers.
        ServiceResourceImageSync(
            csi = get(),
            cit = get()
        )
    }.bind<ServiceResourceImageSyncInterface>()

    single {
        ServiceResourceSync(
            cit = get(),
            ent = get()
        )
    }.bind<ServiceResourceSyncInterface>()

    single {
        // The determineLatestTimeStampViewModel dependency is captured once, when this singleton
        // is first created, and kept for the lifetime of the Koin application.
        AllActivitySyncHelper(
            cbi = get(),
            assi = get(),
            determineLatestTimeStampViewModel = get()
            )
    }.bind<AllActivitySyncHelperInterface>()

    // The three positional get() calls are resolved by the parameter types of
    // createCommonConfigSync in order. Reordering that function's parameters changes which
    // definitions are fetched.
    single { createCommonConfigSync(get(),get(),get()) }.bind<CommonConfigSyncInterface>()
}
