/*
 * Declares the operations that sync code uses on local service-request DomainItem rows: reading
 * them, converting fetched RequestBase records into DomainItems, storing custom fields and related
 * entities, and finding deleted or unlinked child items. Only signatures are given here, so
 * behaviour belongs to the implementation.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests

import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.ReqCustField
import com.welvavex.kmp.pelnetix.api.models.RequestBase
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.RequestLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.request.RequestEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.servicerequest.ServiceRequestCallerInfo
import com.welvavex.kmp.pelnetix.api.models.servicerequest.entities.ServiceRequestEntity
import kotlinx.serialization.json.JsonElement
import tables.DomainItem

interface ServiceRequestDomainItemUtilInterface {
    fun findAllPelnetixServiceRequests(): List<DomainItem>
    /**
     * Every map argument is keyed by Int and is passed alongside the serviceRequests list; caller
     * info values may be null, and queryId may be null.
     */
    fun convertPelnetixServiceRequestToDomainItems(
        userId: String,
        serviceRequests: List<RequestBase>,
        comments: Map<Int, String>,
        requestIdsWithCallerInfoMap: Map<Int, ServiceRequestCallerInfo?>,
        relatedBaseUrl: String,
        laborCostMap: Map<Int, List<RequestLaborCost>>,
        equipmentCostMap: Map<Int, List<RequestEquipmentCost>>,
        queryId: Int?,
    ): List<DomainItem>

    /**
     * Takes only Int ids and returns Unit, so any removal is a side effect.
     */
    fun validateAndRemoveServiceRequests(requestIds: List<Int>)
    /**
     * Returns a nullable CodeDesc, so callers must handle the null case.
     */
    fun getServiceRequestCompleteStatus(): CodeDesc?
    fun persistServiceRequestCustomFields(
        domainItems: List<DomainItem>,
        serviceRequestCustomFields: Map<Int, List<ReqCustField>>
    )

    /**
     * This method will update the onCompleteStatus for the meta data.
     */
    fun updateOnServiceRequestCompleteStatus(valueJsonMap: MutableMap<String, JsonElement>?)
    /**
     * Returns Unit, so the associated assets are written as a side effect rather than handed back.
     */
    fun convertServiceRequestEntitiesToAssociatedAssets(
        userId: String,
        parentDomainItems: List<DomainItem>,
        serviceRequestEntities: List<ServiceRequestEntity>,
        queryId: Int?,
    )

    /**
     * Suspend function, so it must be called from a coroutine.
     */
    suspend fun findDeletedChildDomainItemFromServiceRequest(): List<DomainItem>
    suspend fun findUnlinkedChildDomainItemFromServiceRequest(): List<DomainItem>
}
