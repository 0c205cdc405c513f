package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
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
    private val configDatabase: ConfigDatabase by injectDB()
    private val configTempDatabase: ConfigDatabase by injectDB("temp")
    private val workDatabase: WorkDatabase by injectDB()

    /**
     * Fills and returns the same activityLinkModel it is given, so the caller sees links and
     * unavailable ids gathered across every level of recursion.
     */
    override suspend fun fetchActivityLinksRecursively(
        activityIds: ActivityIds,
        activityLinkModel: ActivityIdLinkModel,
        pelnetixService: PelnetixServiceInterface,
        allDomainItems: MutableList<DomainItem>
    ): ActivityIdLinkModel {
        val newActivityLinks = fetchActivityLinks(activityIds, pelnetixService)
        val unavailableActivityIds = fetchUnAvailableActivities(newActivityLinks, allDomainItems)
        // Ids already recorded in the model are dropped so each id is followed at most once.
        // Without this, a cycle of links (A links to B, B links to A) would recurse forever.
        val unAvailableInspectionIds = unavailableActivityIds.inspectionActivityIds.filterNot {
            it in activityLinkModel.unavailableActivityIds.inspectionActivityIds
        }
        val unAvailableWorkorderIds = unavailableActivityIds.workorderActivityIds.filterNot {
            it in activityLinkModel.unavailableActivityIds.workorderActivityIds
        }
        val unAvailableServiceRequestIds = unavailableActivityIds.serviceRequestActivityIds.filterNot {
            it in activityLinkModel.unavailableActivityIds.serviceRequestActivityIds
        }
        val newUnavailableActivityIds = ActivityIds(
            unAvailableInspectionIds.toMutableList(), unAvailableWorkorderIds.toMutableList(),
            unAvailableServiceRequestIds.toMutableList()
        )
        // These additions must happen before the recursive call so that its filters see the ids
        // recorded at this level.
        activityLinkModel.activityLinks.inspectionActivityLinks.addAll(newActivityLinks.inspectionActivityLinks)
        activityLinkModel.activityLinks.workorderActivityLinks.addAll(newActivityLinks.workorderActivityLinks)
        activityLinkModel.activityLinks.serviceRequestActivityLinks.addAll(newActivityLinks.serviceRequestActivityLinks)
        activityLinkModel.unavailableActivityIds.inspectionActivityIds.addAll(newUnavailableActivityIds.inspectionActivityIds)
        activityLinkModel.unavailableActivityIds.workorderActivityIds.addAll(newUnavailableActivityIds.workorderActivityIds)
        activityLinkModel.unavailableActivityIds.serviceRequestActivityIds.addAll(newUnavailableActivityIds.serviceRequestActivityIds)
        // Keep following links while new, not yet known activities turn up
        if (!newUnavailableActivityIds.inspectionActivityIds.isNullOrEmpty() || !newUnavailableActivityIds.workorderActivityIds.isNullOrEmpty() || !newUnavailableActivityIds.serviceRequestActivityIds.isNullOrEmpty()) {
            // The result is ignored because the call fills the same model. Each level only
            // recurses when it added at least one new id, so the chain stops once no new ids turn
            // up.
            fetchActivityLinksRecursively(
                newUnavailableActivityIds,
                activityLinkModel,
                pelnetixService,
                allDomainItems
            )
        }
        return activityLinkModel
    }

    override fun createDomainItemRelationships(
        activityLinks: List<ActivityLink>,
        allDomainItems: List<DomainItem>,
    ): MutableList<DomainItemRelationship> {
        val domainItemRelationship: MutableList<DomainItemRelationship> = ArrayList()
        for (activityLink in activityLinks) {
            // The parent id is resolved per domain item, not once per link, because
            // getParentActivityId also takes the item.
            val matchedDomainItems = allDomainItems.filter {
                it.server_id == getParentActivityId(activityLink, it)
            }

            for (domainItem in matchedDomainItems) {
                val formAttributes = commonUtil.getAttributeDefinitionsByDomainItemType(
                    domainItem.domainitemtype_id,
                    domainItem.domainitemstatus_id,
                    domainItem.requires_user_action
                )
                // Items whose type, status and user-action flag have no attribute definitions get
                // no relationship.
                if (formAttributes != null) {
                    val childActivityId = getChildActivityId(activityLink, domainItem)
                    val childDomainItem = allDomainItems.firstOrNull { it.server_id == childActivityId }
                    val relatedItemType = childDomainItem?.relateditemtype
                    // The attribute key depends on the child item's related item type. A missing
                    // child item or an unknown type gives null, and no relationship is built.
                    val attributeDefinitionId = when (relatedItemType) {
                        WORKORDER_RELATED_ITEM_TYPE -> formAttributes["cw_workorders"]?.id
                        INSPECTION_RELATED_ITEM_TYPE -> formAttributes["cw_inspections"]?.id
                        SERVICEREQUEST_RELATED_ITEM_TYPE -> formAttributes["cw_servicerequests"]?.id
                        else -> null
                    }

                    if (childDomainItem != null && attributeDefinitionId != null) {
                        // The enum ordinal is stored as the relationship type id, so reordering
                        // the constants returned by getActivityLinkType would change the meaning
                        // of stored rows.
                        val newDomainItemRelationship = DomainItemRelationship(
                            parent_domainitem_internal_id = childDomainItem.internalid,
                            domain_item_relationship_type_id = getActivityLinkType(
                                activityLink,
                                domainItem
                            ).ordinal.toLong(),
                            attribute_definition_id = attributeDefinitionId,
                            child_domainitem_internal_id = domainItem.internalid,
                            include_in_status = "COMPLETE"
                        )
                        // This linear equality check skips a relationship equal to one already
                        // built, for example when the same link appears twice.
                        if (newDomainItemRelationship !in domainItemRelationship) {
                            domainItemRelationship.add(newDomainItemRelationship)
                        }
                    }
                }
            }
        }
        return domainItemRelationship
    }
}
