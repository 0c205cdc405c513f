/*
 * Builds two data-layer objects from a Koin scope. Each function asks the scope for its
 * collaborators by interface type, passes them by position to a concrete constructor and returns
 * the result as its interface. The queries builder asks for a ServiceRequestSyncInterface, which
 * is the type the service request builder returns. So the sync objects must be resolvable in the
 * scope before a queries repository can be built.
 */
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
 * Each scope.get call resolves by its type argument. If any requested type has no definition in
 * the scope, Koin throws, and no ServiceRequestSync is returned.
 */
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
    // The arguments are positional, so their order must follow the ServiceRequestSync constructor.
    // The attachment repository is resolved inline as the sixth and last argument.
    return ServiceRequestSync(csi, csi1, cci, aashi, srdiui, scope.get<AttachmentRepositoryInterface>())
}

/**
 * Gathers the sync objects for cases, inspections, work orders and service requests, plus the
 * config cache, the Pelnetix data repository and the activity helper, into one QueriesRepository.
 */
internal fun createQueriesRepository(
    scope: Scope,
    params: ParametersHolder
): QueriesRepositoryInterface {
    val cci = scope.get<ConfigCacheInterface>()
    // Here csi is the case sync, not the credentials service it names in createServiceRequestSync.
    val csi = scope.get<CaseSyncInterface>()
    val isi = scope.get<InspectionSyncInterface>()
    val wosi = scope.get<WorkOrderSyncInterface>()
    // Whatever definition the scope holds for ServiceRequestSyncInterface supplies this value.
    // Building a queries repository therefore also builds or reuses a service request sync and all
    // of its dependencies.
    val srsi = scope.get<ServiceRequestSyncInterface>()
    val cdri = scope.get<PelnetixDataRepositoryInterface>()
    // All seven arguments are positional. The activity helper is resolved inline and must stay
    // last to match the constructor.
    return QueriesRepository(cci, csi, isi, wosi, srsi, cdri, scope.get<AllActivitySyncHelperInterface>())
}
