package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.repository.domainitem.DomainItemRelationshipType
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.ActivityLink
import com.welvavex.kmp.pelnetix.api.models.ActivityLinkActivityType
import com.welvavex.kmp.pelnetix.api.models.ActivityLinkType
import com.welvavex.kmp.util.info
import tables.DomainItem

@Suppress("ComplexMethod", "TooManyFunctions")
class AllActivitySyncHelper : AllActivitySyncHelperInterface, DbClient {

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

    private suspend fun PelnetixServiceInterface.fetchActivityLinksForActivityIds(
        activityIds: List<String>,
        activityType: ActivityLinkActivityType
    ): List<ActivityLink> {
        info("Fetching Activity Links...")
        // Skips the service call for an empty id list, but the log line above is still written.
        if (activityIds.isEmpty()) {
            return listOf()
        }
        return fetchActivityLinks(
            activityIds,
            activityType
        )
    }

    private fun fetchUnAvailableActivities(activityLinks: ActivityLinks, allDomainItems: List<DomainItem>): ActivityIds {
        val unavailableDomainItemIdMap =
            fetchOtherUsersRelatedDomainItemIds(
                activityLinks = activityLinks.inspectionActivityLinks,
                allDomainItems = allDomainItems
            ).toMutableMap()
        // putAll overwrites, so an id found in a later list keeps the type from that list. Ids are
        // grouped by the type stored for that end of the link, not by which list the link came
        // from.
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
        // Dest ends go in first and source ends are added after, so an id on both ends of links
        // keeps its source type. Among several links with the same id, the last link wins.
        val activityDomainItemIds =
            activityLinks.associate { it.destId to it.destType }.toMutableMap()
        activityDomainItemIds.putAll(
            activityLinks.associate { it.sourceId to it.sourceType })
        val availableDomainItemIds = allDomainItems.map { it.server_id }
        return activityDomainItemIds.filter { !availableDomainItemIds.contains(it.key) }
    }

    override fun removeExistingRelationshipForActivities(activityIds: List<String>) {
        // Each id gets its own transaction, so a failure on one id leaves the ids already
        // processed committed.
        activityIds.forEach { activityId ->
            workDatabase.domainItemRelationshipQueries.transaction {
                // File references go before relationship rows within the same transaction, so both
                // change for an id or neither does.
                workDatabase.fileSystemItemQueries.removeReferenceForRemovedDomainItems(activityId)
                workDatabase.domainItemRelationshipQueries.removeExistingRelationship(activityId)
            }
        }
    }

    private fun ActivityLink.getActivityLinkType(domainItem: DomainItem): DomainItemRelationshipType {
        // Only Parent links give Child or Parent. Every other link type maps to Related.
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

    private fun ActivityLink.getParentActivityId(domainItem: DomainItem): String? {
        var parentActivityId = sourceSid?.toString()
        // Returns sourceSid when it equals the item's server_id, otherwise destSid.
        if (domainItem.server_id != parentActivityId) {
            parentActivityId = destSid?.toString()
        }
        return parentActivityId
    }

    private fun ActivityLink.getChildActivityId(domainItem: DomainItem): String? {
        var childActivityId = destSid?.toString()
        // Returns the other end when the item is the dest. For source 10 and dest 20, item "20"
        // gives "10", and item "10" gives "20".
        if (domainItem.server_id == childActivityId) {
            childActivityId = sourceSid?.toString()
        }
        return childActivityId
    }

}
