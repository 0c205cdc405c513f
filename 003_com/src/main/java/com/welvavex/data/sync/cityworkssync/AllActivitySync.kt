/*
 * Sends locally created and edited work activities to the Pelnetix service, removes and unlinks
 * deleted ones, and downloads cases, inspections, work orders, service requests, their links and
 * saved queries into the work database. Each per-type sync stores its downloaded items in an
 * instance field. syncRelatedActivities reads those fields, so it must run after the per-type
 * syncs on the same instance. Otherwise it treats those types as empty or stale. Related-activity
 * sync fetches the linked items this user was not assigned, rebuilds relationship rows, and runs
 * removal validation again with the wider id sets. Saved-query sync rebuilds the saved-query table
 * from the server's lists and clears the stored results of queries that no longer exist there.
 */
package com.welvavex.data.sync.cityworkssync

import pelnetix.CWSavedQueries
import com.welvavex.data.WorkDatabaseUtil.insertDomainItemRelationShip
import com.welvavex.data.repository.domainitem.DomainItemDataHelper.Companion.get
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.PrefUtilsInterface
import com.welvavex.data.PreferenceType
import com.welvavex.data.WorkDatabaseUtil
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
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
import com.welvavex.util.RespondToArcGISQueryConverter
import com.welvavex.work.WorkDatabase
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import tables.DomainItem

/**
 * Coordinates Pelnetix push, removal, per-type sync, related-activity linking and saved-query
 * sync, delegating each entity type to its own push, sync and util collaborators.
 */
