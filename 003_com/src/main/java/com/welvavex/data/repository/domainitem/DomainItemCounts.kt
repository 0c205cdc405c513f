/*
 * Builds one DomainItemCount for each of six classifications, in a fixed order: cases, case tasks,
 * case violations, inspections, work orders and service requests. Each entry adds the matching
 * unsynced count to the count passed in, and both count fields of the entry hold that same total.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseTaskConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurations
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations

import tables.FindCountOfUnsyncedDomainItems

/**
 * If countOfUnsyncedDomainItems is empty, each total is just its own count, or 0 when that count
 * is null.
 */
internal fun domainItemCounts(
    caseCount: Long?,
    caseTaskCount: Long?,
    caViolationCount: Long?,
    inspectionCount: Long?,
    workorderCount: Long?,
    serviceRequestCount: Long?,
    countOfUnsyncedDomainItems: List<FindCountOfUnsyncedDomainItems>
): List<DomainItemCount> {
    val totalDomainItemCount: MutableList<DomainItemCount> = ArrayList()

    // A null caseCount gives 0 even when unsynced rows exist, because the addition runs only on a
    // non-null count. A caseCount of 5 with a "Classification:CWC" row of COUNT 2 gives 7, and
    // with no such row it gives 5. Only the first matching row is used, so later duplicates are
    // ignored.
    val cwcCount = caseCount?.plus(countOfUnsyncedDomainItems.firstOrNull { it.relateditemtype == "Classification:CWC" }?.COUNT ?: 0L)
        ?: 0L
    totalDomainItemCount.add(
        DomainItemCount(
            CaseConfigurations.caseClassificationId,
            cwcCount,
            cwcCount
        )
    )

    // This follows the same null and first-match rules as the case total, but matches its own
    // relateditemtype string.
    val cwctCount = caseTaskCount?.plus(countOfUnsyncedDomainItems.firstOrNull { it.relateditemtype == "Classification:CWCT" }?.COUNT ?: 0L)
        ?: 0L
    totalDomainItemCount.add(
        DomainItemCount(
            CaseTaskConfigurations.caseTaskClassificationId,
            cwctCount,
            cwctCount
        )
    )

    val cwcvCount = caViolationCount?.plus(countOfUnsyncedDomainItems.firstOrNull { it.relateditemtype == "Classification:CWCV" }?.COUNT ?: 0L)
        ?: 0L
    totalDomainItemCount.add(
        DomainItemCount(
            CaseViolationConfigurations.caseViolationClassificationId,
            cwcvCount,
            cwcvCount
        )
    )

    val cwiCount = inspectionCount?.plus(countOfUnsyncedDomainItems.firstOrNull { it.relateditemtype == "Classification:CWI" }?.COUNT ?: 0L)
        ?: 0L
    totalDomainItemCount.add(
        DomainItemCount(
            InspectionConfigurations.inspectionClassificationId,
            cwiCount,
            cwiCount
        )
    )

    val countCWW = workorderCount?.plus(countOfUnsyncedDomainItems.firstOrNull { it.relateditemtype == "Classification:CWW" }?.COUNT ?: 0L)
        ?: 0L
    totalDomainItemCount.add(
        DomainItemCount(
            WorkOrderConfigurations.workorderClassificationId,
            countCWW,
            countCWW
        )
    )

    val countCWSR = serviceRequestCount?.plus(countOfUnsyncedDomainItems.firstOrNull { it.relateditemtype == "Classification:CWSR" }?.COUNT ?: 0L)
        ?: 0L
    totalDomainItemCount.add(
        DomainItemCount(
            ServiceRequestConfigurations.serviceRequestClassificationId,
            countCWSR,
            countCWSR
        )
    )

    // The entries stay in insertion order, with the case total first and the service request total
    // last.
    return totalDomainItemCount
}
