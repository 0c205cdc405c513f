/*
 * Syncs Pelnetix activities into the local work database. Case objects, case tasks, case
 * violations, inspections, work orders and service requests are fetched through
 * PelnetixServiceInterface, converted to DomainItem rows by the type-specific domain item
 * utilities and upserted; for inspections, work orders and service requests, templates and custom
 * field categories missing from the config database are downloaded first. Ids the server no longer
 * returns, and activities whose templates cannot be fetched, are dropped and removed from the
 * query result tables. Activity links are followed recursively into a caller-owned
 * ActivityIdLinkModel that gathers the links and the ids not held locally, and
 * createDomainItemRelationships turns links between held items into DomainItemRelationship rows.
 * clearWorkActivityForQueryId removes a saved query's domain item trees and result rows in one
 * transaction per query type.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.WorkDatabaseUtil.insertPelnetixInspectionAnswers
import com.welvavex.data.WorkDatabaseUtil.insertDomainItems
import com.welvavex.data.WorkDatabaseUtil.insertDomainItemRelationShip
import com.welvavex.data.WorkDatabaseUtil.deleteDomainItemTree
import com.welvavex.data.repository.domainitem.DomainItemDataHelper.Companion.set
import com.welvavex.data.repository.domainitem.DomainItemDataHelper.Companion.get
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.domainitem.FilterConfigHelperInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionTemplatesSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionsDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.inspections.observations.ObservationDefinitionsInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestTemplateSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.CustomFieldConfigInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTasksInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTemplatesSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrdersDomainItemUtilInterface
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.models.ActivityLink
import com.welvavex.work.WorkDatabase
import tables.DomainItem
import tables.DomainItemRelationship
import com.welvavex.data.repository.domainitem.DomainItemRelationshipType
import com.welvavex.kmp.pelnetix.api.models.ActivityLinkActivityType
import com.welvavex.kmp.pelnetix.api.models.ActivityLinkType
import com.welvavex.kmp.util.info
import com.welvavex.data.WorkDatabaseUtil
import com.welvavex.data.repository.domainitem.Status
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.kmp.util.debug
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.welvavex.kmp.util.ValueUtils
import com.welvavex.data.repository.util.iso8601TimestampToLocalDateTimeString
import com.welvavex.kmp.pelnetix.api.models.pll.CaAddressItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaObjectItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaseCommentRecord
import com.welvavex.kmp.pelnetix.api.models.InspectionBase
import com.welvavex.kmp.pelnetix.api.models.comments.CommentActivityType
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionLaborCost
import com.welvavex.kmp.util.warn
import com.welvavex.data.repository.attributedefinition.toAttributeDefinition
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.repository.domainitem.toDomainItemData
import com.welvavex.kmp.pelnetix.api.models.form.InspQuestion
import com.welvavex.kmp.pelnetix.api.models.form.InspectionAnswer
import kotlinx.datetime.Clock
import com.welvavex.kmp.pelnetix.api.models.WOTask
import com.welvavex.kmp.pelnetix.api.models.WorkOrderBase
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderMaterialCost
import com.welvavex.kmp.pelnetix.api.models.servicerequest.entities.ServiceRequestEntity
import com.welvavex.kmp.pelnetix.api.models.workorder.WOCustField
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntity
import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.kmp.pelnetix.api.models.comments.CommentRecord
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.RequestLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.request.RequestEquipmentCost
import app.cash.sqldelight.TransactionWithoutReturn
import com.welvavex.kmp.pelnetix.api.models.ReqCustField
import com.welvavex.kmp.pelnetix.api.models.RequestBase
import com.welvavex.kmp.pelnetix.api.models.servicerequest.ServiceRequestCallerInfo
import tables.map.MapLayer

// Builds the domain item relationships for activity links and fetches linked activities recursively.
class AllActivitySyncHelper(
    private val configCache: ConfigCacheInterface,
    private val commonUtil: CommonUtilInterface,
    private val commonConfigSyncHelper: CommonConfigSyncInterface,
    private val caseDomainItemUtil: CaseDomainItemUtilInterface,
    private val observationDefinitions: ObservationDefinitionsInterface,
    private val workOrderTemplatesSync: WorkOrderTemplatesSyncInterface,
    private val inspectionTemplatesSync: InspectionTemplatesSyncInterface,
    private val serviceRequestTemplateSync: ServiceRequestTemplateSyncInterface,
    private val customFieldConfig: CustomFieldConfigInterface,
    private val inspectionsDomainItemUtil: InspectionsDomainItemUtilInterface,
    private val workOrdersDomainItemUtil: WorkOrdersDomainItemUtilInterface,
    private val serviceRequestDomainItemUtil: ServiceRequestDomainItemUtilInterface,
    private val filterConfigHelper: FilterConfigHelperInterface,
    private val workOrderTasks: WorkOrderTasksInterface
) : AllActivitySyncHelperInterface, DbClient {
    /**
     * Holds templates, custom field categories and map layers; activities, domain items and saved
     * query results live in workDatabase instead. Both come from the injectDB delegate rather than
     * the constructor.
     */
    private val configDatabase: ConfigDatabase by injectDB()
    private val configTempDatabase: ConfigDatabase by injectDB("temp")
    /**
     * The direct target of the domain item upserts, relationship changes and query result
     * deletions made in this class.
     */
    private val workDatabase: WorkDatabase by injectDB()

    /**
     * Walks activity links level by level. It fetches the links of the given ids, records them in
     * activityLinkModel, and recurses with only the linked ids that are neither in allDomainItems
     * nor already recorded as unavailable. The model is mutated in place and shared by every
     * level, so the returned object is the one passed in. Example: A (held) links to B (not held),
     * and B links to A and C (both held); round two finds no new ids and the walk ends.
     */
    override suspend fun fetchActivityLinksRecursively(
        activityIds: ActivityIds,
        activityLinkModel: ActivityIdLinkModel,
        pelnetixService: PelnetixServiceInterface,
        allDomainItems: List<DomainItem>
    ): ActivityIdLinkModel {
        // Only link ends with no local domain item come back here, so links whose two ends are
        // both held never start another round.
        val newActivityLinks = fetchActivityLinks(activityIds, pelnetixService)
        val unavailableActivityIds = fetchUnAvailableActivities(newActivityLinks, allDomainItems)
        // Ids already recorded as unavailable were passed to an earlier round; dropping them is
        // what keeps a cycle such as A to B to A from recursing without end.
        val unAvailableInspectionIds = unavailableActivityIds.inspectionActivityIds.filterNot {
            it in activityLinkModel.unavailableActivityIds.inspectionActivityIds
        }
        val unAvailableWorkorderIds = unavailableActivityIds.workorderActivityIds.filterNot {
            it in activityLinkModel.unavailableActivityIds.workorderActivityIds
        }
        val unAvailableServiceRequestIds = unavailableActivityIds.serviceRequestActivityIds.filterNot {
            it in activityLinkModel.unavailableActivityIds.serviceRequestActivityIds
        }
        // Holds only this round's newly found ids, which become the input of the next round.
        val newUnavailableActivityIds = ActivityIds(
            unAvailableInspectionIds.toMutableList(), unAvailableWorkorderIds.toMutableList(),
            unAvailableServiceRequestIds.toMutableList()
        )
        // The model's lists are appended to, not replaced, so links from every round accumulate;
        // links repeated across rounds are not filtered here.
        activityLinkModel.activityLinks.inspectionActivityLinks.addAll(newActivityLinks.inspectionActivityLinks)
        activityLinkModel.activityLinks.workorderActivityLinks.addAll(newActivityLinks.workorderActivityLinks)
        activityLinkModel.activityLinks.serviceRequestActivityLinks.addAll(newActivityLinks.serviceRequestActivityLinks)
        activityLinkModel.unavailableActivityIds.inspectionActivityIds.addAll(newUnavailableActivityIds.inspectionActivityIds)
        activityLinkModel.unavailableActivityIds.workorderActivityIds.addAll(newUnavailableActivityIds.workorderActivityIds)
        activityLinkModel.unavailableActivityIds.serviceRequestActivityIds.addAll(newUnavailableActivityIds.serviceRequestActivityIds)
        // Keep following links while new, not yet known activities turn up
        if (!newUnavailableActivityIds.inspectionActivityIds.isNullOrEmpty() || !newUnavailableActivityIds.workorderActivityIds.isNullOrEmpty() || !newUnavailableActivityIds.serviceRequestActivityIds.isNullOrEmpty()) {
            // The result is not assigned because the call returns the same shared model; recursion
            // depth grows by one for each round that finds new activities.
            fetchActivityLinksRecursively(
                newUnavailableActivityIds,
                activityLinkModel,
                pelnetixService,
                allDomainItems
            )
        }
        return activityLinkModel
    }

    /**
     * Turns links into relationship rows between domain items that are both present in
     * allDomainItems. For each link, the items at either end are found. An end produces a row only
     * when its item type has form attributes, the opposite end is also held, and the opposite
     * item's relateditemtype selects one of the cw_workorders, cw_inspections or
     * cw_servicerequests attributes. A link between two held items can therefore yield two rows,
     * one from each end, with link types mirrored by getActivityLinkType.
     */
    override fun createDomainItemRelationships(
        activityLinks: List<ActivityLink>,
        allDomainItems: List<DomainItem>,
    ): MutableList<DomainItemRelationship> {
        val domainItemRelationship: MutableList<DomainItemRelationship> = ArrayList()
        for (activityLink in activityLinks) {
            // getParentActivityId returns the item's own server_id when the item sits at either
            // end of the link, so this keeps the items at the source or the destination. Example:
            // with sourceSid 10 and destSid 20, only items with server_id "10" or "20" are kept.
            val matchedDomainItems = allDomainItems.filter {
                it.server_id == activityLink.getParentActivityId(it)
            }

            for (domainItem in matchedDomainItems) {
                // A null result (no attribute definitions for this type, status and user action
                // flag) skips the item; otherwise the map is read by column name below.
                val formAttributes = commonUtil.getAttributeDefinitionsByDomainItemType(
                    domainItem.domainitemtype_id,
                    domainItem.domainitemstatus_id,
                    domainItem.requires_user_action
                )
                if (formAttributes != null) {
                    // The opposite end of the link from this item, found by server_id; when that
                    // activity is not held locally, childDomainItem is null and no row is made.
                    val childActivityId = activityLink.getChildActivityId(domainItem)
                    val childDomainItem = allDomainItems.firstOrNull { it.server_id == childActivityId }
                    val relatedItemType = childDomainItem?.relateditemtype
                    // The attribute is chosen by the type of the item at the other end, so a work
                    // order linked to an inspection is stored under the inspection form's
                    // cw_workorders attribute. Any other related item type gives null and no row.
                    val attributeDefinitionId = when (relatedItemType) {
                        WORKORDER_RELATED_ITEM_TYPE -> formAttributes["cw_workorders"]?.id
                        INSPECTION_RELATED_ITEM_TYPE -> formAttributes["cw_inspections"]?.id
                        SERVICEREQUEST_RELATED_ITEM_TYPE -> formAttributes["cw_servicerequests"]?.id
                        else -> null
                    }

                    if (childDomainItem != null && attributeDefinitionId != null) {
                        // The link type is stored as the enum ordinal, so reordering
                        // DomainItemRelationshipType would change the meaning of rows already
                        // stored.
                        val newDomainItemRelationship = DomainItemRelationship(
                            parentDomainItem = childDomainItem.internalid,
                            linkType = activityLink.getActivityLinkType(
                                domainItem
                            ).ordinal.toLong(),
                            parentAttributeDefinition = attributeDefinitionId,
                            childDomainItem = domainItem.internalid,
                            status = "COMPLETE"
                        )
                        // Relies on DomainItemRelationship equality to skip a row already built
                        // from another link with the same ends, type and attribute; the check
                        // scans the whole list on each add.
                        if (newDomainItemRelationship !in domainItemRelationship) {
                            domainItemRelationship.add(newDomainItemRelationship)
                        }
                    }
                }
            }
        }
        return domainItemRelationship
    }

    /**
     * Makes up to three service calls, one per activity type, each querying its own id list; a
     * type with no ids is skipped by fetchActivityLinksForActivityIds without a request.
     */
    private suspend fun fetchActivityLinks(
        unavailableActivityIds: ActivityIds,
        pelnetixService: PelnetixServiceInterface
    ): ActivityLinks {
        val inspectionActivityLinks = pelnetixService.fetchActivityLinksForActivityIds(
            activityIds = unavailableActivityIds.inspectionActivityIds,
            activityType = ActivityLinkActivityType.Inspection
        )
        val workorderActivityLinks = pelnetixService.fetchActivityLinksForActivityIds(
            activityIds = unavailableActivityIds.workorderActivityIds,
            activityType = ActivityLinkActivityType.WorkOrder
        )
        val serviceRequestActivityLinks = pelnetixService.fetchActivityLinksForActivityIds(
            activityIds = unavailableActivityIds.serviceRequestActivityIds,
            activityType = ActivityLinkActivityType.ServiceRequest
        )
        return ActivityLinks(
            inspectionActivityLinks.toMutableList(),
            workorderActivityLinks.toMutableList(),
            serviceRequestActivityLinks.toMutableList()
        )
    }

    /**
     * The log line is written before the empty check, so it appears even when no request is made.
     */
    private suspend fun PelnetixServiceInterface.fetchActivityLinksForActivityIds(
        activityIds: List<String>,
        activityType: ActivityLinkActivityType
    ): List<ActivityLink> {
        info("Fetching Activity Links...")
        // An empty id list returns an empty list without calling the service.
        if (activityIds.isEmpty()) {
            return listOf()
        }
        return fetchActivityLinks(
            activityIds,
            activityType
        )
    }

    /**
     * Collects the link ends missing locally across all three link lists and sorts them by the
     * activity type carried on the link end. The maps are merged with putAll, so an id reported
     * with different types keeps the type from the list merged last: service request links win
     * over work order links, which win over inspection links.
     */
    private fun fetchUnAvailableActivities(activityLinks: ActivityLinks, allDomainItems: List<DomainItem>): ActivityIds {
        val unavailableDomainItemIdMap =
            fetchOtherUsersRelatedDomainItemIds(
                activityLinks = activityLinks.inspectionActivityLinks,
                allDomainItems = allDomainItems
            ).toMutableMap()
        unavailableDomainItemIdMap.putAll(fetchOtherUsersRelatedDomainItemIds(
            activityLinks = activityLinks.workorderActivityLinks,
            allDomainItems = allDomainItems
        ))
        unavailableDomainItemIdMap.putAll(fetchOtherUsersRelatedDomainItemIds(
            activityLinks = activityLinks.serviceRequestActivityLinks,
            allDomainItems = allDomainItems
        ))
        val unavailableInspectionIds =
            unavailableDomainItemIdMap.filter { it.value == ActivityLinkActivityType.Inspection }
        val unavailableWorkorderIds =
            unavailableDomainItemIdMap.filter { it.value == ActivityLinkActivityType.WorkOrder }
        val unavailableServiceRequestIds =
            unavailableDomainItemIdMap.filter { it.value == ActivityLinkActivityType.ServiceRequest }
        return ActivityIds(
            unavailableInspectionIds.keys.filterNotNull().toMutableList(),
            unavailableWorkorderIds.keys.filterNotNull().toMutableList(),
            unavailableServiceRequestIds.keys.filterNotNull().toMutableList()
        )
    }

    // Collects the ids on both ends of the links and keeps those not among the locally available domain items.
    private fun fetchOtherUsersRelatedDomainItemIds(
        activityLinks: List<ActivityLink>,
        allDomainItems: List<DomainItem>
    ): Map<String, ActivityLinkActivityType> {
        // When an id is a destination in one link and a source in another, the source entry is put
        // last and its type wins; within one associate call, a later link overrides an earlier
        // one.
        val activityDomainItemIds =
            activityLinks.associate { it.destId to it.destType }.toMutableMap()
        activityDomainItemIds.putAll(
            activityLinks.associate { it.sourceId to it.sourceType })
        // Compared as strings against server_id, so an activity counts as available only when the
        // link id and the stored server_id have the same text form.
        val availableDomainItemIds = allDomainItems.map { it.server_id }
        return activityDomainItemIds.filter { !availableDomainItemIds.contains(it.key) }
    }

    /**
     * Deletes the stored relationships of each activity id, with one transaction per id. A
     * failure, such as a NumberFormatException from a non-numeric id, rolls back only that id's
     * transaction; deletions committed for earlier ids stay, and later ids are not processed.
     */
    override fun removeExistingRelationshipForActivities(activityIds: List<String>) {
        activityIds.forEach { activityId ->
            workDatabase.domainItemRelationshipQueries.transaction {
                removeExistingRelationshipForActivitiesLambda(this@AllActivitySyncHelper, activityId, this)
            }
        }
    }

    /**
     * Only Parent links are directional: the item at the source end gets Child and any other item
     * gets Parent. Example: a Parent link from 10 to 20 gives Child for item 10 and Parent for
     * item 20. Every other link type maps to Related.
     */
    private fun ActivityLink.getActivityLinkType(domainItem: DomainItem): DomainItemRelationshipType {
        return if (linkType == ActivityLinkType.Parent) {
            if (domainItem.server_id == sourceSid?.toString()) {
                DomainItemRelationshipType.Child
            } else {
                DomainItemRelationshipType.Parent
            }
        } else {
            DomainItemRelationshipType.Related
        }
    }

    /**
     * Returns the link end equal to this item's server_id: the source when it matches, otherwise
     * the destination, which covers an item at the destination end. For an item at neither end it
     * returns the destination, which then fails the caller's equality check.
     */
    private fun ActivityLink.getParentActivityId(domainItem: DomainItem): String? {
        var parentActivityId = sourceSid?.toString()
        if (domainItem.server_id != parentActivityId) {
            parentActivityId = destSid?.toString()
        }
        return parentActivityId
    }

    /**
     * Mirror of getParentActivityId that returns the end that is not this item. Example: a link
     * from 10 to 20 gives "20" for item 10 and "10" for item 20; an item at neither end gets the
     * destination.
     */
    private fun ActivityLink.getChildActivityId(domainItem: DomainItem): String? {
        var childActivityId = destSid?.toString()
        if (domainItem.server_id == childActivityId) {
            childActivityId = sourceSid?.toString()
        }
        return childActivityId
    }

    /**
     * Clears the locally stored work activity for one saved Pelnetix query. The query type recorded
     * with its stored results decides which result table, endpoint and deletion steps apply.
     */

    override suspend fun clearWorkActivityForQueryId(queryId: Int) {
        // All queries run on Dispatchers.IO. The lookups before each transaction run outside it,
        // while the deletions and the saved query update commit or roll back together.
        withContext(Dispatchers.IO) {
            val pelnetixQueryResults = workDatabase.cWQueryResultsQueries
                .findByQueryId(queryId.toLong()).executeAsList()
            if (pelnetixQueryResults.isNotEmpty()) {
                // The type is taken from the first stored result row only. With no rows for the
                // query the method does nothing, and a type matching none of the branches below
                // deletes nothing.
                val queryType = pelnetixQueryResults[0].queryType
                info("Clearing work activity for queryId $queryId")
                // Case branch: finds the case domain items stored for this query's case object
                // ids, then deletes each one's tree inside a transaction. The case task and case
                // violation branches below follow the same steps with their own result table and
                // endpoint.
                if (queryType == AllActivitySync.CASE_OBJECT_QUERY_TYPE) {
                    val casesToBeDeletedList = workDatabase.cWCaseQueryResultsQueries
                        .findByQueryId(queryId.toLong()).executeAsList()
                    val casesIdList =
                        casesToBeDeletedList.map { casesToBeDeleted -> (casesToBeDeleted.caObjectId).toString() }
                    debug("Deleting Cases: $casesIdList")
                    // The same string persistCases builds as relatedBaseUrl; it is passed with the
                    // case ids to the lookup below.
                    val baseURL = "${UnityApiConfiguration.pelnetixBaseURL}Services/PLL/Case/ByIds"
                    // Internal ids of the case domain items. When none are found, the transaction
                    // still deletes the query's result rows and runs the saved query update.
                    val parentDomainItemsList: List<Long> =
                        workDatabase.domainItemQueries
                            .findIdsByExternalDomainItemIdsAndBaseURL(
                                casesIdList,
                                baseURL
                            )
                            .executeAsList()
                    // One SQLDelight transaction, so an exception in any step leaves the domain
                    // items, the result rows and the saved query as they were.
                    workDatabase.transaction {
                        // External ids of the children under these cases; children without an
                        // external id are skipped, and toLong throws on a non-numeric value, which
                        // rolls the transaction back.
                        val domainItemChildExternalIdList =
                            workDatabase.domainItemQueries.getChildExternalIdsByParentDomainItemIds(
                                parentDomainItemsList
                            ).executeAsList().mapNotNull {
                                it.externalid?.toLong()
                            }
                        // Narrows those child ids to the rows getByCaObjectIdIn returns for this
                        // query id, kept as strings for the internal id lookup that follows.
                        val stringIds = workDatabase.cWCaseQueryResultsQueries.getByCaObjectIdIn(
                            domainItemChildExternalIdList, queryId.toLong()
                        ).executeAsList().map {
                            it.caObjectId.toString()
                        }
                        // The case object ids are mapped back to internal domain item ids, which
                        // is the form deletePelnetixDomainItemByParent takes.
                        val domainItemIds = workDatabase.domainItemQueries.getInternalIdsByExternalIds(
                            stringIds
                        ).executeAsList()
                        // For each case, deletePelnetixDomainItemByParent runs first with the
                        // internal ids collected above; deleteDomainItemTree then removes the
                        // case's own tree with Status.COMPLETE.
                        parentDomainItemsList.forEach { domainItemId ->
                            workDatabase.domainItemQueries
                                .deletePelnetixDomainItemByParent(
                                    domainItemId,
                                    domainItemIds
                                )
                            workDatabase.deleteDomainItemTree(
                                listOf(domainItemId),
                                Status.COMPLETE
                            )
                        }
                        // The query's result rows and the saved query update run last in the same
                        // transaction, after every tree is deleted.
                        workDatabase.cWCaseQueryResultsQueries.deleteByQueryId(queryId.toLong())
                        workDatabase.cWSavedQueriesQueries.update(0L, queryId.toLong())
                    }
                }
                // Case task branch: same steps as the case branch, keyed by caTaskId and the
                // CaseTask endpoint.
                if (queryType == AllActivitySync.CASE_TASK_QUERY_TYPE) {
                    val caTasksToBeDeletedList = workDatabase.cWCaseTaskQueryResultsQueries
                        .findByQueryId(queryId.toLong()).executeAsList()
                    val caTasksIdList =
                        caTasksToBeDeletedList.map { casesToBeDeleted -> (casesToBeDeleted.caTaskId).toString() }
                    debug("Deleting Case Tasks: $caTasksIdList")
                    val baseURL = "${UnityApiConfiguration.pelnetixBaseURL}Services/PLL/CaseTask/ByIds"
                    val parentDomainItemsList: List<Long> =
                        workDatabase.domainItemQueries
                            .findIdsByExternalDomainItemIdsAndBaseURL(
                                caTasksIdList,
                                baseURL
                            )
                            .executeAsList()
                    workDatabase.transaction {
                        val domainItemChildExternalIdList =
                            workDatabase.domainItemQueries.getChildExternalIdsByParentDomainItemIds(
                                parentDomainItemsList
                            ).executeAsList().mapNotNull {
                                it.externalid?.toLong()
                            }
                        val stringIds = workDatabase.cWCaseTaskQueryResultsQueries.getByCaTaskIdIn(
                            domainItemChildExternalIdList, queryId.toLong()
                        ).executeAsList().map {
                            it.caTaskId.toString()
                        }
                        val domainItemIds = workDatabase.domainItemQueries.getInternalIdsByExternalIds(
                            stringIds
                        ).executeAsList()
                        parentDomainItemsList.forEach { domainItemId ->
                            workDatabase.domainItemQueries
                                .deletePelnetixDomainItemByParent(
                                    domainItemId,
                                    domainItemIds
                                )
                            workDatabase.deleteDomainItemTree(
                                listOf(domainItemId),
                                Status.COMPLETE
                            )
                        }
                        workDatabase.cWCaseTaskQueryResultsQueries.deleteByQueryId(queryId.toLong())
                        workDatabase.cWSavedQueriesQueries.update(0L, queryId.toLong())
                    }
                }
                // Case violation branch: same steps, keyed by caViolationId and the CaseViolations
                // endpoint.
                if (queryType == AllActivitySync.CASE_VIOLATION_QUERY_TYPE) {
                    val caViolationToBeDeletedList = workDatabase.cWCaseViolationQueryResultsQueries
                        .findByQueryId(queryId.toLong()).executeAsList()
                    val caViolationIdList =
                        caViolationToBeDeletedList.map { casesToBeDeleted -> (casesToBeDeleted.caViolationId).toString() }
                    debug("Deleting Case Violations $caViolationIdList")
                    val baseURL = "${UnityApiConfiguration.pelnetixBaseURL}Services/PLL/CaseViolations/ByIds"
                    val parentDomainItemsList: List<Long> =
                        workDatabase.domainItemQueries
                            .findIdsByExternalDomainItemIdsAndBaseURL(
                                caViolationIdList,
                                baseURL
                            )
                            .executeAsList()
                    workDatabase.transaction {
                        val domainItemChildExternalIdList =
                            workDatabase.domainItemQueries.getChildExternalIdsByParentDomainItemIds(
                                parentDomainItemsList
                            ).executeAsList().mapNotNull {
                                it.externalid?.toLong()
                            }
                        val stringIds = workDatabase.cWCaseViolationQueryResultsQueries.getByViolationIdIn(
                            domainItemChildExternalIdList, queryId.toLong()
                        ).executeAsList().map {
                            it.caViolationId.toString()
                        }
                        val domainItemIds = workDatabase.domainItemQueries.getInternalIdsByExternalIds(
                            stringIds
                        ).executeAsList()
                        parentDomainItemsList.forEach { domainItemId ->
                            workDatabase.domainItemQueries
                                .deletePelnetixDomainItemByParent(
                                    domainItemId,
                                    domainItemIds
                                )
                            workDatabase.deleteDomainItemTree(
                                listOf(domainItemId),
                                Status.COMPLETE
                            )
                        }
                        workDatabase.cWCaseViolationQueryResultsQueries.deleteByQueryId(queryId.toLong())
                        workDatabase.cWSavedQueriesQueries.update(0L, queryId.toLong())
                    }
                }
                // Inspection branch: same steps as the case branches, keyed by inspectionId and
                // the AMS Inspection endpoint string that persistInspections also builds.
                if (queryType == AllActivitySync.INSPECTION_QUERY_TYPE) {
                    val inspectionsToBeDeleted = workDatabase.cWInspectionQueryResultsQueries
                        .findByQueryId(queryId.toLong()).executeAsList()
                    val inspectionIds = inspectionsToBeDeleted.map { it.inspectionId.toString() }
                    debug("Deleting inspections $inspectionIds")
                    val baseURL = "${UnityApiConfiguration.pelnetixBaseURL}Services/AMS/Inspection/ByIds"

                    val parentDomainItemsIds = workDatabase.domainItemQueries
                        .findIdsByExternalDomainItemIdsAndBaseURL(inspectionIds, baseURL)
                        .executeAsList()
                    workDatabase.transaction {
                        val parentExternalIdsToBeDeleted =
                            workDatabase.domainItemQueries.getChildExternalIdsByParentDomainItemIds(
                                parentDomainItemsIds
                            ).executeAsList().mapNotNull { it.externalid?.toLong() }

                        // Inspection ids returned by getByInspectionIdIn for these child ids and
                        // this query; they are converted to internal ids next.
                        val shouldNotBeDeletedExternalIds =

                            workDatabase.cWInspectionQueryResultsQueries
                                .getByInspectionIdIn(
                                    parentExternalIdsToBeDeleted,
                                    queryId.toLong()
                                ).executeAsList()
                                .map { it.inspectionId.toString() }

                        // Each of these internal ids is passed with every parent to
                        // deletePelnetixDomainItemByParent.
                        val shouldNotBeDeletedInternalIds =
                            workDatabase.domainItemQueries
                                .getInternalIdsByExternalIds(shouldNotBeDeletedExternalIds)
                                .executeAsList()

                        parentDomainItemsIds.forEach { parentId ->
                            workDatabase.domainItemQueries.deletePelnetixDomainItemByParent(
                                parentId,
                                shouldNotBeDeletedInternalIds
                            )
                            workDatabase.deleteDomainItemTree(listOf(parentId), Status.COMPLETE)
                        }
                        workDatabase.cWInspectionQueryResultsQueries.deleteByQueryId(queryId.toLong())
                        workDatabase.cWSavedQueriesQueries.update(0L, queryId.toLong())
                    }
                }
                // Unlike the case and inspection branches, this branch does not call
                // deletePelnetixDomainItemByParent. It only calls deleteDomainItemTree.
                if (queryType == AllActivitySync.WORKORDER_QUERY_TYPE) {
                    // Work order branch: result rows are read by workOrderSid and resolved through
                    // the AMS WorkOrder endpoint before the transaction starts.
                    val workordersToBeDeleted = workDatabase.cWWorkOrderQueryResultsQueries
                        .findByQueryId(queryId.toLong()).executeAsList()
                    val workorderIds = workordersToBeDeleted.map { it.workOrderSid.toString() }
                    debug("Deleting workorders $workorderIds")
                    val baseURL = "${UnityApiConfiguration.pelnetixBaseURL}Services/AMS/WorkOrder/ByIds"

                    val parentDomainItemIds = workDatabase.domainItemQueries
                        .findIdsByExternalDomainItemIdsAndBaseURL(workorderIds, baseURL)
                        .executeAsList()
                    workDatabase.transaction {
                        val parentExternalIdsToBeDeleted =
                            workDatabase.domainItemQueries.getChildExternalIdsByParentDomainItemIds(
                                parentDomainItemIds
                            ).executeAsList().mapNotNull { it.externalid?.toLong() }

                        val shouldNotBeDeletedExternalIds =

                            workDatabase.cWWorkOrderQueryResultsQueries
                                .getByWorkOrderIdNotIn(
                                    parentExternalIdsToBeDeleted,
                                    queryId.toLong()
                                )
                                .executeAsList()
                                .map { it.workOrderSid.toString() }

                        val shouldNotBeDeletedInternalIds =
                            workDatabase.domainItemQueries
                                .getInternalIdsByExternalIds(shouldNotBeDeletedExternalIds)
                                .executeAsList()

                        shouldNotBeDeletedInternalIds.forEach { parentId ->
                            workDatabase.deleteDomainItemTree(listOf(parentId), Status.COMPLETE)
                        }
                        workDatabase.cWWorkOrderQueryResultsQueries.deleteByQueryId(queryId.toLong())
                        workDatabase.cWSavedQueriesQueries.update(0L, queryId.toLong())
                    }
                }
                // Service request branch: result rows are read by requestId and resolved through
                // the AMS ServiceRequest endpoint, the same string persistServiceRequests uses.
                if (queryType == AllActivitySync.SERVICE_REQUEST_QUERY_TYPE) {
                    val serviceRequestsToBeDeleted = workDatabase.cWServiceRequestQueryResultsQueries
                        .findByQueryId(queryId.toLong()).executeAsList()
                    val serviceRequestsIds = serviceRequestsToBeDeleted.map { it.requestId.toString() }
                    debug("Deleting workorders $serviceRequestsIds")
                    val baseURL = "${UnityApiConfiguration.pelnetixBaseURL}Services/AMS/ServiceRequest/ByIds"

                    val parentDomainItemIds = workDatabase.domainItemQueries
                        .findIdsByExternalDomainItemIdsAndBaseURL(serviceRequestsIds, baseURL)
                        .executeAsList()
                    workDatabase.transaction {
                        val parentExternalIdsToBeDeleted =
                            workDatabase.domainItemQueries.getChildExternalIdsByParentDomainItemIds(
                                parentDomainItemIds
                            ).executeAsList().mapNotNull { it.externalid?.toLong() }

                        val shouldNotBeDeletedExternalIds =

                            workDatabase.cWServiceRequestQueryResultsQueries
                                .getByServiceRequestIdNotIn(
                                    parentExternalIdsToBeDeleted,
                                    queryId.toLong()
                                )
                                .executeAsList()
                                .map { it.requestId.toString() }

                        val shouldNotBeDeletedInternalIds =
                            workDatabase.domainItemQueries
                                .getInternalIdsByExternalIds(shouldNotBeDeletedExternalIds)
                                .executeAsList()

                        shouldNotBeDeletedInternalIds.forEach { parentId ->
                            workDatabase.deleteDomainItemTree(listOf(parentId), Status.COMPLETE)
                        }
                        workDatabase.cWServiceRequestQueryResultsQueries.deleteByQueryId(queryId.toLong())
                        workDatabase.cWSavedQueriesQueries.update(0L, queryId.toLong())
                    }
                }
            }
        }
    }

    /**
     * Fetch and persist Case with their child items
     * @param pelnetixService pelnetixService
     * @param caObjectIds case object Ids
     * @param userId user Id
     * @param employeeSid employee Sid
     * @param queryId query Id. Records no longer returned are deleted from the CWCaseQueryResults table only when it is not null.
     * @return List of DomainItem
     */
    override suspend fun fetchAndPersistCases(
        pelnetixService: PelnetixServiceInterface,
        caObjectIds: List<Long>,
        userId: String,
        employeeSid: Int,
        queryId: Int?
    ): List<DomainItem> {
        // Fetches the cases, prunes query results for ids the server did not return, and fetches
        // their addresses and comments. It then stores the cases, followed by their addresses, and
        // returns the stored case domain items.
        val ret: MutableList<DomainItem> = mutableListOf()
        // Empty input returns before any service call or query result deletion.
        if (caObjectIds.isEmpty()) {
            return ret
        }
        // Cases
        info("-- Cases --")
        // A missing response value is treated as no cases, which, with a queryId, makes every
        // requested id count as not returned below.
        val caObjectList = pelnetixService.fetchCaseObjects(caObjectIds).value ?: emptyList()
        caObjectList.forEach {
            debug("${it.caObjectId}, ${it.caseNumber}, ${it.caseName}, ${it.statusCode}")
        }
        info("")

        /***************** Delete records that are no longer in the caObjectItems ******************/
        if (queryId != null) {
            // Example: 1, 2 and 3 are requested and the server returns 1 and 3, so 2 is removed
            // from this query's case results; this happens before anything is stored.
            val caObjectIdsToBeDeletedList = caObjectIds - caObjectList.map { it.caObjectId }.toSet()
            workDatabase.cWCaseQueryResultsQueries.deleteByQueryIdAndCaObjectId(queryId.toLong(), caObjectIdsToBeDeletedList)
        }

        // Case Objects' addresses
        info("-- Case Address --")
        // Addresses and comments are requested for all input ids, including ids the server did not
        // return as cases.
        val caseAddressList = pelnetixService.fetchCaseAddress(caObjectIds).value ?: emptyList()
        // Case Objects' comments
        info("-- Case Comments --")
        val caseCommentList = pelnetixService.fetchCaseComments(caObjectIds).value ?: emptyList()

        info("Persist Case...")
        // Cases are stored first because persistCaseChildItems receives the stored case items as
        // the parents of the addresses.
        ret.addAll(persistCases(userId, caObjectList,caseCommentList, queryId))
        info("Persist Case Addresses")
        persistCaseChildItems(ret, caseAddressList, userId, queryId)
        return ret
    }

    /**
     * Fetches case violations and hands them to the case utility, whose domain items are returned.
     * This method itself neither prunes query results nor writes to the database.
     */
    override suspend fun fetchAndPersistCaseViolations(
        pelnetixService: PelnetixServiceInterface,
        caViolationIds: List<Long>,
        userId: String,
        employeeSid: Int,
        queryId: Int?,
    ): List<DomainItem> {
        val ret = mutableListOf<DomainItem>()

        info("Persist Case Violations")
        if (caViolationIds.isEmpty()) {
            // Skip if no IDs have been passed in
            return ret
        }

        // A missing response value becomes an empty list, which is still passed to the conversion.
        val caseViolationList = pelnetixService.fetchCaseViolations(caViolationIds).value ?: emptyList()
        ret += caseDomainItemUtil.convertCaseViolationsToDomainItems(caseViolationList, queryId, userId)

        return ret
    }

    /**
     * Fetches case tasks with their comments, results, corrections and correction statuses, plus
     * the case inspection requests of their parent cases. It converts all of these in one call
     * through the case utility.
     */
    override suspend fun fetchAndPersistCaseTasks(
        pelnetixService: PelnetixServiceInterface,
        caTaskIds: List<Long>,
        userId: String,
        employeeSid: Int,
        queryId: Int?,
    ): List<DomainItem> {
        val ret = mutableListOf<DomainItem>()
        if (caTaskIds.isEmpty()) {
            // Skip if no IDs have been passed in
            return ret
        }

        info("Persist Case Tasks")
        // Tasks, comments, results and corrections are all requested by the task ids; each missing
        // response value becomes an empty list.
        val caseTaskList = pelnetixService.fetchCaseTasks(caTaskIds).value ?: emptyList()
        info("Persist Case Task Comments")
        val caseTaskCommentList = pelnetixService.fetchCaseTaskComments(caTaskIds).value ?: emptyList()
        info("Persist Case Task Results")
        val caseTaskResultList = pelnetixService.fetchCaseTaskResults(caTaskIds).value ?: emptyList()
        info("Persist Case Corrections")
        val caseCorrectionList = pelnetixService.fetchCaseCorrections(caTaskIds).value ?: emptyList()
        // Get the correction ids to fetch corresponding CaseCorrecStatus results
        val caCorrectionIdList = caseCorrectionList.map { it.caCorrectionsId ?: 0L }
        info("Persist Case CorrStatus")
        // Corrections without an id are sent as 0L; the status request is skipped only when there
        // are no corrections at all.
        val caseCorrStatusList = if (caCorrectionIdList.isEmpty()) {
            emptyList()
        } else {
            pelnetixService.fetchCaseCorrStatus(caCorrectionIdList).value ?: emptyList()
        }
        // Get the distinct non-zero case object ids from case tasks to fetch corresponding CaseInspectionRequest details
        val caObjectIdList = caseTaskList.map { ValueUtils.getLongOrDefault(it.caObjectId) }.filter { it != 0L }.distinct()
        info("Persist Case Inspection Request")
        val caseInspectionRequestList = if (caObjectIdList.isEmpty()) {
            emptyList()
        } else {
            pelnetixService.fetchCaseInspectionRequest(caObjectIdList).value ?: emptyList()
        }

        // Everything fetched above is passed in one call, and its returned domain items become the
        // method's result.
        ret += caseDomainItemUtil.convertCaseTasksToDomainItems(
            caseCorrectionList = caseCorrectionList,
            caseCorrStatusList = caseCorrStatusList,
            caseInspectionRequestList = caseInspectionRequestList,
            caseTaskList = caseTaskList,
            caseTaskCommentList = caseTaskCommentList,
            caseTaskResultList = caseTaskResultList,
            queryId = queryId,
            userId = userId,
        )

        return ret
    }

    /**
     * Formats each case's comments into one text keyed by activity id, converts the cases with
     * those texts and relatedBaseUrl, and upserts each converted item as its own statement,
     * outside any transaction.
     */
    private fun persistCases(
        userId: String,
        caObjects: List<CaObjectItemBase>,
        caseCommentList: List<CaseCommentRecord>,
        queryId: Int?
    ): List<DomainItem> {
        // The case branch of clearWorkActivityForQueryId builds this same string to find these
        // items again.
        val relatedBaseUrl = UnityApiConfiguration.pelnetixBaseURL + "Services/PLL/Case/ByIds"
        // Grouped by activityId; a case without comments has no entry, so the conversion receives
        // no text for it.
        val caseCommentMap = caseCommentList.groupBy { it.activityId }
        val formattedCommentsMap: MutableMap<String, String> = mutableMapOf()

        // Joins the non-empty comments of each activity into one text, each with author and local creation time
        caseCommentMap.forEach { (activityId, commentRecordList) ->
            var formattedComments = ""
            if (commentRecordList.isNotEmpty()) {
                commentRecordList.forEachIndexed { index, commentRecord ->
                    val commentsString = commentRecord.comments ?: ""

                    if (commentsString.isNotEmpty()) {
                        // The separator depends on the list index, not on whether text was already
                        // added, so when the first comment is empty the result starts with a
                        // newline.
                        val newLine = if (index == 0) "" else "\n"
                        val authorName = commentRecord.authorName
                        val dateCreated = commentRecord.dateCreated
                        // Example: "Done" by author X and "Ok" by author Y give "By X : <local
                        // time>\nDone\n\nBy Y : <local time>\nOk\n". A null dateCreated appears as
                        // the text null.
                        formattedComments += newLine + "By " + authorName + " : " + dateCreated?.iso8601TimestampToLocalDateTimeString() + "\n" + commentsString + "\n"
                    }
                }
                // Stored even when every comment was empty, so such a case gets an empty string
                // rather than no entry.
                formattedCommentsMap[activityId.toString()] = formattedComments
            }
        }
        formattedCommentsMap.forEach { debug("Id- ${it.key}, Comment - ${it.value}") }
        info("")

        val convertedDomainItems =
            caseDomainItemUtil.convertCasesToDomainItems(
                caObjects,
                formattedCommentsMap,
                queryId,
                relatedBaseUrl,
                userId
            )

        val externalIdToInternalIdMap = mutableMapOf<Long, Long>()

        // Each upsert is a separate statement, so a failure part way through leaves the earlier
        // cases stored.
        convertedDomainItems.forEach { domainItem ->
            externalIdToInternalIdMap[ValueUtils.getLongOrDefault(domainItem.externalid)] = domainItem.internalid
           workDatabase.domainItemQueries.updateOrInsert(domainItem)

        }

        return convertedDomainItems
    }

    /**
     * Addresses are converted against the stored case items; any storing of them happens inside
     * convertCaseAddressesToAssociatedAssets.
     */
    private fun persistCaseChildItems(
        parentDomainItems: List<DomainItem>,
        caseAddressList: List<CaAddressItemBase>,
        userId: String,
        queryId: Int?
    ) {
        caseDomainItemUtil.convertCaseAddressesToAssociatedAssets(
            caseAddressList,
            parentDomainItems,
            queryId,
            userId
        )
    }

    /**
     * Helper class to manage synchronization of "All Activity" entities.
     *
     * Note that these have tables in the Work databases as well as domainItems for linking to "All Activity"
     */

    override suspend fun fetchAndPersistInspections(
        pelnetixService: PelnetixServiceInterface,
        inspectionIds: List<Int>,
        userId: String,
        employeeSid: Int,
        queryId: Int?
    ): List<DomainItem> {
        // -- Inspections --
        info("-- Inspections --")
        // Prunes query results for ids not returned and downloads templates missing from the
        // config database. It drops inspections whose templates cannot be fetched, then fetches
        // comments and labor and equipment costs. Finally it stores the inspections, then their
        // answers and questions, and returns the stored inspection items.
        return pelnetixService.fetchInspections(inspectionIds).let { inspections ->
            inspections.forEach {
                debug("${it.inspectionId}, ${it.inspTemplateName}, ${it.inspTemplateId}, ${it.status}")
            }
            info("")
            if (queryId != null) {
                // Example: 4 and 5 are requested and only 4 comes back, so 5 is removed from this
                // query's inspection results. A null inspectionId on a returned item removes
                // nothing.
                val inspectionIdsToBeDeleted = (inspectionIds - inspections.map { it.inspectionId }.toSet()).mapNotNull { it?.toLong() }
                workDatabase.cWInspectionQueryResultsQueries.deleteByQueryIdAndInspectionId(queryId = queryId.toLong(), inspectionIdsToBeDeleted)
                }

            // -- Inspection Template Ids --
            info("-- Inspection Template Ids --")
            // Distinct template ids of all fetched inspections, including inspections dropped
            // later; inspections without a template id add nothing.
            val inspectionTemplateIds = inspections.mapNotNull(InspectionBase::inspTemplateId).toSet().toList().also {
                it.forEach { debug(it.toString()) }
                info("")
            }

            // Check which templates are already downloaded
            val downloadedTemplateIds = configDatabase.cWInspectionTemplateQueries.selectAll().executeAsList().map {
                it.inspTemplateId.toInt()
            }
            // Filter out the templates that are already downloaded
            val templateIdsToDownload = inspectionTemplateIds - downloadedTemplateIds.toSet()
            // Both start as all fetched inspections and shrink only when some templates cannot be
            // downloaded; every step after the template step uses the filtered lists.
            var filteredInspections = inspections
            var filteredInspectionIds = inspections.mapNotNull(InspectionBase::inspectionId)

            // Download the inspection templates that are not already downloaded
            if (templateIdsToDownload.isNotEmpty()) {
                // -- Inspection Templates --
                info("-- Inspection Templates --")
                // Only templates absent from the config database are requested, so templates
                // already stored are not refreshed by this method.
                val inspectionTemplates = pelnetixService.fetchInspectionTemplates(templateIdsToDownload)
                // Log if any templates are not found
                if(inspectionTemplates.size != templateIdsToDownload.size) {
                    // Example: templates 7 and 8 are requested and only 7 is returned, so
                    // inspections using template 8 are not stored and, with a queryId, are deleted
                    // from the inspection query results.
                    val inspectionTemplateToBeRemoved = templateIdsToDownload - inspectionTemplates.map { it.inspTemplateId }.toSet()
                    warn("Inspection templates not found for template Ids $inspectionTemplateToBeRemoved")
                    // Filter out the templates that are not found from the inspections list
                    filteredInspections = inspections.filter { inspection ->
                        inspection.inspTemplateId !in inspectionTemplateToBeRemoved
                    }
                    filteredInspectionIds = filteredInspections.mapNotNull(InspectionBase::inspectionId)
                    // Delete inspections which doesnt have inspection template to download from the query results.
                    if(queryId != null) {
                        // Deleted through deleteByInspectionId, which takes no query id, unlike
                        // the earlier pruning.
                        val inspectionIdsToBeDeletedFromQueryResults = inspections.filter { inspection -> inspection.inspTemplateId in inspectionTemplateToBeRemoved }
                            .mapNotNull{it.inspectionId?.toLong()}
                        workDatabase.cWInspectionQueryResultsQueries.deleteByInspectionId(inspectionIdsToBeDeletedFromQueryResults)
                    }
                }
                // Template configs need the universal custom fields and the crew employees and
                // equipment, so these are loaded only when at least one template came back.
                if (inspectionTemplates.isNotEmpty()) {
                    val universalCustomFields = commonConfigSyncHelper.fetchUniversalCustomFields()
                    // Only the second, third and sixth components of the result are used.
                    val (_, crewEmployees, crewEquipments, _, _, isEmptyAccountDomains) = commonConfigSyncHelper.fetchAndPersistCrewCostDomainValues(employeeSid, false)
                    inspectionTemplatesSync.insertInspectionTemplateConfigs(
                        pelnetixService = pelnetixService,
                        configDatabase = configDatabase,
                        templateList = inspectionTemplates,
                        universalCustomFieldList = universalCustomFields,
                        crewEmployees = crewEmployees,
                        crewEquipments = crewEquipments,
                        isEmptyAccountDomains = isEmptyAccountDomains
                    )
                }

                // Runs whenever templates were requested, even when none came back.
                filterConfigHelper.updateFilterConfig()
            }

            // -- Inspection Templates Entities --
            info("-- Inspection Templates Entities --")
            // Entities are fetched for every inspection template, not only the newly downloaded ones
            pelnetixService.fetchInspectionTemplatesEntityTypes(inspectionTemplateIds).also { entities ->
                entities.forEach{ entity ->
                    debug("${entity.inspTemplateId}, ${entity.applyToEntity}")
                }
                info("")
            }

            // -- Inspection Comments --
            info("-- Inspection Comments --")
            // Comments are requested only for inspections kept after the template step.
            val inspectionsIdsWithCommentsListMap = pelnetixService
                .fetchCommentsByIds(filteredInspectionIds.map { it.toString() }, CommentActivityType.Inspection)
            val comments = mutableMapOf<String, String>()
            inspectionsIdsWithCommentsListMap.forEach { (inspectionId, commentRecordList) ->
                if (commentRecordList.isNotEmpty()) {
                    var formattedComments = ""
                    // Same format as case comments: one block per non-empty comment, blocks
                    // separated by a blank line, and an empty string kept when every comment is
                    // empty.
                    commentRecordList.forEachIndexed { index, commentRecord ->
                        val commentsString = commentRecord.comments ?: ""
                        if (commentsString.isNotEmpty()) {
                            // do not include new line in front of first comment in the list
                            val newLine = if (index == 0) "" else "\n"
                            formattedComments += "${newLine}By ${commentRecord.authorName} : " +
                                "${commentRecord.dateCreated?.iso8601TimestampToLocalDateTimeString()}\n" +
                                "${commentsString}\n"
                        }
                    }
                    comments[inspectionId] = formattedComments
                }
            }
            comments.forEach { (inspectionId, comment) ->
                debug("Id- $inspectionId, Comment - $comment")
            }
            info("")

            // -- Inspection Labor Costs --
            info("-- Inspection Labor Costs --")
            // Costs are grouped per inspection id for persistInspections; a cost without an
            // inspection id is grouped under 0.
            val laborCostList = pelnetixService.fetchInspectionLaborCosts(filteredInspectionIds)
            val laborCostMap = mutableMapOf<Int, MutableList<InspectionLaborCost>>()
            laborCostList.forEach { laborCost ->
                debug("${laborCost.inspectionId}, ${laborCost.laborName}")
                laborCostMap.getOrPut(laborCost.inspectionId ?: 0) { mutableListOf() }.add(laborCost)
            }
            info("")

            // -- Inspection Equipment Costs --
            info("-- Inspection Equipment Costs --")
            val equipmentCostList = pelnetixService.fetchInspectionEquipmentCosts(filteredInspectionIds)
            val equipmentCostMap = mutableMapOf<Int, MutableList<InspectionEquipmentCost>>()
            equipmentCostList.forEach { equipmentCost ->
                debug("${equipmentCost.inspectionId}, ${equipmentCost.equipmentCostId}")
                equipmentCostMap.getOrPut(equipmentCost.inspectionId ?: 0) { mutableListOf() }.add(equipmentCost)
            }
            info("")

            info("Persist Inspection...")
            // Inspections are stored before answers and questions because persistInspectionAnswers
            // and persistInspectionQuestions read the stored inspections and return early when
            // none exist.
            val domainItems = persistInspections(
                userId = userId,
                inspections = filteredInspections,
                comments = comments,
                laborCostMap = laborCostMap,
                equipmentCostMap = equipmentCostMap,
                queryId = queryId
            )

            info("Inspection Answers...")
            // Answers and questions are requested for the kept inspections but matched against
            // every stored Pelnetix inspection.
            pelnetixService.fetchInspectionAnswers(filteredInspectionIds).also { inspectionAnswers ->
                info("Received ${inspectionAnswers.size} Inspection Answers")
                persistInspectionAnswers(inspectionAnswers)
            }

            info("Inspection Questions...")
            pelnetixService.fetchInspectionQuestions(filteredInspectionIds).also { inspectionQuestions ->
                info("Received ${inspectionQuestions.size} Inspection Questions")
                persistInspectionQuestions(inspectionQuestions)
            }

            domainItems
        }
    }

    /**
     * Converts inspections to domain items and upserts each with a lastSyncedTime. For each
     * distinct template it builds the associated asset items from the assetToInspect attribute and
     * links each asset to its inspection. Assets and links are written together in one transaction
     * at the end.
     */
    private fun persistInspections(
        userId: String,
        inspections: List<InspectionBase>,
        comments: Map<String, String>,
        laborCostMap: Map<Int, List<InspectionLaborCost>>,
        equipmentCostMap: Map<Int, List<InspectionEquipmentCost>>,
        queryId: Int? = null,
    ): List<DomainItem> {
        // The inspection branch of clearWorkActivityForQueryId builds this same string to find
        // these items again.
        val relatedBaseUrl = UnityApiConfiguration.pelnetixBaseURL + "Services/AMS/Inspection/ByIds"

        val convertedDomainItems =
            inspectionsDomainItemUtil.convertPelnetixInspectionsToDomainItems(
                userId,
                inspections,
                comments,
                relatedBaseUrl,
                laborCostMap,
                equipmentCostMap,
                queryId,
            )

        // External inspection id -> internal id of the stored inspection
        val newIds = mutableMapOf<Long, Long>()
        val newChildDomainItems = mutableListOf<DomainItem>()
        val newDomainItemRelationships = mutableListOf<DomainItemRelationship>()

        // newIds maps each inspection's external id to its internal id; a null externalid throws
        // before that item is stored.
        convertedDomainItems.forEach { domainItem ->
            newIds[domainItem.externalid!!.toLong()] = domainItem.internalid

            // set last sync time
            domainItem.set("lastSyncedTime", Clock.System.now().epochSeconds)
            workDatabase.domainItemQueries.updateOrInsert(domainItem)
        }

        // One pass per inspection template id; items whose template id reads the same share a
        // pass.
        val distinctDomainItemsByTemplate = convertedDomainItems.distinctBy { inspectionDI ->
            inspectionDI.get("inspTemplateId")
        }

        // Attribute definitions are looked up by domain item type and requires_user_action, with a
        // null flag treated as true; a cache miss leaves the attribute definition null.
        distinctDomainItemsByTemplate.forEach { domainItem ->
            val attributeDefinitions =
                configCache.attributeDefinitionsByDomainItemTypeCache[Pair(
                    domainItem.domainitemtype_id,
                    domainItem.requires_user_action ?: true,
                )]?.values
            // The assetToInspect attribute becomes the parent attribute of every asset link made
            // in this pass; without it, the links carry a null attribute.
            val assetToInspectAttribute =
                attributeDefinitions?.firstOrNull { it.columnName == "assetToInspect" }
            val assetToInspectAttributeDefinition = assetToInspectAttribute?.let {
                it.toAttributeDefinition()
            }

            // Only the inspections of this pass's type, whose attribute the links below use
            val templateInspectionIds = convertedDomainItems.filter {
                it.domainitemtype_id == domainItem.domainitemtype_id
            }.mapNotNull { it.externalid }
            // Only inspections whose id, compared as text, is among this pass's external ids are
            // converted.
            val childDomainItems = inspectionsDomainItemUtil.convertPelnetixInspectionsToAssociatedAssets(
                userId,
                inspections.filter { it.inspectionId?.toString() in templateInspectionIds },
                assetToInspectAttributeDefinition,
                relatedBaseUrl,
                queryId,
            )
            // forEach returns Unit, so run only sequences the calls: it upserts each child after
            // its lastSyncedTime is set and yields the same items as a list.
            val filteredChildDomainItems = childDomainItems.forEach {
                it.set(
                    "lastSyncedTime",
                    Clock.System.now().epochSeconds,
                )
            }.run {
                childDomainItems.map {
                    workDatabase.domainItemQueries.updateOrInsert(it)
                    it
                }
            }

            // Links the asset (first argument) to the inspection whose external id equals the
            // asset's externalid, found through newIds. When the asset has no externalid or no
            // such inspection was converted, -1 is stored in its place.
            filteredChildDomainItems.forEach { item ->
                val reln = DomainItemRelationship(
                    item.internalid,
                    DomainItemRelationshipType.Null.ordinal.toLong(),
                    assetToInspectAttributeDefinition?.id,
                    item.externalid?.toLong()?.let { newIds[it] } ?: -1L,
                    "COMPLETE",
                )
                newDomainItemRelationships.add(reln)
            }

            newChildDomainItems.addAll(filteredChildDomainItems)
        }

        // If any upsert in this block throws, the whole block rolls back, so no asset or link from
        // it is left half written.
        workDatabase.apply {
            // Store the associated assets and their links to the inspections together
            transaction {
                newChildDomainItems.forEach { domainItemQueries.updateOrInsert(it) }
                newDomainItemRelationships.forEach { domainItemRelationshipQueries.updateOrInsert(it) }
            }
        }
        // Returns the inspection items only, not the associated assets.
        return convertedDomainItems
    }

    /**
     * Converts answers against every stored Pelnetix inspection and inserts the result. It returns
     * early, without converting, when no stored inspection has an external id.
     */
    override fun persistInspectionAnswers(
        inspectionAnswers: List<InspectionAnswer>,
        isNewInspection: Boolean,
    ) {
        val inspectionDomainItems =
            inspectionsDomainItemUtil.findAllPelnetixInspections()
        val inspectionDomainItemDatas =
            inspectionDomainItems.map {
                it.toDomainItemData()
            }
        // Used only for the emptiness check below; a non-numeric external id counts as 0 and still
        // passes that check.
        val inspectionExternalIds = inspectionDomainItemDatas
            .filter { it.externaldomainitemid != null }
            .map { it.externaldomainitemid?.toIntOrNull() ?: 0 }
        if (inspectionExternalIds.isEmpty()) {
            return
        }

        // Update answers with additional info
        val pelnetixAnswerList = observationDefinitions.convertInspectionAnswersToValuesJson(
            inspectionAnswers,
            inspectionDomainItemDatas,
        )
        workDatabase.insertPelnetixInspectionAnswers(
            pelnetixAnswerList,
        )
    }

    /**
     * Same guard as persistInspectionAnswers: nothing happens when no stored Pelnetix inspection
     * has an external id. Otherwise the questions are converted against the stored inspections,
     * and this method makes no insert of its own.
     */
    override fun persistInspectionQuestions(inspectionQuestions: List<InspQuestion>) {
        val inspectionDomainItems =
            inspectionsDomainItemUtil.findAllPelnetixInspections().map {
                it.toDomainItemData()
            }
        val inspectionExternalIds = inspectionDomainItems
            .filter { it.externaldomainitemid != null }
            .map { it.externaldomainitemid?.toIntOrNull() ?: 0 }
        if (inspectionExternalIds.isEmpty()) {
            return
        }

        // Update questions with additional info
        observationDefinitions.convertInspectionQuestionsToValuesJson(
            inspectionQuestions,
            inspectionDomainItems,
        )
    }

    /**
     * Fetches Pelnetix work orders with their templates, comments, costs, tasks, custom fields and
     * entities, and stores them as domain items plus config rows.
     */

    override suspend fun fetchAndPersistWorkorders(
        pelnetixService: PelnetixServiceInterface,
        workOrderIds: List<String>,
        userId: String,
        employeeSid: Int,
        queryId: Int?,
        tempDb: Boolean,
    ): List<DomainItem> {
        // Fetch workorders from pelnetix
        val workOrderBases = pelnetixService.fetchWorkOrderByIds(workOrderIds)
        // Everything below starts from these work orders. Ids the server does not return are
        // pruned from the query results, and orders whose template cannot be downloaded are
        // dropped before instructions, comments, costs, custom fields, entities and tasks are
        // fetched.
        workOrderBases.forEach { base ->
            info(
                "${base.workOrderId}, ${base.description}, " +
                        "${base.woTemplateId}, ${base.status}"
            )
        }
        info("")
        // Delete work orders that are no longer available from the query results
        if (queryId != null) {
            // Example: "5" and "7" are requested and sid 5 is returned, so 7 is deleted from this
            // query's results. toLong throws on a non-numeric id.
            val nonAvailableWorkOrders = workOrderIds.map { it.toLong() } -
                    workOrderBases.mapNotNull { it.workOrderSid }.toSet()
            workDatabase.cWWorkOrderQueryResultsQueries.deleteByQueryIdAndWorkOrderSid(
                queryId.toLong(),
                nonAvailableWorkOrders
            )
        }

        info("-- WorkOrder Templated Ids --")
        // Distinct template ids, compared below with the stored woTemplateId values converted to
        // strings.
        val workorderTemplateIds = workOrderBases.mapNotNull { woBases ->
            woBases.woTemplateId
        }.toSet().toList()
        info(workorderTemplateIds.joinToString())
        info("-----")

        val existingTemplateIds = configDatabase.cW_WOTemplateBaseQueries.selectAll()
            .executeAsList()
            .map { it.woTemplateId.toString() }
        // Only templates not yet stored are downloaded; when all are stored, the template, task
        // and map layer steps are skipped.
        val newTemplateIds = workorderTemplateIds - existingTemplateIds.toSet()
        var filteredWorkOrders = workOrderBases
        var filteredWorkOrderIds = workOrderBases.mapNotNull { it.workOrderId }
        if (newTemplateIds.isNotEmpty()) {
            info("-- New WorkOrder Templates Downloading --")
            info("Downloading - ${newTemplateIds.joinToString()}")
            val workOrderTemplates = pelnetixService.fetchWoTemplateByIds(
                newTemplateIds
            )
            // A template that cannot be fetched drops every work order using it; with a queryId,
            // those orders are also removed from the work order query results by sid.
            if (workOrderTemplates.size != newTemplateIds.size) {
                val unavailableTemplateIds = newTemplateIds - workOrderTemplates.map {
                    it.woTemplateId
                }
                warn("WorkOrder Templates are not found for templateIds - $unavailableTemplateIds")
                // skip workorders for which templates are not found
                filteredWorkOrders = workOrderBases.filter {
                    !unavailableTemplateIds.contains(it.woTemplateId)
                }
                filteredWorkOrderIds = filteredWorkOrders.mapNotNull { it.workOrderId }
                // Delete work orders without a template from the query results
                if (queryId != null) {
                    val nonAvailableWorkOrders = workOrderBases
                        .filter { unavailableTemplateIds.contains(it.woTemplateId) }
                        .mapNotNull { it.workOrderSid }
                    workDatabase.cWWorkOrderQueryResultsQueries.deleteByWorkOrderId(
                        nonAvailableWorkOrders
                    )
                }
            }
            workOrderTemplates.forEach { workOrderTemplate ->
                info("${workOrderTemplate.woTemplateId}, ${workOrderTemplate.description}")
            }

            // Templates are stored first; template tasks are then fetched only for templates whose
            // autoCreateTask is true.
            workOrderTemplatesSync.persistWorkOrderTemplates(
                configDatabase = configDatabase, woTemplateBases = workOrderTemplates
            )
            workOrderTasks.fetchAndPersistWorkOrderTemplateTasks(
                pelnetixService,
                configDatabase,
                workOrderTemplates.filter {
                    it.autoCreateTask == true
                }.mapNotNull {
                    it.woTemplateId
                })
            info("Persisting DomainItemType MapLayer...")
            // Groups the new templates by applyToEntity, and only these groups are passed; the
            // other entity maps are empty.
            val applyToEntityMap = workOrderTemplates.groupBy { it.applyToEntity }
            // Map layer entries are written with tempDb false, for the entity types of the newly
            // downloaded templates.
            commonConfigSyncHelper.persistDomainItemTypeMapLayer(
                tempDb = false,
                businessCaseLabelMapList = emptyMap(), entityToInspectionTemplates = emptyMap(),
                entityToWoTemplateList = applyToEntityMap,
                entityToSrTemplateList = emptyMap()
            )
            info("")
            filterConfigHelper.updateFilterConfig()
        }

        // Fetch workorder instructions
        info("-- Workorder Instructions --")
        // Instructions, comments and costs are requested for filteredWorkOrderIds, the ids kept
        // after the template step.
        val instructions: Map<String, String> =
            pelnetixService.fetchWorkOrderInstructions(
                workOrderIds = filteredWorkOrderIds
            )
        instructions.forEach { (id, instruction) ->
            info("Id- $id, Instruction - $instruction")
        }
        info("")

        // Fetch workorder comments
        info("-- Workorder Comments --")
        val workorderIdsWithCommentsListMap = pelnetixService.fetchCommentsByIds(
            activityIds = filteredWorkOrderIds,
            activityType = CommentActivityType.WorkOrder
        )
        // Comment text per work order, in the same format as inspection comments; orders without
        // comments get no entry.
        val workorderIdsWithComments = buildMap<String, String> {
            workorderIdsWithCommentsListMap.forEach { (workorderId, commentList) ->
                if (commentList.isNotEmpty()) {
                    var commentsFormatted = ""
                    commentList.forEachIndexed { index, comments ->
                        val commentString = comments.comments.orEmpty()
                        if (commentString.isNotEmpty()) {
                            commentsFormatted += "${if (index == 0) "" else "\n"}" +
                                    "By ${comments.authorName} : " +
                                    comments.dateCreated?.iso8601TimestampToLocalDateTimeString() +
                                    "\n" +
                                    "$commentString\n"
                        }
                    }
                    put(workorderId, commentsFormatted)
                }
            }
        }
        workorderIdsWithComments.forEach { (id, comment) ->
            info("Id- $id, Comment - $comment")
        }
        info("")


        info("-- WorkOrder Custom Field Categories --")
        // Category ids of the kept orders, excluding 0; only categories missing from the config
        // database are downloaded, each typed as WORKORDER.
        val customFieldCategoryIDsNew = filteredWorkOrders
            .mapNotNull { it.woCustFieldCatId }
            .filter { it != 0 }
            .toSet().toList()
        val customFieldCategoryIDsExisting = configDatabase.cWCustomFieldQueries
            .findAllCategoryIds().executeAsList()
            .mapNotNull { it.categoryId?.toInt() }.toSet()
        val categoryIdsToBeDownloaded = customFieldCategoryIDsNew - customFieldCategoryIDsExisting
        if (categoryIdsToBeDownloaded.isNotEmpty()) {
            customFieldConfig.fetchCustomFields(
                pelnetixService = pelnetixService,
                categoriesIds = categoryIdsToBeDownloaded.associateWith { "WORKORDER" },
                deleteExistingCustomFields = false
            ).let { customFields ->
                if (customFields.isNotEmpty()) {
                    // Code types are fetched and stored only when the download returned custom
                    // fields.
                    commonConfigSyncHelper.fetchAndPersistCustomFieldsCodeTypes(
                        configDataBase = configDatabase, customFields = customFields, universalCustomFields = emptyList()
                    )
                }
            }
        }

        // Fetch workorder labor costs
        info("-- Workorder Labor Costs --")
        val workorderLaborCostList = pelnetixService
            .fetchWorkOrderLaborCosts(
                workOrderIds = filteredWorkOrderIds
            )
        // Groups costs per work order id, with a null id grouped under "0". add returns a non-null
        // Boolean, so put runs only when the id has no list yet. Example: costs for ids 5, 5 and 6
        // give {5=[a, b], 6=[c]}.
        val workorderLaborCostListWithId =
            buildMap<String, MutableList<WorkOrderLaborCost>> {
                workorderLaborCostList.forEach {
                    info("${it.workOrderId}, ${it.laborName}")
                    val id = it.workOrderId ?: "0"
                    get(id)?.add(it) ?: put(id, mutableListOf(it))
                }
            }
        info("")

        // Fetch workorder equipment costs
        info("-- Workorder Equipment Costs --")
        val workorderEquipmentCostList = pelnetixService
            .fetchWorkOrderEquipmentCost(workOrderIds = filteredWorkOrderIds)
        // Same grouping as labor costs.
        val workorderEquipmentCostListWithId =
            buildMap<String, MutableList<WorkOrderEquipmentCost>> {
                workorderEquipmentCostList.forEach {
                    info("${it.workOrderId}, ${it.equipmentCostId}")
                    val id = it.workOrderId ?: "0"
                    get(id)?.add(it) ?: put(id, mutableListOf(it))
                }
            }
        info("")

        // Fetch workorder material costs
        info("-- Workorder Material Costs --")
        val workorderMaterialCostList = pelnetixService
            .fetchWorkOrderMaterialCost(workOrderIds = filteredWorkOrderIds)
        // Same grouping as labor costs.
        val workorderMaterialCostListWithId =
            buildMap<String, MutableList<WorkOrderMaterialCost>> {
                workorderMaterialCostList.forEach {
                    info("${it.workOrderId}, ${it.materialCostId}")
                    val id = it.workOrderId ?: "0"
                    get(id)?.add(it) ?: put(id, mutableListOf(it))
                }
            }
        info("")

        // Fetch workorder custom fields
        info("-- WorkOrder Custom Fields --")
        // Custom fields and entities take numeric sids; ids that do not parse as Long are left out
        // of both requests.
        val workOrderSids = filteredWorkOrderIds.mapNotNull {
            it.toLongOrNull()
        }
        val workorderCustomFieldsMap =
            pelnetixService.fetchWorkOrderCustomFields(workOrderSids = workOrderSids)
        info("-----")


        info("-- WorkOrder Entities --")
        // The entities are stored later as child items of the stored work orders.
        val workOrderEntities =
            pelnetixService.fetchWorkOrderEntitiesByWorkOrderIds(
                workOrderSids = workOrderSids, getGisData = false
            )
        info("-----")


        // Fetch workorder tasks
        info("-- WorkOrder Tasks --")
        // Tasks are fetched for the kept orders; their sids and codes then drive the response code
        // and label request.
        val workorderTaskList =
            pelnetixService.fetchWorkOrderTasks(workOrderIds = filteredWorkOrderIds)
        val workOrderTaskSidList = workorderTaskList.mapNotNull {
            it.taskSid
        }
        // If two tasks share a taskSid, the last one wins. Tasks without a taskSid or taskCode
        // are left out.
        val workOrderTaskListSidtoTaskCode = workorderTaskList.filter { it.taskSid != null && it.taskCode != null }.associate {
            it.taskSid!! to it.taskCode!!
        }
        // The three returned parts are persisted right away, and a null third part becomes an
        // empty map.
        pelnetixService.fetchWorkOrderTasksResponseCodeAndLabel(
            workorderTaskSidList = workOrderTaskSidList,
            workorderTaskSidTaskCodeMap = workOrderTaskListSidtoTaskCode
        ).also { (responseCodeMap, responseLabelMap, responseValue) ->
            workOrderTasks.persistResponseCodeLabelAndValue(
                workorderTasksCodesResult = responseCodeMap,
                workorderTasksTemplates = responseLabelMap,
                workorderTaskSidTaskCodeMap = responseValue.orEmpty()
            )
        }
        // Tasks are grouped per work order id like the costs, with a null id under "0".
        val workorderTaskListWithId =
            buildMap<String, MutableList<WOTask>> {
                workorderTaskList.forEach {
                    info("${it.workOrderId}, ${it.woTaskId}")
                    val id = it.workOrderId ?: "0"
                    get(id)?.add(it) ?: put(id, mutableListOf(it))
                }
            }

        // Persist workorders as domain items
        info("-- Persist Pelnetix Workorders --")
        // Work orders are stored before their entities, so persistWorkOrderChildItems receives the
        // stored items as parents.
        val woDomainItems = persistWorkOrders(
            userId = userId,
            workOrders = filteredWorkOrders,
            instructions = instructions,
            comments = workorderIdsWithComments,
            workorderLaborCostListWithId = workorderLaborCostListWithId,
            workorderEquipmentCostListWithId = workorderEquipmentCostListWithId,
            workorderMaterialCostListWithId = workorderMaterialCostListWithId,
            workorderTaskListWithId = workorderTaskListWithId,
            workorderCustomFieldsMap = workorderCustomFieldsMap,
            queryId = queryId
        )
        info("Persist Citywork WorkOrder Entities")
        // Entities are matched to the stored work orders inside the work order utility.
        persistWorkOrderChildItems(
            parentDomainItems = woDomainItems,
            workOrderEntities = workOrderEntities,
            userId = userId,
            queryId = queryId
        )
        return woDomainItems
    }

    /**
     * Converts the kept work orders with their instructions, comments, costs and tasks, persists
     * their custom fields, then upserts each item; returns the converted items.
     */
    private fun persistWorkOrders(
        userId: String, workOrders: List<WorkOrderBase>,
        instructions: Map<String, String>, comments: Map<String, String>,
        workorderLaborCostListWithId: Map<String, MutableList<WorkOrderLaborCost>>,
        workorderEquipmentCostListWithId: Map<String, MutableList<WorkOrderEquipmentCost>>,
        workorderMaterialCostListWithId: Map<String, MutableList<WorkOrderMaterialCost>>,
        workorderTaskListWithId: Map<String, MutableList<WOTask>>,
        workorderCustomFieldsMap: Map<String, List<WOCustField>>,
        queryId: Int?
    ): List<DomainItem> {
        val relatedBasePath = "${UnityApiConfiguration.pelnetixBaseURL}Services/AMS/Inspection/ByIds"
        // The maps are copied into mutable maps with nullable value types to match the converter's
        // parameters.
        val woDomainItems = workOrdersDomainItemUtil.convertPelnetixWorkorderToDomainItems(
            userId = userId, workorders = workOrders,
            instructions = instructions.toMutableMap<String, String?>(), comments = comments.toMutableMap<String, String?>(),
            relatedBaseUrl = relatedBasePath,
            laborCostMap = workorderLaborCostListWithId.toMutableMap<String, List<WorkOrderLaborCost>?>(),
            equipmentCostMap = workorderEquipmentCostListWithId.toMutableMap<String, List<WorkOrderEquipmentCost>?>(),
            materialCostMap = workorderMaterialCostListWithId.toMutableMap<String, List<WorkOrderMaterialCost>?>(),
            workorderTaskMap = workorderTaskListWithId.toMutableMap<String, List<WOTask>?>(), queryId = queryId
        )
        // Custom fields are persisted against the converted items before those items are upserted.
        workOrdersDomainItemUtil.persistWorkOrderCustomFields(
            domainItems = woDomainItems, workOrderCustomFields = workorderCustomFieldsMap
        )
        // A null externalid throws before that item is upserted, leaving earlier items stored and
        // later ones not.
        val workorderIdAndInternalId = buildMap<Long, Any?> {
            woDomainItems.forEach {
                put(it.externalid!!.toLong(), it.internalid)
                workDatabase.domainItemQueries.updateOrInsert(it)
            }
        }
        return woDomainItems
    }

    private fun persistWorkOrderChildItems(
        parentDomainItems: List<DomainItem>, workOrderEntities: List<WorkOrderEntity>,
        userId: String, queryId: Int?
    ) {
        workOrdersDomainItemUtil.convertWorkOrderEntitiesToAssociatedAssets(
            userId = userId, parentDomainItems = parentDomainItems,
            workOrderEntities = workOrderEntities, queryId = queryId
        )
    }

    private fun persistServiceRequestChildItems(
        parentDomainItems: List<DomainItem>, serviceRequestEntities: List<ServiceRequestEntity>,
        userId: String, queryId: Int?
    ) {
        serviceRequestDomainItemUtil.convertServiceRequestEntitiesToAssociatedAssets(
            userId = userId, parentDomainItems = parentDomainItems,
            serviceRequestEntities = serviceRequestEntities, queryId = queryId
        )
    }

    /**
     * Same shape as the work order sync. It fetches the requests, prunes query results, downloads
     * missing templates and custom field categories, and fetches comments, caller info, costs and
     * custom fields. It then stores the requests, followed by their entities.
     */
    override suspend fun fetchAndPersistServiceRequests(pelnetixService: PelnetixServiceInterface,
                                                        filteredServiceRequestIds: List<Int>,
                                                        userId: String,
                                                        employeeSid: Int,
                                                        queryId: Int?): List<DomainItem> {

        info("Service Requests")

        info("-----")
        // Null entries in the response are discarded.
        val serviceRequests = pelnetixService.fetchServiceRequestByIds(filteredServiceRequestIds).filterNotNull()
        serviceRequests.forEach {
            info("${it.requestId}, ${it.problemSid}, ${it.status}")
        }
        info("")

        if (queryId != null) {
            // Example: 11 and 12 are requested and only 11 is returned, so 12 is removed from this
            // query's service request results.
            val requestIdsToBeDeleted = filteredServiceRequestIds.minus(serviceRequests.map { it.requestId }.toSet()).mapNotNull { it?.toLong() }
            workDatabase.cWServiceRequestQueryResultsQueries.deleteByQueryIdAndRequestId(queryId.toLong(), requestIdsToBeDeleted)
        }

        info("-- Service Requests Template Ids --")
        // Template ids are problemSid values; requests without one add nothing.
        val serviceRequestTemplateIds = serviceRequests.map { it.problemSid }.filterNotNull().toSet().toList()

        serviceRequestTemplateIds.forEach {
            info("$it")
        }
        info("-----")

        info("-- Service Requests Entities --")
        // Entities are requested for all input ids, before any request is dropped for a missing
        // template.
        val serviceRequestEntities = pelnetixService.fetchServiceRequestEntitiesByRequestIds(filteredServiceRequestIds, false)
        info("-----")

        // Stored template ids are read as Int so they can be subtracted from the problemSid
        // values.
        val allDownloadedTemplateIds = configDatabase.cWServiceRequestTemplateQueries.selectAll().executeAsList().map { it.problemSid.toInt() }
        val serviceRequestTemplateIdsToDownload = serviceRequestTemplateIds.minus(allDownloadedTemplateIds.toSet())

        var filteredServiceRequests = serviceRequests
        var filteredRequestIds = serviceRequests.mapNotNull { it.requestId }

        // Only templates absent from the config database are requested; with none to request, the
        // list is empty and the size check below passes.
        val serviceRequestTemplates = if (serviceRequestTemplateIdsToDownload.isNotEmpty()) {
            info("Service Request Templates")
            info("-----")
            pelnetixService.fetchServiceRequestTemplateByIds(serviceRequestTemplateIdsToDownload)
        } else emptyList()

        // Example: templates 3 and 4 are requested and only 3 is returned, so requests with
        // problemSid 4 are dropped and deleted from the synced query results; a null queryId is
        // passed as -1.
        if (serviceRequestTemplates.size != serviceRequestTemplateIdsToDownload.size) {
            val serviceRequestTemplateToDownload = serviceRequestTemplateIdsToDownload.minus(serviceRequestTemplates.map { it.problemSid }.toSet())
            warn("Service request templates not found for template Ids $serviceRequestTemplateToDownload")
            val filteredByTemplate = serviceRequests.filter { !serviceRequestTemplateToDownload.contains(it.problemSid) }
            filteredServiceRequests = filteredByTemplate
            filteredRequestIds = filteredServiceRequests.mapNotNull { it.requestId }

            val serviceRequestIdsToBeDeletedFromQueryResults = serviceRequests.filter { serviceRequestTemplateToDownload.contains(it.problemSid) }
                .mapNotNull { it.requestId?.toLong() }
            workDatabase.cWServiceRequestQueryResultsQueries.deleteSyncedServiceRequestIds(serviceRequestIdsToBeDeletedFromQueryResults, queryId?.toLong() ?: -1L)
        }

        // Template configs are built only when templates came back.
        if (serviceRequestTemplates.isNotEmpty()) {
            serviceRequestTemplates.forEach {
                info("${it.problemSid}, ${it.problemCode}")
            }

            val universalCustomFields = commonConfigSyncHelper.fetchUniversalCustomFields()

            // Crew employees, equipment and the empty account domain flag feed the template
            // configs; the other components are ignored.
            val (_, employees, equipments, _, _, isEmptyAccountDomains) = commonConfigSyncHelper.fetchAndPersistCrewCostDomainValues(
                employeeSid, false
            )
            serviceRequestTemplateSync.insertServiceRequestTemplateConfigs(serviceRequestTemplates,
                                                                           universalCustomFields,
                                                                           employees,
                                                                           isEmptyAccountDomains,
                                                                           configDatabase, pelnetixService,
                                                                           equipments)
        }

        // The filter config is refreshed only when templates had to be requested.
        if (serviceRequestTemplateIdsToDownload.isNotEmpty()) {
            filterConfigHelper.updateFilterConfig()
        }

        info("-- Service Request Caller Info --")

        // Caller info is keyed by request id as Int; an entry without a requestId throws, and a
        // repeated id keeps the last entry.
        val requestIdsWithCallerInfoMap = pelnetixService.fetchServiceRequestCallerInfo(filteredRequestIds).associateBy { it.requestId!!.toInt() }

        info("-- Service Request Comments --")
        // Comments are requested for all input ids, whereas caller info and costs use the kept
        // request ids.
        val requestIdsWithCommentsListMap = pelnetixService.fetchCommentsByIds(filteredServiceRequestIds.map { it.toString() }, CommentActivityType.Request)

        val requestIdsWithCommentsMap = mutableMapOf<Int, String>()
        requestIdsWithCommentsListMap.forEach { commentsRecord: Map.Entry<String, List<CommentRecord>> ->
            val commentRecordList: List<CommentRecord> = commentsRecord.value
            if (commentRecordList.isNotEmpty()) {
                var formattedComments = ""
                commentRecordList.forEachIndexed { index, commentRecord: CommentRecord ->
                    val commentsString = commentRecord.comments ?: ""
                    if (commentsString.isNotEmpty()) {
                        val newLine = if (index == 0) "" else "\n"
                        formattedComments += newLine +
                                "By ${commentRecord.authorName} : ${commentRecord.dateCreated?.let { it.iso8601TimestampToLocalDateTimeString() }}\n" +
                                "${commentsString}\n"

                    }
                }
                // The comment key must parse as Int: an empty key is skipped, and a non-numeric
                // key throws NumberFormatException.
                if (commentsRecord.key.isNotEmpty()) requestIdsWithCommentsMap[(commentsRecord.key).toInt()] = formattedComments
            }
        }

        requestIdsWithCommentsMap.forEach { comment ->
            info("Id- ${comment.key}, Comment - ${comment.value}")
        }
        info("")


        info("Service Request Custom Field Categories")
        info("-----")
        // Same category step as for work orders, typed as REQUEST.
        val newCustomFieldCategoryIDs = filteredServiceRequests.mapNotNull { it.reqCustFieldCatId }.filter { it != 0 }.toSet().toList()
        val downloadedCustomFieldCategoryIDs = configDatabase.cWCustomFieldQueries.findAllCategoryIds().executeAsList().mapNotNull { it.categoryId?.toInt() }.toSet()
        val customFieldCategoryIDsToDownload = newCustomFieldCategoryIDs.minus(downloadedCustomFieldCategoryIDs)

        // Categories are downloaded only when some are missing, and code types are persisted only
        // when the download returned fields.
        val categories = if (customFieldCategoryIDsToDownload.isNotEmpty()) {
            val categoryIDTypeMap = mutableMapOf<Int, String>()
            customFieldCategoryIDsToDownload.forEach { categoryIDTypeMap[it] = "REQUEST" }
            customFieldConfig.fetchCustomFields(pelnetixService, categoryIDTypeMap, false)
        } else emptyList()

        if (categories.isNotEmpty()) {
            commonConfigSyncHelper.fetchAndPersistCustomFieldsCodeTypes(
                configDatabase, categories, emptyList()
            )
        }

        info("-- Service Request Labor Costs --")
        // Grouped per request id, with a null id under 0; the first cost for an id starts its list
        // and later ones are appended.
        val laborCosts = pelnetixService.fetchRequestLaborCosts(filteredRequestIds)
        val laborCostMap = mutableMapOf<Int, MutableList<RequestLaborCost>>()
        laborCosts.forEach {
            info("${it.requestId}, ${it.laborName}")
            if (laborCostMap[it.requestId ?: 0].isNullOrEmpty()) {
                laborCostMap[it.requestId ?: 0] = mutableListOf(it)
            } else {
                laborCostMap[it.requestId ?: 0]?.add(it)
            }
        }
        info("")


        info("-- Request Equipment Costs --")
        // Same grouping as labor costs.
        val requestEquipmentCosts = pelnetixService.fetchRequestEquipmentCosts(filteredRequestIds)
        val requestEquipmentCostsMap = mutableMapOf<Int, MutableList<RequestEquipmentCost>>()
        requestEquipmentCosts.forEach {
            debug("${it.requestId}, ${it.equipmentCostId}")
            if (requestEquipmentCostsMap[it.requestId ?: 0].isNullOrEmpty()) {
                requestEquipmentCostsMap[it.requestId ?: 0] = mutableListOf(it)
            } else {
                requestEquipmentCostsMap[it.requestId ?: 0]?.add(it)
            }
        }
        info("")

        info("-- Service Request Custom Fields --")
        // Custom fields are keyed by request id and persisted against the converted items in
        // persistServiceRequests.
        val serviceRequestCustomFields = pelnetixService.fetchServiceRequestCustomFields(filteredRequestIds)

        info("Persist Service Requests...")
        // Requests are stored before their entities, so the child step gets the stored items as
        // parents.
        val domainItems: List<DomainItem> = persistServiceRequests(
            userId, filteredServiceRequests, requestIdsWithCommentsMap, requestIdsWithCallerInfoMap,
            laborCostMap, requestEquipmentCostsMap, serviceRequestCustomFields, queryId
        )

        info("Persist Citywork WorkOrder Entities")
        // Entities are matched to the stored requests inside the service request utility.
        persistServiceRequestChildItems(domainItems, serviceRequestEntities, userId, queryId)

        return domainItems
    }

    /**
     * SQLDelight's executeAsOneOrNull returns null for no row and throws when the query returns
     * more than one row.
     */
    override fun findEntityLayersByLayerName(layerName: String): MapLayer? = configDatabase.mapLayerQueries.findEntityLayersByLayerName(layerName).executeAsOneOrNull()

    /**
     * Same single-row rule as findEntityLayersByLayerName.
     */
    override fun findEntityLayersByEntityType(entityType: String): MapLayer? = configDatabase.mapLayerQueries
        .findEntityLayersByEntityType(entityType)
        .executeAsOneOrNull()

    override fun getAllEntityTypes(): List<String> = configDatabase.mapLayerQueries.getAllEntityTypes().executeAsList()

    /**
     * Converts requests with their comments, caller info, costs and the endpoint URL, persists
     * custom fields against the converted items, then upserts each item.
     */
    private fun persistServiceRequests(
        userId: String,
        serviceRequests: List<RequestBase>,
        comments: Map<Int, String>,
        requestIdsWithCallerInfoMap: Map<Int, ServiceRequestCallerInfo>,
        laborCostMap: Map<Int, List<RequestLaborCost>>,
        equipmentCostMap: Map<Int, List<RequestEquipmentCost>>,
        serviceRequestCustomFields: Map<Int, List<ReqCustField>>,
        queryId: Int?
    ): List<DomainItem> {
        // Plain concatenation, so pelnetixBaseURL must end with a path separator.
        val serviceRequestUrl = UnityApiConfiguration.pelnetixBaseURL + "Services/AMS/ServiceRequest/ByIds"
        // The service request branch of clearWorkActivityForQueryId uses this same URL string to
        // find the stored requests again.
        val newDomainItems =
            serviceRequestDomainItemUtil.convertPelnetixServiceRequestToDomainItems(
                userId,
                serviceRequests,
                comments,
                requestIdsWithCallerInfoMap,
                serviceRequestUrl,
                laborCostMap,
                equipmentCostMap,
                queryId
            )
        serviceRequestDomainItemUtil.persistServiceRequestCustomFields(
            newDomainItems,
            serviceRequestCustomFields
        )
        val domainItemInternalIdMap = mutableMapOf<Long, Long>()
        // externalid must be set and numeric: a null value throws NullPointerException and a
        // non-numeric one throws NumberFormatException, both before that item is upserted.
        newDomainItems.forEach { domainItem ->
            domainItemInternalIdMap[domainItem.externalid?.toLong()!!] =
                domainItem.internalid
            workDatabase.domainItemQueries.updateOrInsert(domainItem)
        }
        return newDomainItems
    }

    /**
     * Runs inside the transaction opened by removeExistingRelationshipForActivities, so an
     * exception here rolls back only that activity's deletion.
     */
    private fun removeExistingRelationshipForActivitiesLambda(
        thisItem: AllActivitySyncHelper,
        activityId: String,
        it: TransactionWithoutReturn
    ) {
        // activityId is parsed as Long; a non-numeric id throws NumberFormatException.
        thisItem.workDatabase.domainItemRelationshipQueries.deleteExistingRelationshipForActivities(
            activityId.toLong()
        )
    }

    /**
     * Writes the domain items before the relationships, using the WorkDatabaseUtil insert helpers
     * instead of updateOrInsert.
     */
    private fun persistInspectionsLambda(
        workDb: WorkDatabase,
        domainItemsList: List<DomainItem>,
        newDomainItemRelation: MutableList<DomainItemRelationship>,
        it: TransactionWithoutReturn
    ) {
        workDb.insertDomainItems(
            domainItemsList
        )
        workDb.insertDomainItemRelationShip(
            newDomainItemRelation
        )
    }
}
