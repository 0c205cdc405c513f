/*
 * Declares the suspend operations that push modified inspection, work order and service request
 * cost items through a PelnetixServiceInterface.
 */
package com.welvavex.data.sync.cityworkssync.costs

import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import tables.DomainItem

interface CostsSyncInterface {
    suspend fun inspectionCostsPush(
        pelnetixService: PelnetixServiceInterface,
        modifiedDomainItem: List<DomainItem>
    )

    /**
     * Only the work order push takes updatedTaskIds, a string-to-string map that is empty by
     * default.
     */
    suspend fun workOrderCostsPush(
        pelnetixService: PelnetixServiceInterface,
        modifiedDomainItem: List<DomainItem>,
        updatedTaskIds: Map<String, String> = emptyMap()
    )

    suspend fun serviceRequestCostsPush(
        pelnetixService: PelnetixServiceInterface,
        modifiedDomainItem: List<DomainItem>
    )
}
