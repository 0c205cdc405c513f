/*
 * Groups the six id lists fetched for each domain item type into one map keyed by that type's
 * classification id, so callers get every id from a single call.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseTaskConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurations
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations

class DomainItemIdsQueryResultsCombiner() {
    /**
     * Marked suspend yet does no suspending work; an empty list stays in the map as an empty
     * entry.
     */
    suspend operator fun invoke(
        caObjectIds: List<String>,
        caTaskIds: List<String>,
        caViolationIds: List<String>,
        inspectionIds: List<String>,
        workOrderIds: List<String>,
        serviceRequestIds: List<String>,
    ): Map<String,List<String>> {
        // mapOf keeps insertion order, cases first and service requests last; if two
        // classification ids were equal, the later pair would replace the earlier list.
        val combinedMap = mapOf(
            CaseConfigurations.caseClassificationId to caObjectIds,
            CaseTaskConfigurations.caseTaskClassificationId to caTaskIds,
            CaseViolationConfigurations.caseViolationClassificationId to caViolationIds,
            InspectionConfigurations.inspectionClassificationId to inspectionIds,
            WorkOrderConfigurations.workorderClassificationId to workOrderIds,
            ServiceRequestConfigurations.serviceRequestClassificationId to serviceRequestIds
        )
        return combinedMap
    }
}
