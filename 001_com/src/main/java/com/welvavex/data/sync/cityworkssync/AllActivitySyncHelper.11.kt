package com.welvavex.data.sync.cityworkssync

import app.cash.sqldelight.TransactionWithoutReturn
import com.welvavex.data.WorkDatabaseUtil
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestDomainItemUtilInterface
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.ReqCustField
import com.welvavex.kmp.pelnetix.api.models.RequestBase
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.RequestLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.request.RequestEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.servicerequest.ServiceRequestCallerInfo
import com.welvavex.work.WorkDatabase
import tables.DomainItem
import tables.DomainItemRelationship
import tables.map.MapLayer

class AllActivitySyncHelper(
    private val serviceRequestDomainItemUtil: ServiceRequestDomainItemUtilInterface,
) : AllActivitySyncHelperInterface,
    DbClient {

    /**
     * executeAsOneOrNull gives null when no layer matches and throws when more than one row
     * matches.
     */
    override fun findEntityLayersByLayerName(layerName: String): MapLayer? = configDatabase.mapLayerQueries.findEntityLayersByLayerName(layerName).executeAsOneOrNull()

    /**
     * Same single-row rule as the lookup by layer name: null for no match, an exception for
     * several.
     */
    override fun findEntityLayersByEntityType(entityType: String): MapLayer? = configDatabase.mapLayerQueries
        .findEntityLayersByEntityType(entityType)
        .executeAsOneOrNull()

    override fun getAllEntityTypes(): List<String> = configDatabase.mapLayerQueries.getAllEntityTypes().executeAsList()

    private fun persistServiceRequests(
        userId: String?,
        serviceRequests: List<RequestBase>,
        comments: Map<Int, String>?,
        requestIdsWithCallerInfoMap: Map<Int, ServiceRequestCallerInfo>?,
        laborCostMap: Map<Int, List<RequestLaborCost>>?,
        equipmentCostMap: Map<Int, List<RequestEquipmentCost>>?,
        serviceRequestCustomFields: Map<Int, List<ReqCustField>>?,
        queryId: Int?
    ): List<DomainItem> {
        // Plain concatenation, so pelnetixBaseURL must end with a path separator.
        val serviceRequestUrl = UnityApiConfiguration.pelnetixBaseURL + "Services/AMS/ServiceRequest/ByIds"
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
        // Custom fields are keyed off the converted items, so conversion has to run first.
        serviceRequestDomainItemUtil.persistServiceRequestCustomFields(
            newDomainItems,
            serviceRequestCustomFields
        )
        val domainItemInternalIdMap = mutableMapOf<Long, String?>()
        // Each item's externalid must be non-null and numeric, or this loop throws before the item
        // is upserted.
        newDomainItems.forEach { domainItem ->
            domainItemInternalIdMap[domainItem.externalid?.toLong()!!] =
                domainItem.internalid
            workDatabase.domainItemQueries.updateOrInsert(domainItem)
        }
        return newDomainItems
    }

    /**
     * activityId must parse as a Long; a non-numeric id throws NumberFormatException.
     */
    private fun removeExistingRelationshipForActivitiesLambda(
        thisItem: AllActivitySyncHelper,
        activityId: String,
        it: TransactionWithoutReturn
    ) {
        thisItem.workDatabase.domainItemRelationshipQueries.deleteExistingRelationshipForActivities(
            activityId.toLong()
        )
    }

    private fun persistInspectionsLambda(
        workDb: WorkDatabase,
        domainItemsList: List<DomainItem>,
        newDomainItemRelation: MutableList<DomainItemRelationship>,
        it: TransactionWithoutReturn
    ) {
        // Items are inserted before the relationships that link them, both in the caller's
        // transaction.
        WorkDatabaseUtil.insertDomainItems(
            workDb,
            domainItemsList
        )
        WorkDatabaseUtil.insertDomainItemRelationShip(
            workDb,
            newDomainItemRelation
        )
    }
}