internal class AllActivitySync(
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

    companion object {
        const val DEFAULT_USER_QUERY_ID = -1
        /**
         * These strings are sent to the service as the work-activity query types in
         * syncSavedQueries. They are also compared with a stored queryType to pick which result
         * table to clear when a query disappears from the server.
         */
        const val CASE_OBJECT_QUERY_TYPE = "Case Object"
         const val CASE_TASK_QUERY_TYPE = "Case Task"
         const val CASE_VIOLATION_QUERY_TYPE = "Case Violations"
         const val INSPECTION_QUERY_TYPE = "Inspection"
         const val WORKORDER_QUERY_TYPE = "Work Order"
         const val SERVICE_REQUEST_QUERY_TYPE = "Service Request"
         const val ASSET_QUERY_TYPE = "Asset"
        var downloadingQueryId : Int? = null
    }

    /**
     * The database is injected lazily through injectDB. The preferences come from the
     * USER-qualified store, which supplies "pk_cw_employee_sid" to every sync method.
     */
    private val workDatabase: WorkDatabase by injectDB()
    private val userPreferences: PrefUtilsInterface by inject(named(PreferenceType.USER))

    /**
     * Each of these lists holds the items returned by the latest run of its sync method and starts
     * empty. syncRelatedActivities and push do not reload them, so their contents depend on which
     * syncs already ran on this instance.
     */
    private var caseDomainItems: List<DomainItem> = emptyList()
    private var caseTasksDomainItems: List<DomainItem> = emptyList()
    private var caseViolationsDomainItems: List<DomainItem> = emptyList()

    private var inspectionDomainItems: List<DomainItem> = emptyList()

    private var workorderDomainItems: List<DomainItem> = emptyList()

    private var serviceRequestsDomainItems: List<DomainItem> = emptyList()

    /**
     * New items are dispatched by the Pelnetix source that configCache maps to their
     * domainitemtype_id. An item whose type is missing from the cache, or maps to an unhandled
     * source, is skipped without error. No new-item source lists case tasks, so tasks only reach
     * the server through the update branch below.
     */
    override suspend fun push(pelnetixService: PelnetixServiceInterface) {

        // New items from every type are merged and pushed newest first by creationdate. Updates are
        // not sorted.
        val newDomainItems = (casePush.getNewDomainItems() + casePush.getNewViolationDomainItems() +
                inspectionPush.getNewDomainItems() + workOrderPush.newDomainItems + serviceRequestPush.getNewDomainItems())
            .sortedByDescending { it.creationdate }

        // Each item is pushed one at a time in the sorted order. For example, items created at t3,
        // t1 and t2 are sent as t3, t2, t1. The push call also updates the local row.
        newDomainItems.forEach { domainItem ->
            when (configCache.pelnetixDomainItemTypeSourceCache[domainItem.domainitemtype_id]) {
                // New Cases
                PelnetixDomainItemSource.PELNETIX_CASE ->
                    casePush.pushNewCaseAndUpdateLocal(pelnetixService, domainItem)

                // New Case Violations
                PelnetixDomainItemSource.PELNETIX_CASE_VIOLATION ->
                    casePush.pushNewCaseViolationAndUpdateLocal(pelnetixService, domainItem)

                // New Inspections
                PelnetixDomainItemSource.PELNETIX_INSPECTION ->
                    inspectionPush.pushNewInspectionAndUpdateLocal(pelnetixService, domainItem)

                // New Work Orders
                PelnetixDomainItemSource.PELNETIX_WORKORDER ->
                    workOrderPush.pushNewWorkOrderAndUpdateLocal(pelnetixService, domainItem)

                // New Service Requests
                PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST ->
                    serviceRequestPush.pushNewServiceRequestAndUpdateLocal(pelnetixService, domainItem)

                else -> {}
            }
        }

        // The lists are joined with plain concatenation, so an item returned by more than one
        // getter would be sent once per list it appears in.
        val updatedDomainItems = casePush.getUpdatedDomainItems() +
                casePush.getUpdatedDomainItemsForCaseTask() +
                casePush.getUpdatedDomainItemsForCaseViolation() +
                inspectionPush.getUpdatedDomainItems() +
                workOrderPush.updatedDomainItems +
                serviceRequestPush.getUpdatedDomainItems()
        updatedDomainItems.forEach { domainItem ->

            when (configCache.pelnetixDomainItemTypeSourceCache[domainItem.domainitemtype_id]) {

                // Update Cases
                PelnetixDomainItemSource.PELNETIX_CASE ->
                    casePush.updateCase(pelnetixService, domainItem)

                // Update Case Violations
                PelnetixDomainItemSource.PELNETIX_CASE_VIOLATION ->
                    casePush.updateCaseViolation(pelnetixService, domainItem)

                // Update Inspections
                PelnetixDomainItemSource.PELNETIX_INSPECTION ->
                    inspectionPush.updateInspection(pelnetixService, domainItem)

                // Update Work Orders
                PelnetixDomainItemSource.PELNETIX_WORKORDER ->
                    workOrderPush.updateWorkOrder(pelnetixService, domainItem)

                // Update Service Requests
                PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST -> {
                    // A service request update makes three separate calls in this order: fields,
                    // then coordinates, then caller info. Each call receives the same domain item.
                    serviceRequestPush.updateServiceRequest(pelnetixService, domainItem)
                    serviceRequestPush.updateServiceRequestCoordinates(pelnetixService, domainItem)
                    serviceRequestPush.updateServiceRequestCallerInfo(pelnetixService, domainItem)
                }

                // Update Case Tasks
                PelnetixDomainItemSource.PELNETIX_CASE_TASK ->
                    casePush.updateCaseTask(pelnetixService, domainItem)

                else -> {}
            }

        }
    }

    /**
     * Only the service is passed in. Each push collaborator finds its own pending removals and
     * unlinks. All three entity removals finish before any unlinking starts.
     */
    override suspend fun remove(pelnetixAPI: PelnetixServiceInterface) {
        // Remove entity from Pelnetix (Order for removal: inspection, work order, service request)
        inspectionPush.removeInspectionEntity(pelnetixAPI)
        workOrderPush.removeWorkOrderEntities(pelnetixAPI)
        serviceRequestPush.removeServiceRequestEntities(pelnetixAPI)

        // Unlink work activity from Pelnetix (Order for unlinking: inspection, work order, service request)
        inspectionPush.unlinkInspectionWorkActivities(pelnetixAPI)
        workOrderPush.unlinkWOWorkActivities(pelnetixAPI)
        serviceRequestPush.unlinkSRWorkActivities(pelnetixAPI)
    }


    /**
     * The method exits at once when permit is not licensed. In that case none of the case fields
     * are reassigned, so they keep their values from an earlier run, or stay empty on a fresh
     * instance.
     */
    override suspend fun syncCases(pelnetixService: PelnetixServiceInterface) {
        if(!ConfigDatabaseUtil.isPermitLicensed()){
            return
        }
        // The user id and employee sid go through the StringUtils and ValueUtils defaults. The
        // other sync methods use "" and 0 inline instead.
        val userId = StringUtils.getStringOrDefault(credentials.userId)
        val employeeSid = ValueUtils.getIntOrDefault(userPreferences.getStringPref("pk_cw_employee_sid"))
        // Cases, tasks and violations are fetched in sequence with the same user and sid. All
        // three results are kept for the related-activity pass.
        caseDomainItems = caseSync.syncCases (
            pelnetixService, userId, employeeSid)
        caseTasksDomainItems = caseSync.syncCaseTasks(
            pelnetixService, userId, employeeSid)
        caseViolationsDomainItems = caseSync.syncCaseViolations(
            pelnetixService, userId, employeeSid)

        // Only ids that parse as Long count as valid. A task whose externaldomainitemid is null or
        // non-numeric is dropped from the valid set.
        val validCaseTaskIds = caseTasksDomainItems.mapNotNull { ValueUtils.getLongOrNull(it.externaldomainitemid) }
        caseDomainItemUtil.validateAndRemoveCaseTasks(validCaseTaskIds)

        val validCaseViolationIds = caseViolationsDomainItems.mapNotNull { ValueUtils.getLongOrNull(it.externaldomainitemid) }
        caseDomainItemUtil.validateAndRemoveCaseViolations(validCaseViolationIds)

        // Validate and remove existing Case Objects
        val validCaseObjectIds = caseDomainItems.mapNotNull {
            ValueUtils.getLongOrNull(it.externaldomainitemid)
        }
        // Tasks and violations point at their parent case object through the "caObjectId"
        // attribute. Including these ids keeps a case that is referenced only by a task or
        // violation. Example: a synced case 10, plus a task with caObjectId 12, gives valid ids
        // [10, 12].
        val validCaseTaskObjectIds = caseTasksDomainItems.mapNotNull {
            ValueUtils.getLongOrNull(it.get("caObjectId"))
        }
        val validCaseViolationObjectIds = caseViolationsDomainItems.mapNotNull {
            ValueUtils.getLongOrNull(it.get("caObjectId"))
        }
        // distinct removes a case id that appears both as a synced case and as a parent reference.
        // For example, [10, 10, 12] becomes [10, 12].
        val validCaseActivityIds = (validCaseObjectIds+validCaseTaskObjectIds+validCaseViolationObjectIds).distinct()
        caseDomainItemUtil.validateAndRemoveCases(validCaseActivityIds)

        // Attachments are skipped whenever no case objects came back, even if tasks did. Removal
        // validation has already run by this point.
        if (caseDomainItems.isEmpty()) {
            return
        }
        info("Fetch and Persist Case Attachments")
        caseSync.persistCaseAttachments(caseDomainItems, caseTasksDomainItems)
    }

    /**
     * Unlike syncCases, this has no license check. A missing or non-numeric employee sid becomes
     * 0.
     */
    override suspend fun syncInspections(pelnetixService: PelnetixServiceInterface) {
        val userId = credentials.userId ?: ""
        val employeeSid = userPreferences.getStringPref("pk_cw_employee_sid")?.toIntOrNull() ?: 0

        // The sync result can contain nulls, which are dropped before the list is stored and used.
        inspectionDomainItems =
            inspectionSync.sync(pelnetixService, userId, employeeSid).filterNotNull()
        if (inspectionDomainItems.isNotEmpty()) {
            info("Fetch and Persist Inspection Attachments")
            inspectionSync.persistInspectionAttachments(inspectionDomainItems)
        }

        // Validate and remove existing Inspections
        val validInspectionIds = inspectionDomainItems.mapNotNull {
            it.externaldomainitemid?.toInt()
        }
        inspectionsDomainItemUtil.validateAndRemoveInspections(validInspectionIds)
    }

    override suspend fun syncWorkorders(pelnetixService: PelnetixServiceInterface) {
        val userId = credentials.userId ?: ""
        val employeeSid = userPreferences.getStringPref("pk_cw_employee_sid")?.toIntOrNull() ?: 0

        // Here the result is stored as returned, with no null filtering. Attachment fetching
        // receives the service as well as the items.
        workorderDomainItems =
            workOrderSync.sync(pelnetixService, userId, employeeSid)

        if (workorderDomainItems.isNotEmpty()) {
            info("Fetch and Persist WorkOrder Attachments")
            workOrderSync.fetchAndPersistAttachments(pelnetixService, workorderDomainItems)
        }

        // Validate and remove existing Workorders
        val validWorkOrderIds = workorderDomainItems.mapNotNull {
            it.externaldomainitemid
        }
        workOrdersDomainItemUtil.validateAndRemoveWorkorders(validWorkOrderIds)
    }

    override suspend fun syncServiceRequests(pelnetixService: PelnetixServiceInterface) {
        val userId = credentials.userId ?: ""
        val employeeSid = userPreferences.getStringPref("pk_cw_employee_sid")?.toIntOrNull() ?: 0

        // This follows the same pattern as inspections. Attachments are persisted only when items
        // came back, and then the external ids are converted with toInt for validation.
        serviceRequestsDomainItems =
            serviceRequestSync.sync(pelnetixService, userId, employeeSid)
        if (serviceRequestsDomainItems.isNotEmpty()) {
            info("Persist ServiceRequest Attachments...")
            serviceRequestSync.fetchAndPersistAttachments(serviceRequestsDomainItems)
        }

        // Validate and remove existing Service Request
        val validServiceRequestIds = serviceRequestsDomainItems.mapNotNull {
            it.externaldomainitemid?.toInt()
        }
        serviceRequestDomainItemUtil.validateAndRemoveServiceRequests(validServiceRequestIds)
    }

    /**
     * Builds the relationship graph around the items the per-type syncs already stored.
     * existingDomainItems is the mutable working set that later gains some of the fetched items.
     */
    override suspend fun syncRelatedActivities(pelnetixService: PelnetixServiceInterface) {

        val userId = credentials.userId ?: ""
        val employeeSid = userPreferences.getStringPref("pk_cw_employee_sid")?.toIntOrNull() ?: 0
        val existingDomainItems = (caseDomainItems + inspectionDomainItems + workorderDomainItems + serviceRequestsDomainItems).toMutableList()
        val caseActivityIds = caseDomainItems.mapNotNull { it.externaldomainitemid }
        val inspectionActivityIds = inspectionDomainItems.mapNotNull { it.externaldomainitemid }
        val woActivityIds = workorderDomainItems.mapNotNull { it.externaldomainitemid }
        val srActivityIds = serviceRequestsDomainItems.mapNotNull { it.externaldomainitemid }
        // The ActivityIds constructor takes the lists in the order inspection, work order, service
        // request, case. That order differs from the order the local values are declared, so any
        // new field must follow the constructor's order.
        val activityIds =  ActivityIds(inspectionActivityIds.toMutableList(),
            woActivityIds.toMutableList(),srActivityIds.toMutableList(),caseActivityIds.toMutableList())

        // Empty accumulators go into the helper. It is expected to fill the links and the ids of
        // activities not found among existingDomainItems while it follows the links.
        val activityLinks = ActivityLinks(mutableListOf(),mutableListOf(),mutableListOf(),mutableListOf())
        val unavaibleActivities = ActivityIds(mutableListOf(),mutableListOf(),mutableListOf(),mutableListOf())
        val activityIdLinkModel = ActivityIdLinkModel(unavaibleActivities,activityLinks)
        val activityLinkModel = allActivitySyncHelper.fetchActivityLinksRecursively(activityIds,activityIdLinkModel,
            pelnetixService, existingDomainItems)
        // Each type is fetched only when the helper reported unavailable ids for it. The ids are
        // converted to fit each fetch call: Long for cases, Int for inspections and service
        // requests, and unchanged for work orders. The final argument is null for all four
        // fetches.
        val otherUserRelatedCaseDomainItems = if (activityLinkModel.unavailableActivityIds.caseActivityIds.isEmpty())
            emptyList() else allActivitySyncHelper.fetchAndPersistCases(pelnetixService,
            activityLinkModel.unavailableActivityIds.caseActivityIds.map { it.toLong() }, userId, employeeSid, null)
        debug("otherUserRelatedCaseDomainItems " + otherUserRelatedCaseDomainItems + " " + otherUserRelatedCaseDomainItems.size)
        val otherUserRelatedInspectionDomainItems = if (activityLinkModel.unavailableActivityIds.inspectionActivityIds.isEmpty())
            emptyList() else allActivitySyncHelper.fetchAndPersistInspections(pelnetixService,
            activityLinkModel.unavailableActivityIds.inspectionActivityIds.map { it.toInt() }, userId, employeeSid, null)
        debug("otherUserRelatedInspectionDomainItems " + otherUserRelatedInspectionDomainItems + " " + otherUserRelatedInspectionDomainItems.size)
        val otherUserRelatedWorkorderDomainItems = if (activityLinkModel.unavailableActivityIds.workorderActivityIds.isEmpty())
            emptyList() else allActivitySyncHelper.fetchAndPersistWorkorders(pelnetixService,
            activityLinkModel.unavailableActivityIds.workorderActivityIds, userId, employeeSid, null)
        debug("otherUserRelatedWorkorderDomainItems " + otherUserRelatedWorkorderDomainItems + " " + otherUserRelatedWorkorderDomainItems.size)
        // Only the fetched work orders and service requests are added to existingDomainItems. The
        // later clearExistingRelationships call therefore covers their types, but not the fetched
        // cases or inspections.
        existingDomainItems.addAll(otherUserRelatedWorkorderDomainItems)

        //Service Request Activities
        val otherUserRelatedServiceRequestDomainItems = if (activityLinkModel.unavailableActivityIds.serviceRequestActivityIds.isEmpty())
            emptyList() else allActivitySyncHelper.fetchAndPersistServiceRequests(pelnetixService,
            activityLinkModel.unavailableActivityIds.serviceRequestActivityIds.map { it.toInt() }, userId, employeeSid, null)
        debug("otherUserRelatedServiceRequestDomainItems " + otherUserRelatedServiceRequestDomainItems + " " + otherUserRelatedServiceRequestDomainItems.size)
        existingDomainItems.addAll(otherUserRelatedServiceRequestDomainItems)

        //create domain item relationships
        val allDomainItem = existingDomainItems + otherUserRelatedCaseDomainItems + otherUserRelatedInspectionDomainItems +
                otherUserRelatedWorkorderDomainItems + otherUserRelatedServiceRequestDomainItems
        // Links from all four types are joined into one list. The relationships are built here,
        // before validation, from every known item, so the rows do not depend on what validation
        // later removes.
        val allActivityLinks = activityLinkModel.activityLinks.caseActivityLinks+activityLinkModel.activityLinks.inspectionActivityLinks+
                activityLinkModel.activityLinks.workorderActivityLinks+activityLinkModel.activityLinks.serviceRequestActivityLinks
        val domainItemRelationshipList = allActivitySyncHelper.createDomainItemRelationships(allActivityLinks, allDomainItem)

        // Validation runs again with the other-user items included, so items fetched only as
        // related activities count as valid. For cases, the task and violation "caObjectId" values
        // used in syncCases are also kept as valid ids.
        if((caseDomainItems + otherUserRelatedCaseDomainItems + caseTasksDomainItems + caseViolationsDomainItems).isEmpty()) {
            // With no case items of any kind, the util receives an empty valid set.
            caseDomainItemUtil.validateAndRemoveCases(emptyList())
            info("No Case Found")
        } else {
            // This repeats the syncCases rule with the other-user cases added. Example: own case
            // 10, other-user case 15, and a task with caObjectId 12 give [10, 15, 12]. A
            // non-numeric task reference is dropped, while a case id is converted with toLong.
            val validUserCaseActivityIds = ((caseDomainItems + otherUserRelatedCaseDomainItems).mapNotNull { it.externaldomainitemid?.toLong() } +
                    (caseTasksDomainItems + caseViolationsDomainItems).mapNotNull { ValueUtils.getLongOrNull(it.get("caObjectId")) }).distinct()
            caseDomainItemUtil.validateAndRemoveCases(validUserCaseActivityIds)
        }

        // The same empty-versus-ids choice is made for inspections, now counting the inspections
        // fetched only as related activities.
        if((inspectionDomainItems + otherUserRelatedInspectionDomainItems).isEmpty()) {
            inspectionsDomainItemUtil.validateAndRemoveInspections(emptyList())
            info("No Inspections Found")
        } else {
            val validUserInspectionActivityIds = (inspectionDomainItems + otherUserRelatedInspectionDomainItems).mapNotNull { it.externaldomainitemid?.toInt() }
            inspectionsDomainItemUtil.validateAndRemoveInspections(validUserInspectionActivityIds)
        }

        // Work order ids again pass through unchanged, merged from the user's own and the
        // other-user lists.
        if((workorderDomainItems + otherUserRelatedWorkorderDomainItems).isEmpty()) {
            workOrdersDomainItemUtil.validateAndRemoveWorkorders(emptyList())
            info("No Workorders Found")
        } else {
            val validUserWorkorderActivityIds = (workorderDomainItems + otherUserRelatedWorkorderDomainItems).mapNotNull { it.externaldomainitemid }
            workOrdersDomainItemUtil.validateAndRemoveWorkorders(validUserWorkorderActivityIds)
        }

        // Service requests follow the same rule, with ids converted using toInt.
        if ((serviceRequestsDomainItems + otherUserRelatedServiceRequestDomainItems).isEmpty()) {
            serviceRequestDomainItemUtil.validateAndRemoveServiceRequests(emptyList())
            info("No ServiceRequest Found")
        } else {
            val validUserServiceRequestActivityIds = (serviceRequestsDomainItems + otherUserRelatedServiceRequestDomainItems).mapNotNull { it.externaldomainitemid?.toInt() }
            serviceRequestDomainItemUtil.validateAndRemoveServiceRequests(validUserServiceRequestActivityIds)
        }

        //Clear existing and insert domain item relationship
        clearExistingRelationships(existingDomainItems)
        // COMPLETE relationships were cleared just before this line. The rows computed earlier in
        // this method are then written.
        workDatabase.insertDomainItemRelationShip(domainItemRelationshipList)

        //Fetch and persist attachments of the related activities
        fetchAndPersistAttachments(pelnetixService, otherUserRelatedInspectionDomainItems, otherUserRelatedWorkorderDomainItems,
            otherUserRelatedServiceRequestDomainItems, otherUserRelatedCaseDomainItems)
    }

    /**
     * Attachments are fetched only for items pulled in as related activities. The user's own items
     * got theirs during the per-type syncs. Each type is skipped when its list is empty.
     */
    private suspend fun fetchAndPersistAttachments(
        pelnetixAPI: PelnetixServiceInterface,
        otherUserRelatedInspectionDomainItems: List<DomainItem>,
        otherUserRelatedWorkorderDomainItems: List<DomainItem>,
        otherUserRelatedServiceRequestDomainItems: List<DomainItem>,
        otherUserRelatedCaseDomainItems: List<DomainItem>
    ) {
        if (otherUserRelatedInspectionDomainItems.isNotEmpty()) {
            info("Fetch and Persist Inspection Attachments")
            inspectionSync.persistInspectionAttachments(otherUserRelatedInspectionDomainItems)
        }

        if (otherUserRelatedWorkorderDomainItems.isNotEmpty()) {
            info("Fetch and Persist WorkOrder Attachments")
            workOrderSync.fetchAndPersistAttachments(pelnetixAPI, otherUserRelatedWorkorderDomainItems)
        }

        if (otherUserRelatedServiceRequestDomainItems.isNotEmpty()) {
            info("Persist ServiceRequest Attachments...")
            serviceRequestSync.fetchAndPersistAttachments(otherUserRelatedServiceRequestDomainItems)
        }

        // Case attachments are requested with an empty task list, because no tasks are fetched for
        // other users' cases.
        if (otherUserRelatedCaseDomainItems.isNotEmpty()) {
            info("Fetch and Persist Case Attachments")
            caseSync.persistCaseAttachments(otherUserRelatedCaseDomainItems, emptyList())
        }
    }

    /**
     * Each distinct domain item type is handled once. Example: items of types A, A and B give two
     * lookups. A blank type id is skipped.
     */
    private fun clearExistingRelationships(allDomainItem: List<DomainItem>) {
        val domainItemTypeIds =
            allDomainItem.map { domainitem ->
                domainitem.domainitemtype_id
            }.distinct()
        domainItemTypeIds.forEach { domainItemTypeId ->
            if (domainItemTypeId.isNotEmpty()) {
                // Attribute definitions are looked up by the pair (type id, true). When the cache
                // has no entry, all four deletions are skipped for that type.
                val formAttributes = configCache.attributeDefinitionsByDomainItemTypeCache[
                        Pair(domainItemTypeId, true)]
                // For each relationship attribute the type defines, rows under that parent
                // attribute with status "COMPLETE" are deleted. Rows in any other status are kept.
                formAttributes?.get("cw_inspections")?.id?.let { cwInspectionAttributeId ->
                    workDatabase.domainItemRelationshipQueries.deleteByParentAttributeDefinitionAndStatus(
                        cwInspectionAttributeId, "COMPLETE"
                    )
                }
                formAttributes?.get("cw_workorders")?.id?.let { cwWorkorderAttributeId ->
                    workDatabase.domainItemRelationshipQueries.deleteByParentAttributeDefinitionAndStatus(
                        cwWorkorderAttributeId, "COMPLETE"
                    )
                }

                formAttributes?.get("cw_servicerequests")?.id?.let { cwRequestAttributeId ->
                    workDatabase.domainItemRelationshipQueries.deleteByParentAttributeDefinitionAndStatus(
                        cwRequestAttributeId, "COMPLETE"
                    )
                }

                formAttributes?.get("cw_cases")?.id?.let { cwCasesAttributeId ->
                    workDatabase.domainItemRelationshipQueries.deleteByParentAttributeDefinitionAndStatus(
                        cwCasesAttributeId, "COMPLETE"
                    )
                }
            }
        }
    }
    /**
     * Local ids of queries already marked as downloaded are collected first. That way a re-fetched
     * query keeps its downloaded flag.
     */
    override suspend fun syncSavedQueries(pelnetixService: PelnetixServiceInterface) {
        val cwExistingSavedQueries = workDatabase.cWSavedQueriesQueries.selectAll().executeAsList()
        val allQueryExistingId = cwExistingSavedQueries.filter { it.isDownloaded == 1L }.map { it.id }
        val allEntityTypes = allActivitySyncHelper.getAllEntityTypes()

        val queryTypeList = listOf(CASE_OBJECT_QUERY_TYPE, CASE_TASK_QUERY_TYPE, CASE_VIOLATION_QUERY_TYPE,
            INSPECTION_QUERY_TYPE, WORKORDER_QUERY_TYPE, SERVICE_REQUEST_QUERY_TYPE)
        // The service is queried twice: once with the work-activity types and once with every GIS
        // entity type, with an extra true flag. The two lists are joined without removing
        // duplicates.
        val workActivitySavedQueries = pelnetixService.savedQueries(false, true, queryTypeList)
        val gisSavedQueries = pelnetixService.savedQueries(false, true, allEntityTypes, true)
        val savedQueries = workActivitySavedQueries + gisSavedQueries
        val cwSavedQueriesList = mutableListOf<CWSavedQueries>()
        savedQueries.forEach { data ->
            val layer =  data.queryType?.let { allActivitySyncHelper.findEntityLayersByEntityType(it) }
            val query = layer?.let { RespondToArcGISQueryConverter.convertToArcGISSql(data.query.toString()) }
            info("Query:  ${data.query} ArcGis Query: $query")
            // A query whose layer has featuretype "Entity" is stored as an Asset query. Otherwise
            // it keeps its server type.
            val queryType = if (layer?.featuretype == "Entity") ASSET_QUERY_TYPE else data.queryType
            // Asset queries and queries downloaded before are marked as downloaded
            val isDownloaded = if (data.id?.toLong() in allQueryExistingId || queryType == ASSET_QUERY_TYPE) 1L else 0L
             // The arguments are positional. Their order must match the table's columns: creator
             // sid, id, downloaded flag, name, raw query, type, converted query.
             val cwSavedQuery = CWSavedQueries(
                 data.createdBySid?.toLong(),
                 data.id?.toLong(),
                 isDownloaded,
                 data.name,
                 data.query,
                 queryType,
                 query
            )

            cwSavedQueriesList.add(cwSavedQuery)
        }

    // Stored ids missing from the fresh list are treated as deleted on the server. Example: local
    // [1, 2, 3] and server [2, 3, 4] give [1].
    val existingSavedQueriesIds = cwExistingSavedQueries.map { it.id }
    val newSavedQueriesIds = cwSavedQueriesList.map { it.id }
        val deletedQueryIds = existingSavedQueriesIds.minus(newSavedQueriesIds.toSet())
        deletedQueryIds.forEach { id ->
            val deletedQuery = cwExistingSavedQueries.firstOrNull { it.id == id }
            info("Query deleted in pelnetix server id: ${deletedQuery?.id} type ${deletedQuery?.queryType}")
            // Only the stored results for a deleted query's type are cleared. Case Violations and
            // Case Object both clear the case results table. Asset and other types clear no result
            // table.
            when(deletedQuery?.queryType){
                CASE_TASK_QUERY_TYPE ->{ workDatabase.cWCaseTaskQueryResultsQueries.deleteByQueryId(deletedQuery.id)}
                SERVICE_REQUEST_QUERY_TYPE->{ workDatabase.cWServiceRequestQueryResultsQueries.deleteByQueryId(deletedQuery.id)}
                CASE_VIOLATION_QUERY_TYPE->{workDatabase.cWCaseQueryResultsQueries.deleteByQueryId(deletedQuery.id)}
                INSPECTION_QUERY_TYPE->{workDatabase.cWInspectionQueryResultsQueries.deleteByQueryId(deletedQuery.id)}
                WORKORDER_QUERY_TYPE->{workDatabase.cWWorkOrderQueryResultsQueries.deleteByQueryId(deletedQuery.id)}
                CASE_OBJECT_QUERY_TYPE->{workDatabase.cWCaseQueryResultsQueries.deleteByQueryId(deletedQuery.id)}
                else -> {}
            }
        }
        // Null ids are filtered out before deletion. Every fetched query is then inserted in a
        // single transaction, including ones already stored.
        workDatabase.cWSavedQueriesQueries.delete(deletedQueryIds.filterNotNull())
        workDatabase.cWSavedQueriesQueries.transaction {  cwSavedQueriesList.forEach {
            workDatabase.cWSavedQueriesQueries.insert(it)
        } }
    }

}
