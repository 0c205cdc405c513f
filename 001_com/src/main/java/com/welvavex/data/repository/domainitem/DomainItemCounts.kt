/*
 * Builds one count entry for each of six domain item types: case, case task, case violation,
 * inspection, work order and service request, appended in that order. Each entry adds the matching
 * unsynced count to the stored count. The unsynced count is the row from the
 * FindCountOfUnsyncedDomainItems list whose relateditemtype names that classification. Each entry
 * is tagged with the classification id from that type's configuration object.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseTaskConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurations
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations

import tables.FindCountOfUnsyncedDomainItems

// Each type's count is its stored count plus its unsynced items; a missing stored count gives 0.
suspend fun domainItemCounts(
    caseCount: Long?,
    caseTaskCount: Long?,
    caViolationCount: Long?,
    inspectionCount: Long?,
    workorderCount: Long?,
    serviceRequestCount: Long?,
    countOfUnsyncedDomainItems: List<FindCountOfUnsyncedDomainItems>
): MutableList<DomainItemCount> {
    val totalDomainItemCount = mutableListOf<DomainItemCount>()

    // Example: caseCount 10 and a "Classification:CWC" row with COUNT 3 give 13. With no matching
    // row, 0 is added, giving 10. A null caseCount gives 0 even if unsynced rows exist. find takes
    // only the first matching row, so later duplicates for the same type are ignored.
    val cwcCount = caseCount?.let { count ->
         (count + (countOfUnsyncedDomainItems.find { it.relateditemtype == "Classification:CWC" }?.COUNT ?: 0L))
    } ?: 0L
    // totalCount and syncedCount both get the same sum, so unsynced items are included in
    // syncedCount as well.
    totalDomainItemCount.add(
        DomainItemCount(
            classificationId = CaseConfigurations.caseClassificationId,
            totalCount = cwcCount,
            syncedCount = cwcCount
        )
    )

    val cwctCount = caseTaskCount?.let { count ->
         (count + (countOfUnsyncedDomainItems.find { it.relateditemtype == "Classification:CWCT" }?.COUNT ?: 0L))
    } ?: 0L
    totalDomainItemCount.add(
        DomainItemCount(
            classificationId = CaseTaskConfigurations.caseTaskClassificationId,
            totalCount = cwctCount,
            syncedCount = cwctCount
        )
    )

    val cwcvCount = caViolationCount?.let { count ->
         (count + (countOfUnsyncedDomainItems.find { it.relateditemtype == "Classification:CWCV" }?.COUNT ?: 0L))
    } ?: 0L
    totalDomainItemCount.add(
        DomainItemCount(
            classificationId = CaseViolationConfigurations.caseViolationClassificationId,
            totalCount = cwcvCount,
            syncedCount = cwcvCount
        )
    )

    val cwiCount = inspectionCount?.let { count ->
         (count + (countOfUnsyncedDomainItems.find { it.relateditemtype == "Classification:CWI" }?.COUNT ?: 0L))
    } ?: 0L
    totalDomainItemCount.add(
        DomainItemCount(
            classificationId = InspectionConfigurations.inspectionClassificationId,
            totalCount = cwiCount,
            syncedCount = cwiCount
        )
    )

    val countCWW = workorderCount?.let { count ->
         (count + (countOfUnsyncedDomainItems.find { it.relateditemtype == "Classification:CWW" }?.COUNT ?: 0L))
    } ?: 0L
    totalDomainItemCount.add(
        DomainItemCount(
            classificationId = WorkOrderConfigurations.workorderClassificationId,
            totalCount = countCWW,
            syncedCount = countCWW
        )
    )

    val countCWSR = serviceRequestCount?.let { count ->
         (count + (countOfUnsyncedDomainItems.find { it.relateditemtype == "Classification:CWSR" }?.COUNT ?: 0L))
    } ?: 0L
    totalDomainItemCount.add(
        DomainItemCount(
            classificationId = ServiceRequestConfigurations.serviceRequestClassificationId,
            totalCount = countCWSR,
            syncedCount = countCWSR
        )
    )

    // The list always holds exactly six entries, in the order added above, including types whose
    // count is 0.
    return totalDomainItemCount

}
