/*
 * Declares the pull side of case syncing. Cases, case tasks and case violations each have a sync
 * that takes the service plus user and employee ids, with temp defaulting to false, and a query-id
 * variant that returns an Int.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import tables.DomainItem

interface CaseSyncInterface {
    suspend fun syncCases(
        pelnetixService: PelnetixServiceInterface,
        userId: String,
        employeeSid: Int,
        temp: Boolean = false
    ): List<DomainItem>
    suspend fun syncCasesForQueryIdAsync(queryId: Int): Int
    suspend fun syncCaseTasks(
        pelnetixService: PelnetixServiceInterface,
        userId: String,
        employeeSid: Int,
        temp: Boolean = false
    ): List<DomainItem>

    suspend fun syncCaseTasksForQueryIdAsync(queryId: Int): Int
    suspend fun syncCaseViolations(
        pelnetixService: PelnetixServiceInterface,
        userId: String,
        employeeSid: Int,
        temp: Boolean = false
    ): List<DomainItem>

    suspend fun syncCaseViolationsForQueryIdAsync(queryId: Int): Int
    /**
     * Takes only case and case task lists, so violation items get no attachments through this
     * call.
     */
    suspend fun persistCaseAttachments(
        caseDomainItemList: List<DomainItem>,
        caseTaskDomainItemList: List<DomainItem>
    )
}
