/*
 * Registers Koin bindings that build data-layer repositories and sync helpers as lazily created
 * singletons, each keyed by an interface type. Each factory lambda gets its constructor arguments
 * through get(), so every consumer of a type bound as a single here receives the same object. For
 * example, the file dependencies helper, comments sync and costs sync are each shared this way.
 * Koin resolves on first request, so the order of declarations inside the block does not matter.
 * Every requested type must still be registered in the started Koin application, or creation
 * throws at first use. As an actual declaration, it supplies this platform's value for the
 * matching expect.
 */
package com.welvavex.di

import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.attachments.AttachmentRepository
import com.welvavex.data.repository.attachments.AttachmentRepositoryInterface
import com.welvavex.data.repository.documents.DocumentsRepository
import com.welvavex.data.repository.documents.DocumentsRepositoryInterface
import com.welvavex.data.repository.domainitem.DomainItemRepositoryInterface
import com.welvavex.data.repository.location.LocationRepository
import com.welvavex.data.repository.location.LocationRepositoryInterface
import com.welvavex.data.repository.util.ConnectivityUtil
import com.welvavex.data.repository.weather.WeatherRepository
import com.welvavex.data.repository.weather.WeatherRepositoryInterface
import com.welvavex.data.repository.workflow.WorkflowRepository
import com.welvavex.data.repository.workflow.WorkflowRepositoryInterface
import com.welvavex.data.sync.cityworkssync.AllActivitySyncHelperInterface
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.CommentsSync
import com.welvavex.data.sync.cityworkssync.CommentsSyncInterface
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.data.sync.cityworkssync.costs.CostsSync
import com.welvavex.data.sync.cityworkssync.costs.CostsSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionPush
import com.welvavex.data.sync.cityworkssync.inspections.InspectionPushInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionsDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestDomainItemUtil
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.workorders.CustomFieldConfigInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderPush
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderPushInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTasksInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrdersDomainItemUtilInterface
import com.welvavex.data.sync.common.AttachmentSyncInterface
import com.welvavex.data.sync.common.AttachmentsSync
import com.welvavex.data.sync.forms.SmartFormsDomainItemUtilInterface
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.location.UnityLocationManagerInterface
import com.welvavex.presenter.map.MapRepository
import com.welvavex.presenter.settings.SettingsManagerInterface
import com.welvavex.storage.FileDependenciesHelper
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.storage.FileStorage
import com.welvavex.storage.FileViewHelperInterface
import com.welvavex.weather.WeatherServiceInterface

import kotlinx.coroutines.CoroutineDispatcher
import org.koin.dsl.module

// Singletons for the document, location, weather, attachment, workflow, comment, cost,
// inspection, work order and service request repositories and sync helpers, resolving
// their dependencies from the scope.
actual val dataModule = module {
    // The dispatcher is looked up by type alone, with no qualifier. The repository therefore runs
    // on whatever unqualified CoroutineDispatcher binding the scope holds.
    single<DocumentsRepositoryInterface> {
        DocumentsRepository(
            get<CoroutineDispatcher>(),
            get<ConnectivityUtil>(),
            get<FileDependenciesHelperInterface>(),
            get<CredentialsServiceInterface>(),
            get<GlobalDataRepositoryInterface>(),
        )
    }

    // Built from the location manager and the settings manager, both resolved from the scope when
    // this is first requested.
    single<LocationRepositoryInterface> {
        LocationRepository(get<UnityLocationManagerInterface>(), get<SettingsManagerInterface>())
    }

    // The repository wraps only the weather service and takes nothing else.
    single<WeatherRepositoryInterface> {
        WeatherRepository(get<WeatherServiceInterface>())
    }

    // AttachmentRepositoryInterface is declared below this binding. That works because this lambda
    // runs only when AttachmentSyncInterface is first requested. MapRepository is requested by its
    // concrete class, so it must be bound under that exact type rather than an interface.
    single<AttachmentSyncInterface> {
        AttachmentsSync(
            get<AttachmentRepositoryInterface>(),
            get<FileDependenciesHelperInterface>(),
            get<PelnetixServiceInterface>(),
            get<SmartFormsDomainItemUtilInterface>(),
            get<ConfigCacheInterface>(),
            get<MapRepository>(),
        )
    }

    // Receives the same FileDependenciesHelperInterface instance as AttachmentsSync, since both
    // resolve the single binding below.
    single<AttachmentRepositoryInterface> {
        AttachmentRepository(get<ConfigCacheInterface>(), get<FileDependenciesHelperInterface>())
    }

    // This one instance goes to the documents, attachment, attachment sync and workflow bindings,
    // so all four receive the same object.
    single<FileDependenciesHelperInterface> {
        FileDependenciesHelper(get<FileStorage>(), get<FileViewHelperInterface>())
    }

    // Combines the config cache, domain item repository and shared file helper. Arguments are
    // passed positionally, so their order must follow the constructor's parameters.
    single<WorkflowRepositoryInterface> {
        WorkflowRepository(
            get<ConfigCacheInterface>(),
            get<DomainItemRepositoryInterface>(),
            get<FileDependenciesHelperInterface>(),
        )
    }

    // Takes no dependencies. Its single instance is passed to both InspectionPush and
    // WorkOrderPush.
    single<CommentsSyncInterface> { CommentsSync() }

    // As with comments sync, this one instance is shared by the inspection and work order push
    // bindings.
    single<CostsSyncInterface> { CostsSync(get<ConfigCacheInterface>()) }

    // Only the inspection push needs AllActivitySyncHelperInterface. The work order push below
    // does not take it.
    single<InspectionPushInterface> {
        InspectionPush(
            get<AllActivitySyncHelperInterface>(),
            get<CommonUtilInterface>(),
            get<CommentsSyncInterface>(),
            get<CostsSyncInterface>(),
            get<ConfigCacheInterface>(),
            get<InspectionsDomainItemUtilInterface>(),
        )
    }

    // Shares the comments and costs sync instances with InspectionPush. It also takes custom field
    // config and work order tasks, which the inspection push does not use.
    single<WorkOrderPushInterface> {
        WorkOrderPush(
            get<CommonUtilInterface>(),
            get<CommentsSyncInterface>(),
            get<CostsSyncInterface>(),
            get<ConfigCacheInterface>(),
            get<WorkOrdersDomainItemUtilInterface>(),
            get<CustomFieldConfigInterface>(),
            get<WorkOrderTasksInterface>(),
        )
    }

    // Bound only under its interface, so asking Koin for the concrete ServiceRequestDomainItemUtil
    // class finds no definition.
    single<ServiceRequestDomainItemUtilInterface> {
        ServiceRequestDomainItemUtil(
            get<ConfigCacheInterface>(),
            get<CustomFieldConfigInterface>(),
            get<CredentialsServiceInterface>(),
        )
    }
}
