/*
 * Pushes locally created and edited domain items to the Pelnetix service and pulls cases,
 * inspections, work orders, service requests, their linked activities and saved queries into the
 * work database. Each push sends new items first and then updated ones. Each pushed item is routed
 * by the source its domainitemtype_id maps to in the config cache. The sync methods store the
 * items they download in instance fields. syncRelatedActivities reads the inspection, work order
 * and service request fields, so it only sees what syncInspections, syncWorkorders and
 * syncServiceRequests stored earlier on the same instance. syncSavedQueries is independent: it
 * rewrites the saved query table and clears the result rows of queries the server no longer
 * returns.
 */
package com.welvavex.data.sync.cityworkssync

import pelnetix.CWSavedQueries
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.WorkDatabaseUtil
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.cases.CasePushInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionPushInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionsDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestPushInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderPushInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrdersDomainItemUtilInterface
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.StringUtils
import com.welvavex.kmp.util.ValueUtils
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.info
import com.welvavex.work.WorkDatabase
import tables.DomainItem

/**
 * Pushes local changes to Pelnetix and pulls cases, inspections, work orders, service requests
 * and saved queries into the work database. The domain item lists below carry state from one sync
 * call to the next, so an instance is meant to be reused across a whole sync run.
 */
@Suppress("TooManyFunctions", "LongMethod")
class AllActivitySync(
    private val casePush: CasePushInterface,
    private val caseSync: CaseSyncInterface,
    private val credentials: CredentialsServiceInterface,
    private val allActivitySyncHelper: AllActivitySyncHelperInterface,
    private val inspectionSync: InspectionSyncInterface,
    private val inspectionPush: InspectionPushInterface,
    private val workOrderSync: WorkOrderSyncInterface,
    private val workOrderPush: WorkOrderPushInterface,
    private val serviceRequestSync: ServiceRequestSyncInterface,
    private val serviceRequestPush: ServiceRequestPushInterface,
    private val caseDomainItemUtil: CaseDomainItemUtilInterface,
    private val inspectionsDomainItemUtil: InspectionsDomainItemUtilInterface,
    private val workOrdersDomainItemUtil: WorkOrdersDomainItemUtilInterface,
    private val serviceRequestDomainItemUtil: ServiceRequestDomainItemUtilInterface,
    private val configCache: ConfigCacheInterface
) : AllActivitySyncInterface, DbClient {

    /**
     * Supplied by the injectDB delegate rather than the constructor; used directly for
     * relationship and saved query tables.
     */
    private val workDatabase: WorkDatabase by injectDB()
    /**
     * Written by syncCases and read again only inside that call, for the attachment step.
     */
    private var caseDomainItems: List<DomainItem> = emptyList()
    private var caseTasksDomainItems: List<DomainItem> = emptyList()
    private var caseViolationsDomainItems: List<DomainItem> = emptyList()
    /**
     * The three lists below start empty and are replaced by their sync methods.
     * syncRelatedActivities reads them, so running it first starts link discovery with no known
     * ids.
     */
    private var inspectionDomainItems: List<DomainItem> = emptyList()
    private var workorderDomainItems: List<DomainItem> = emptyList()
    private var serviceRequestsDomainItems: List<DomainItem> = emptyList()

    companion object {
        const val DEFAULT_USER_QUERY_ID = -1
        // The query type strings below are matched exactly against a stored query's queryType in
        // syncSavedQueries to pick which result table to clear.
        const val CASE_OBJECT_QUERY_TYPE = "Case Object"
        const val CASE_TASK_QUERY_TYPE = "Case Task"
        const val CASE_VIOLATION_QUERY_TYPE = "Case Violations"
        const val INSPECTION_QUERY_TYPE = "Inspection"
        const val WORKORDER_QUERY_TYPE = "Work Order"
        const val SERVICE_REQUEST_QUERY_TYPE = "Service Request"
        var downloadingQueryId: Int? = null
    }

    /**
     * New items are pushed before updated ones, so an item created offline is sent first through
     * its push...AndUpdateLocal call before any update calls of this run.
     */
    override suspend fun push(pelnetixService: PelnetixServiceInterface) {
        val newDomainItems = mutableListOf<DomainItem>()
        newDomainItems.addAll(casePush.getNewDomainItems())
        newDomainItems.addAll(inspectionPush.getNewDomainItems())
        newDomainItems.addAll(workOrderPush.getNewDomainItems())
        newDomainItems.addAll(serviceRequestPush.getNewDomainItems())

        // Items with the same type id end up next to each other, highest type id first, before
        // each is pushed one at a time.
        val sortedNewDomainItems =
            newDomainItems.sortedByDescending { it.domainitemtype_id }
        for (domainItem in sortedNewDomainItems) {
            // The source map is read again for every item. A type id missing from it gives null,
            // which falls to the else branch, so that item is skipped without any push or log.
            when (configCache.getPelnetixDomainItemTypeSourceCache()[domainItem.domainitemtype_id]) {
                PelnetixDomainItemSource.PELNETIX_CASE -> casePush.pushNewCaseAndUpdateLocal(
                    pelnetixService,
                    domainItem
                )

                PelnetixDomainItemSource.PELNETIX_INSPECTION -> inspectionPush.pushNewInspectionAndUpdateLocal(
                    pelnetixService,
                    domainItem
                )

                PelnetixDomainItemSource.PELNETIX_WORKORDER -> workOrderPush.pushNewWorkOrderAndUpdateLocal(
                    pelnetixService,
                    domainItem
                )

                PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST -> serviceRequestPush.pushNewServiceRequestAndUpdateLocal(
                    pelnetixService,
                    domainItem
                )

                else -> {}
            }
        }

        // Case tasks and case violations only take part in the update phase; they have their own
        // sources in the when below but no new-item list above.
        val domainItems = mutableListOf<DomainItem>()

        domainItems.addAll(casePush.getUpdatedDomainItems())
        domainItems.addAll(casePush.getUpdatedDomainItemsForCaseTask())
        domainItems.addAll(casePush.getUpdatedDomainItemsForCaseViolation())
        domainItems.addAll(inspectionPush.getUpdatedDomainItems())
        domainItems.addAll(workOrderPush.getUpdatedDomainItems())
        domainItems.addAll(serviceRequestPush.getUpdatedDomainItems())

        // No sorting here: items go out in collection order, meaning cases, case tasks, case
        // violations, inspections, work orders and then service requests.
        for (domainItem in domainItems) {
            when (configCache.getPelnetixDomainItemTypeSourceCache()[domainItem.domainitemtype_id]) {
                PelnetixDomainItemSource.PELNETIX_CASE -> {
                    casePush.updateCase(pelnetixService, domainItem)
                }

                PelnetixDomainItemSource.PELNETIX_INSPECTION -> {
                    inspectionPush.updateInspection(pelnetixService, domainItem)
                }

                PelnetixDomainItemSource.PELNETIX_WORKORDER -> {
                    workOrderPush.updateWorkOrder(pelnetixService, domainItem)
                }

                // A service request is sent in three separate calls in this order. One failing
                // call throws out of push before the later ones run, unless the callee handles it.
                PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST -> {
                    serviceRequestPush.updateServiceRequest(pelnetixService, domainItem)
                    serviceRequestPush.updateServiceRequestCoordinates(pelnetixService, domainItem)
                    serviceRequestPush.updateServiceRequestCallerInfo(pelnetixService, domainItem)
                }

                PelnetixDomainItemSource.PELNETIX_CASE_TASK -> {
                    casePush.updateCaseTask(pelnetixService, domainItem)
                }

                PelnetixDomainItemSource.PELNETIX_CASE_VIOLATION -> {
                    casePush.updateCaseViolation(pelnetixService, domainItem)
                }

                null -> {
                }
            }
        }
    }

    override suspend fun syncCases(pelnetixService: PelnetixServiceInterface) {
        // Returns before any field is written when permits are not licensed, so case lists from an
        // earlier call on this instance stay as they were.
        if (!ConfigDatabaseUtil.isPermitLicensed()) return

        //  Get Only Cases assigned to current user and employee.
        val currentUser = StringUtils.getStringOrDefault(credentials.getUserId())
        // Defaults here come from the ValueUtils and StringUtils helpers, while the other sync
        // methods use "" and 0 inline.
        val employeeSid = ValueUtils.getIntOrDefault(credentials.getPelnetixEmployeeSid())

        // Fetch and Persist Cases Data.
        caseDomainItems = caseSync.syncCases(pelnetixService, currentUser, employeeSid)

        // Fetch and Persist Case Tasks Data
        caseTasksDomainItems = caseSync.syncCaseTasks(pelnetixService, currentUser, employeeSid)
        // Only external ids that ValueUtils.getIntOrNull turns into an Int are passed; items
        // without a usable id are left out of the list rather than failing the sync.
        caseDomainItemUtil.validateAndRemoveCaseTasks(
            caseTasksDomainItems.mapNotNull { ValueUtils.getIntOrNull(it.externaldomainitemid) }
        )

        // Fetch and Persist Case Violations Data
        caseViolationsDomainItems =
            caseSync.syncCaseViolations(pelnetixService, currentUser, employeeSid)
        caseDomainItemUtil.validateAndRemoveCaseViolations(
            caseViolationsDomainItems.mapNotNull { ValueUtils.getIntOrNull(it.externaldomainitemid) }
        )

        // Cases are validated only after tasks and violations have been fetched and validated.
        caseDomainItemUtil.validateAndRemoveCases(
            caseDomainItems.mapNotNull { ValueUtils.getIntOrNull(it.externaldomainitemid) }
        )
        // With no cases nothing more is done. Case tasks then get no attachment pass even if some
        // were downloaded.
        if (caseDomainItems.isEmpty()) return

        // Fetch and Persist Cases Attachment.
        info("Fetch and Persist Case Attachments")
        // Tasks are passed with the cases so their attachments are handled in the same call.
        caseSync.persistCaseAttachments(caseDomainItems, caseTasksDomainItems)
    }

    /**
     * Attachments are fetched before the id validation step. The same validation runs again in
     * syncRelatedActivities with the linked inspections added.
     */
    override suspend fun syncInspections(pelnetixService: PelnetixServiceInterface) {

        val currentUser = credentials.getUserId() ?: ""
        val employeeSid = credentials.getPelnetixEmployeeSid()?.toInt() ?: 0

        // Fetch and Persist Inspections Data
        inspectionDomainItems =
            inspectionSync.sync(pelnetixService, currentUser, employeeSid)

        // Fetch and Persist Inspections File Attachment Data
        if (inspectionDomainItems.isNotEmpty()) {
            info("Fetch and Persist Inspection Attachments")
            inspectionSync.persistInspectionAttachments(inspectionDomainItems)
        }

        // Ids go through toInt here, while syncWorkorders passes its external ids unconverted.
        inspectionsDomainItemUtil.validateAndRemoveInspections(
            inspectionDomainItems.mapNotNull { it.externaldomainitemid?.toInt() }
        )
    }

    override suspend fun syncWorkorders(pelnetixService: PelnetixServiceInterface) {
        val currentUser = credentials.getUserId() ?: ""
        val employeeSid = credentials.getPelnetixEmployeeSid()?.toInt() ?: 0

        // Fetch and Persist Workorders Data
        workorderDomainItems = workOrderSync.sync(pelnetixService, currentUser, employeeSid)

        // Fetch and Persist Workorder Attachments
        if (workorderDomainItems.isNotEmpty()) {
            info("Fetch and Persist WorkOrder Attachments")
            workOrderSync.fetchAndPersistAttachments(pelnetixService, workorderDomainItems)
        }

        // The work order external ids are passed exactly as stored, with no numeric conversion.
        workOrdersDomainItemUtil.validateAndRemoveWorkorders(
            workorderDomainItems.mapNotNull { it.externaldomainitemid }
        )
    }

    override suspend fun syncServiceRequests(pelnetixService: PelnetixServiceInterface) {
        val currentUser = credentials.getUserId() ?: ""
        val employeeSid = credentials.getPelnetixEmployeeSid()?.toInt() ?: 0

        // Fetch and Persist ServiceRequest Data
        serviceRequestsDomainItems =
            serviceRequestSync.sync(pelnetixService, currentUser, employeeSid)

        // Fetch and Persist Service Request Attachments
        if (serviceRequestsDomainItems.isNotEmpty()) {
            info("Persist ServiceRequest Attachments...")
            serviceRequestSync.fetchAndPersistAttachments(serviceRequestsDomainItems)
        }

        // Service request ids are converted with toInt like the inspection ids.
        serviceRequestDomainItemUtil.validateAndRemoveServiceRequests(
            serviceRequestsDomainItems.mapNotNull { it.externaldomainitemid?.toInt() }
        )
    }

    /**
     * Starts from the items stored by the three activity syncs, follows their links through the
     * helper, and downloads linked activities not yet present, with userSid null. It then rebuilds
     * relationships, validates the combined lists, replaces completed relationship rows and
     * downloads attachments for the newly fetched items.
     */
    override suspend fun syncRelatedActivities(pelnetixService: PelnetixServiceInterface) {
        val currentUser = credentials.getUserId() ?: ""
        val employeeSid = credentials.getPelnetixEmployeeSid()?.toInt() ?: 0

        // Get Already Downloaded Relationships
        val domainItems =
            (inspectionDomainItems + workorderDomainItems + serviceRequestsDomainItems).toMutableList()
        // Known ids are taken from the stored lists as raw external ids, one list per activity
        // kind.
        val alreadyAvailableActivityIds = ActivityIds(
            inspectionActivityIds = inspectionDomainItems.mapNotNull { it.externaldomainitemid }.toMutableList(),
            workorderActivityIds = workorderDomainItems.mapNotNull { it.externaldomainitemid }.toMutableList(),
            serviceRequestActivityIds = serviceRequestsDomainItems.mapNotNull { it.externaldomainitemid }.toMutableList()
        )

        // The model passed in starts with empty id and link lists. The helper returns the filled
        // model with links found and ids that still need downloading.
        val activityIdLinkModel = allActivitySyncHelper.fetchActivityLinksRecursively(
            alreadyAvailableActivityIds = alreadyAvailableActivityIds,
            activityIdLinkModel = ActivityIdLinkModel(
                unavailableActivityIds = ActivityIds(mutableListOf(), mutableListOf(), mutableListOf()),
                activityLinks = ActivityLinks(mutableListOf(), mutableListOf(), mutableListOf())
            ),
            pelnetixService = pelnetixService,
            domainItems = domainItems
        )

        // Get Inspections Data for other Users
        val otherUserRelatedInspectionDomainItems: List<DomainItem> =
            (activityIdLinkModel.unavailableActivityIds.inspectionActivityIds).let {
                // The network fetch is skipped when no linked inspection is missing. Ids are
                // converted to Int here, while work order ids below are passed unchanged.
                if (it.isNotEmpty()) {
                    allActivitySyncHelper.fetchAndPersistInspections(
                        pelnetixService = pelnetixService,
                        activityIds = it.map { id ->
                            id.toInt()
                        },
                        currentUser = currentUser,
                        employeeSid = employeeSid,
                        userSid = null
                    )
                } else listOf()
            }
        debug("otherUserRelatedInspectionDomainItems $otherUserRelatedInspectionDomainItems ${otherUserRelatedInspectionDomainItems.size}")

        // Get Workorders Data for other Users
        val otherUserRelatedWorkorderDomainItems: List<DomainItem> =
            (activityIdLinkModel.unavailableActivityIds.workorderActivityIds).let {
                if (it.isNotEmpty()) {
                    allActivitySyncHelper.fetchAndPersistWorkorders(
                        pelnetixService = pelnetixService,
                        activityIds = it,
                        currentUser = currentUser,
                        employeeSid = employeeSid,
                        userSid = null
                    )
                } else listOf()
            }
        debug("otherUserRelatedWorkorderDomainItems $otherUserRelatedWorkorderDomainItems ${otherUserRelatedWorkorderDomainItems.size}")
        // Only work orders, and later service requests, are appended to domainItems;
        // clearExistingRelationships below therefore sees type ids from the stored lists plus
        // these two groups.
        domainItems.addAll(otherUserRelatedWorkorderDomainItems)

        // Get ServiceRequests Data for other Users
        val otherUserRelatedServiceRequestDomainItems: List<DomainItem> =
            activityIdLinkModel.unavailableActivityIds.serviceRequestActivityIds.let {
                if (it.isNotEmpty()) {
                    allActivitySyncHelper.fetchAndPersistServiceRequests(
                        pelnetixService = pelnetixService,
                        activityIds = it.map { id -> id.toInt() },
                        currentUser = currentUser,
                        employeeSid = employeeSid,
                        userSid = null
                    )
                } else listOf()
            }
        debug("otherUserRelatedServiceRequestDomainItems $otherUserRelatedServiceRequestDomainItems ${otherUserRelatedServiceRequestDomainItems.size}")
        domainItems.addAll(otherUserRelatedServiceRequestDomainItems)

        // Update the Relationships between the Activities
        val domainItemRelationShip = allActivitySyncHelper.createDomainItemRelationships(
            relatedActivityLinks = activityIdLinkModel.activityLinks.inspectionActivityLinks +
                activityIdLinkModel.activityLinks.workorderActivityLinks +
                activityIdLinkModel.activityLinks.serviceRequestActivityLinks,
            domainItems = (domainItems + otherUserRelatedInspectionDomainItems + otherUserRelatedWorkorderDomainItems + otherUserRelatedServiceRequestDomainItems)
        )

        // Clean up any stale Domain Items that may have been downloaded previously
        if ((inspectionDomainItems + otherUserRelatedInspectionDomainItems).isEmpty()) {
            inspectionsDomainItemUtil.validateAndRemoveInspections(listOf())
            info("No Inspections Found")
        } else {
            inspectionsDomainItemUtil.validateAndRemoveInspections(
                (inspectionDomainItems + otherUserRelatedInspectionDomainItems).mapNotNull {
                    it.externaldomainitemid?.toInt()
                }
            )
        }

        // Same pattern for work orders, with ids passed as stored.
        if ((workorderDomainItems + otherUserRelatedWorkorderDomainItems).isEmpty()) {
            workOrdersDomainItemUtil.validateAndRemoveWorkorders(listOf())
            info("No Workorders Found")
        } else {
            workOrdersDomainItemUtil.validateAndRemoveWorkorders(
                (workorderDomainItems + otherUserRelatedWorkorderDomainItems).mapNotNull {
                    it.externaldomainitemid
                }
            )
        }

        // Same pattern for service requests, with ids converted to Int.
        if ((serviceRequestsDomainItems + otherUserRelatedServiceRequestDomainItems).isEmpty()) {
            serviceRequestDomainItemUtil.validateAndRemoveServiceRequests(listOf())
            info("No ServiceRequest Found")
        } else {
            serviceRequestDomainItemUtil.validateAndRemoveServiceRequests(
                (serviceRequestsDomainItems + otherUserRelatedServiceRequestDomainItems).mapNotNull {
                    it.externaldomainitemid?.toInt()
                }
            )
        }

        // Delete existing relationship records for the Inspection, Workorder, and ServiceRequest domain items.
        clearExistingRelationships(domainItems)
        // Persist Relations
        WorkDatabaseUtil.insertDomainItemRelationShip(workDatabase, domainItemRelationShip)

        // Download file Attachments
        fetchAndPersistAttachments(
            pelnetixService = pelnetixService,
            inspectionDomainItems = otherUserRelatedInspectionDomainItems,
            workorderDomainItems = otherUserRelatedWorkorderDomainItems,
            serviceRequestsDomainItems = otherUserRelatedServiceRequestDomainItems
        )
    }

    /**
     * Each kind is handled only when its list is non-empty, and each kind logs before its call.
     * Only the work order call receives the service.
     */
    private suspend fun fetchAndPersistAttachments(
        pelnetixService: PelnetixServiceInterface,
        inspectionDomainItems: List<DomainItem>,
        workorderDomainItems: List<DomainItem>,
        serviceRequestsDomainItems: List<DomainItem>
    ) {
        if (inspectionDomainItems.isNotEmpty()) {
            info("Fetch and Persist Inspection Attachments")
            // Fetch and Persist Inspections File Attachment Data
            inspectionSync.persistInspectionAttachments(inspectionDomainItems)
        }

        if (workorderDomainItems.isNotEmpty()) {
            info("Fetch and Persist WorkOrder Attachments")
            workOrderSync.fetchAndPersistAttachments(pelnetixService, workorderDomainItems)
        }

        if (serviceRequestsDomainItems.isNotEmpty()) {
            info("Persist ServiceRequest Attachments...")
            serviceRequestSync.fetchAndPersistAttachments(serviceRequestsDomainItems)
        }
    }

    /**
     * For each distinct non-empty type id, looks up that type's attribute definitions under the
     * key (typeId, true). It deletes COMPLETE relationship rows whose parent is the
     * cw_inspections, cw_workorders or cw_servicerequests attribute. Deletion is by attribute
     * definition, so it covers every item of that type, not just those in the list; rows with
     * other statuses are kept.
     */
    @Suppress("NestedBlockDepth")
    private fun clearExistingRelationships(allDomainItems: List<DomainItem>) {
        // Delete existing relationship records for the Inspection, Workorder, and ServiceRequest domain items.
        val domainItemTypeIds = allDomainItems
            .map { it.domainitemtype_id }
            .distinct()

        // distinct above means ten items sharing one type id cause just one lookup and at most
        // three deletes.
        for (domainItemTypeId in domainItemTypeIds) {
            // Empty type ids are skipped before they can form a lookup key.
            if (domainItemTypeId.isNotEmpty()) {
                val formAttributes = configCache.getAttributeDefinitionsByDomainItemTypeCache()[
                    Pair(domainItemTypeId, true)
                ]
                // Types without cached definitions, or without one of the three attributes or an
                // attribute id, are left untouched.
                if (formAttributes != null) {
                    formAttributes["cw_inspections"]?.let {
                        it.id?.let { cwInspectionAttributeId ->
                            workDatabase.domainItemRelationshipQueries.deleteByParentAttributeDefinitionAndStatus(
                                parentAttributedefinitionId = cwInspectionAttributeId,
                                relationShipstatus = "COMPLETE"
                            )
                        }
                    }

                    formAttributes["cw_workorders"]?.let {
                        it.id?.let { cwWorkorderAttributeId ->
                            workDatabase.domainItemRelationshipQueries.deleteByParentAttributeDefinitionAndStatus(
                                parentAttributedefinitionId = cwWorkorderAttributeId,
                                relationShipstatus = "COMPLETE"
                            )
                        }
                    }

                    formAttributes["cw_servicerequests"]?.let {
                        it.id?.let { cwRequestAttributeId ->
                            workDatabase.domainItemRelationshipQueries.deleteByParentAttributeDefinitionAndStatus(
                                parentAttributedefinitionId = cwRequestAttributeId,
                                relationShipstatus = "COMPLETE"
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps each query's downloaded flag across the refresh, deletes result rows and query rows
     * for ids the server no longer returns, then writes every returned query inside one
     * transaction.
     */
    @Suppress("CyclomaticComplexMethod")
    override suspend fun syncSavedQueries(pelnetixService: PelnetixServiceInterface) {
        // Fetch Queries and Update queries in our DB
        val cwExistingSavedQueries = workDatabase.cWSavedQueriesQueries.selectAll().executeAsList()
        // Only queries already marked downloaded (isDownloaded == 1L) keep that mark after the
        // refresh.
        val alreadyDownloadedQueryIds = cwExistingSavedQueries.filter { it.isDownloaded == 1L }.map { it.id }
        // Only auto-load queries are requested, with isOwnerAndShared set to false.
        val cwQueries = pelnetixService.savedQueries(isOwnerAndShared = false, isAutoLoad = true)

        val dbQueries = mutableListOf<CWSavedQueries>()
        // A row is built for each server query. isDownloaded is 1 when its id was downloaded
        // before and 0 otherwise, and resultSummary is reset to null each time.
        cwQueries.forEach {
            dbQueries.add(
                CWSavedQueries(
                    createdBySid = it.createdBySid?.toLong(),
                    id = it.id?.toLong(),
                    isDownloaded = if (alreadyDownloadedQueryIds.contains(it.id?.toLong())) 1L else 0L,
                    name = it.name,
                    query = it.query,
                    queryType = it.queryType,
                    resultSummary = null
                )
            )
        }

        // Delete Local queries which are deleted from pelnetix server
        val dbSavedQueries = cwExistingSavedQueries.map { it.id }
        val queryIds = dbQueries.map { it.id }.toSet()
        // Ids stored locally but absent from the server reply. Example: local {5, 7, 9} and server
        // {7, 9, 11} give {5}; query 11 is only inserted.
        val queriesDeleted = dbSavedQueries - queryIds

        queriesDeleted.forEach {
            // Looks up the stored row for each removed id so its queryType can pick the result
            // table.
            val cwQuery = cwExistingSavedQueries.firstOrNull { item -> item.id == it }
            info("Query deleted in pelnetix server id: ${cwQuery?.id} type ${cwQuery?.queryType}")
            cwQuery?.let { query ->
                when (query.queryType) {
                    // Case Violations and Case Object both clear the case result table. A type not
                    // listed here deletes no results, but its query row is still deleted below.
                    CASE_TASK_QUERY_TYPE -> workDatabase.cWCaseTaskQueryResultsQueries.deleteByQueryId(query.id)
                    SERVICE_REQUEST_QUERY_TYPE -> workDatabase.cWServiceRequestQueryResultsQueries.deleteByQueryId(
                        query.id
                    )
                    CASE_VIOLATION_QUERY_TYPE -> workDatabase.cWCaseQueryResultsQueries.deleteByQueryId(query.id)
                    INSPECTION_QUERY_TYPE -> workDatabase.cWInspectionQueryResultsQueries.deleteByQueryId(query.id)
                    WORKORDER_QUERY_TYPE -> workDatabase.cWWorkOrderQueryResultsQueries.deleteByQueryId(query.id)
                    CASE_OBJECT_QUERY_TYPE -> workDatabase.cWCaseQueryResultsQueries.deleteByQueryId(query.id)
                }
            }
        }
        // Query rows are deleted after their result rows.
        workDatabase.cWSavedQueriesQueries.delete(queriesDeleted)
        // Update Local Queries.
        workDatabase.cWSavedQueriesQueries.transaction {
            dbQueries.forEach {
                workDatabase.cWSavedQueriesQueries.insert(it)
            }
        }
    }
}
