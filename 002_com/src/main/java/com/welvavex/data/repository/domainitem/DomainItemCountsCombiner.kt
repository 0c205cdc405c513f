/*
 * Combines six nullable per-type counts with a list of unsynced-item count rows into a list of
 * DomainItemCount entries, one per item type. For each type, the code finds the unsynced row whose
 * relateditemtype is that type's "Classification:..." string and adds the row's COUNT to the given
 * count. It stores the sum twice in an entry keyed by the type's classification id from its
 * configuration object. Entries come out in a fixed order: case, case task, case violation,
 * inspection, work order, service request.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseTaskConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurations
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations

import tables.FindCountOfUnsyncedDomainItems

internal class DomainItemCountsCombiner {
    /**
     * Example: caseCount 5 with a "Classification:CWC" row of COUNT 2 gives 7, caseCount 5 with no
     * such row gives 5, and caseCount null gives 0 even when that row holds 3.
     */
    operator fun invoke(
        caseCount: Long?,
        caseTaskCount: Long?,
        caViolationCount: Long?,
        inspectionCount: Long?,
        workorderCount: Long?,
        serviceRequestCount: Long?,
        countOfUnsyncedDomainItems: List<FindCountOfUnsyncedDomainItems>,
    ): List<DomainItemCount> {
        // Every call adds exactly six entries, including those whose total is 0, so the size of
        // the result never depends on the inputs.
        val totalDomainItemCount = mutableListOf<DomainItemCount>()
        // Unsynced items are only added when a synced count is known; otherwise the total is 0.
        val cwcCount = caseCount?.let { count ->
            count + (countOfUnsyncedDomainItems.find { it.relateditemtype == "Classification:CWC" }?.COUNT ?: 0L)
        } ?: 0L
        // The same total fills both count arguments of DomainItemCount.
        totalDomainItemCount.add(
            DomainItemCount(
                CaseConfigurations.caseClassificationId,
                cwcCount,
                cwcCount,
            ),
        )

        val cwctCount = caseTaskCount?.let { count ->
            count + (countOfUnsyncedDomainItems.find { it.relateditemtype == "Classification:CWCT" }?.COUNT ?: 0L)
        } ?: 0L
        totalDomainItemCount.add(
            DomainItemCount(
                CaseTaskConfigurations.caseTaskClassificationId,
                cwctCount,
                cwctCount,
            ),
        )

        val cwcvCount = caViolationCount?.let { count ->
            count + (countOfUnsyncedDomainItems.find { it.relateditemtype == "Classification:CWCV" }?.COUNT
                ?: 0L)
        } ?: 0L
        totalDomainItemCount.add(
            DomainItemCount(
                CaseViolationConfigurations.caseViolationClassificationId,
                cwcvCount,
                cwcvCount,
            ),
        )

        val cwiCount = inspectionCount?.let { count ->
            count + (countOfUnsyncedDomainItems.find { it.relateditemtype == "Classification:CWI" }?.COUNT
                ?: 0L)
        } ?: 0L
        totalDomainItemCount.add(
            DomainItemCount(
                InspectionConfigurations.inspectionClassificationId,
                cwiCount,
                cwiCount,
            ),
        )

        val countCWW = workorderCount?.let { count ->
            count + (countOfUnsyncedDomainItems.find { it.relateditemtype == "Classification:CWW" }?.COUNT
                ?: 0L)
        } ?: 0L
        totalDomainItemCount.add(
            DomainItemCount(
                WorkOrderConfigurations.workorderClassificationId,
                countCWW,
                countCWW,
            ),
        )

        val countCWSR = serviceRequestCount?.let { count ->
            count + (countOfUnsyncedDomainItems.find { it.relateditemtype == "Classification:CWSR" }?.COUNT
                ?: 0L)
        } ?: 0L
        totalDomainItemCount.add(
            DomainItemCount(
                ServiceRequestConfigurations.serviceRequestClassificationId,
                countCWSR,
                countCWSR,
            ),
        )

        // The mutable list is returned as List, so callers see it read-only through this type.
        return totalDomainItemCount
    }
}
