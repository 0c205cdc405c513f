package com.welvavex.di

import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attachments.AttachmentRepository
import com.welvavex.data.repository.attachments.AttachmentRepositoryInterface
import com.welvavex.data.repository.domainitem.DomainItemRepositoryInterface
import com.welvavex.data.repository.domainitem.QueriesRepository
import com.welvavex.data.repository.domainitem.QueriesRepositoryInterface
import com.welvavex.data.repository.workflow.WorkflowRepository
import com.welvavex.data.repository.workflow.WorkflowRepositoryInterface
import com.welvavex.data.sync.cityworkssync.AllActivitySyncHelperInterface
import com.welvavex.data.sync.cityworkssync.PelnetixDataRepositoryInterface
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.CommentsSync
import com.welvavex.data.sync.cityworkssync.CommentsSyncInterface
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseSyncInterface
import com.welvavex.data.sync.cityworkssync.costs.CostsSync
import com.welvavex.data.sync.cityworkssync.costs.CostsSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionPush
import com.welvavex.data.sync.cityworkssync.inspections.InspectionPushInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionsDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestDomainItemUtil
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestSync
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.CustomFieldConfigInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderPush
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderPushInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTasksInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrdersDomainItemUtilInterface
import com.welvavex.data.sync.common.AttachmentSyncInterface
import com.welvavex.data.sync.common.AttachmentsSync
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.presenter.map.MapRepository
import com.welvavex.storage.FileDependenciesHelper
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.storage.FileStorage
import com.welvavex.storage.FileViewHelperInterface
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * params is never read here. Every dependency comes from the scope, so parameters passed at
 * injection time have no effect. Koin throws if a requested type has no definition in the scope.
 */
internal fun createAttachmentSync(scope: Scope, params: ParametersHolder): AttachmentSyncInterface {
    val ari = scope.get<AttachmentRepositoryInterface>()
    val fdhi = scope.get<FileDependenciesHelperInterface>()
    val csi = scope.get<PelnetixServiceInterface>()
    val cci = scope.get<ConfigCacheInterface>()
    // Arguments are positional and must follow the AttachmentsSync constructor order, with the map
    // repository last.
    return AttachmentsSync(ari, fdhi, csi, cci, scope.get<MapRepository>())
}

internal fun createAttachmentRepository(
    scope: Scope,
    params: ParametersHolder
): AttachmentRepositoryInterface {
    val cci = scope.get<ConfigCacheInterface>()
    val diri = scope.get<DomainItemRepositoryInterface>()
    // FileDependenciesHelperInterface is also built in this file, from FileStorage and
    // FileViewHelperInterface, so both must resolve for this repository to be created.
    return AttachmentRepository(cci, diri, scope.get<FileDependenciesHelperInterface>())
}

internal fun createFileDependenciesHelper(
    scope: Scope,
    params: ParametersHolder
): FileDependenciesHelperInterface {
    val storage = scope.get<FileStorage>()
    return FileDependenciesHelper(storage, scope.get<FileViewHelperInterface>())
}

internal fun createWorkflowRepository(
    scope: Scope,
    params: ParametersHolder
): WorkflowRepositoryInterface {
    val cci = scope.get<ConfigCacheInterface>()
    val diri = scope.get<DomainItemRepositoryInterface>()
    return WorkflowRepository(cci, diri, scope.get<FileDependenciesHelperInterface>())
}

/**
 * CommentsSync takes nothing from the scope, so its creation cannot fail on a missing definition.
 */
internal fun createCommentsSync(scope: Scope, params: ParametersHolder): CommentsSyncInterface {
    return CommentsSync()
}

internal fun createCostsSync(scope: Scope, params: ParametersHolder): CostsSyncInterface {
    return CostsSync(scope.get<ConfigCacheInterface>())
}

internal fun createInspectionPush(
    scope: Scope,
    params: ParametersHolder
): InspectionPushInterface {
    val aashi = scope.get<AllActivitySyncHelperInterface>()
    val cui = scope.get<CommonUtilInterface>()
    // csi is CommentsSyncInterface and csi1 is CostsSyncInterface. They must reach InspectionPush
    // in that order: comments before costs.
    val csi = scope.get<CommentsSyncInterface>()
    val csi1 = scope.get<CostsSyncInterface>()
    val cci = scope.get<ConfigCacheInterface>()
    return InspectionPush(aashi, cui, csi, csi1, cci, scope.get<InspectionsDomainItemUtilInterface>())
}

internal fun createWorkOrderPush(
    scope: Scope,
    params: ParametersHolder
): WorkOrderPushInterface {
    val cui = scope.get<CommonUtilInterface>()
    val csi = scope.get<CommentsSyncInterface>()
    // As in the inspection push, csi1 holds the costs sync and follows the comments sync in the
    // constructor call.
    val csi1 = scope.get<CostsSyncInterface>()
    val cci = scope.get<ConfigCacheInterface>()
    val wodiui = scope.get<WorkOrdersDomainItemUtilInterface>()
    val cfci = scope.get<CustomFieldConfigInterface>()
    return WorkOrderPush(cui, csi, csi1, cci, wodiui, cfci, scope.get<WorkOrderTasksInterface>())
}

internal fun createServiceRequestDomainItemUtil(
    scope: Scope,
    params: ParametersHolder
): ServiceRequestDomainItemUtilInterface {
    val cci = scope.get<ConfigCacheInterface>()
    val cfci = scope.get<CustomFieldConfigInterface>()
    return ServiceRequestDomainItemUtil(cci, cfci, scope.get<CredentialsServiceInterface>())
}

internal fun createServiceRequestSync(
    scope: Scope,
    params: ParametersHolder
): ServiceRequestSyncInterface {
    // Here csi is the credentials service and csi1 is the Pelnetix service. In the push factories
    // the same names mean comments and costs, so check each type before reordering arguments.
    val csi = scope.get<CredentialsServiceInterface>()
    val csi1 = scope.get<PelnetixServiceInterface>()
    val cci = scope.get<ConfigCacheInterface>()
    val aashi = scope.get<AllActivitySyncHelperInterface>()
    val srdiui = scope.get<ServiceRequestDomainItemUtilInterface>()
    return ServiceRequestSync(csi, csi1, cci, aashi, srdiui, scope.get<AttachmentRepositoryInterface>())
}

internal fun createQueriesRepository(
    scope: Scope,
    params: ParametersHolder
): QueriesRepositoryInterface {
    val cci = scope.get<ConfigCacheInterface>()
    val csi = scope.get<CaseSyncInterface>()
    val isi = scope.get<InspectionSyncInterface>()
    val wosi = scope.get<WorkOrderSyncInterface>()
    // Resolving the service request sync here also resolves everything that sync's own definition
    // requests.
    val srsi = scope.get<ServiceRequestSyncInterface>()
    val cdri = scope.get<PelnetixDataRepositoryInterface>()
    // Seven positional arguments, with the all-activity helper last. Keep them in constructor
    // order when adding or removing one.
    return QueriesRepository(cci, csi, isi, wosi, srsi, cdri, scope.get<AllActivitySyncHelperInterface>())
}
