package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import tables.DomainItem

/**
 * `CaseSyncInterface` defines the contract for synchronizing cases, case tasks,
 * and case violations from Pelnetix.
 */
interface CaseSyncInterface {

    /**
     * Syncs Cases for the given user.
     *
     * @param userId the unique identifier for the user
     */
    suspend fun syncCases(
        pelnetixService: PelnetixServiceInterface,
        userId: String,
        employeeSid: Int,
        temp: Boolean = false
    ): List<DomainItem>

    /**
     * Syncs all Cases for the specified query.
     *
     * @param queryId the query to sync Cases for
     */
    suspend fun syncCasesForQueryIdAsync(queryId: Int): Int

    /**
     * Syncs Case Tasks for the given user.
     *
     * @param userId the unique identifier for the user
     */
    suspend fun syncCaseTasks(
        pelnetixService: PelnetixServiceInterface,
        userId: String,
        employeeSid: Int,
        temp: Boolean = false
    ): List<DomainItem>

    /**
     * Syncs all Case Tasks for the specified query.
     *
     * @param queryId the query to sync Case Tasks for
     */
    suspend fun syncCaseTasksForQueryIdAsync(queryId: Int): Int

    /**
     * Syncs Case Violations for the given user.
     *
     * @param userId the unique identifier for the user
     */
    suspend fun syncCaseViolations(
        pelnetixService: PelnetixServiceInterface,
        userId: String,
        employeeSid: Int,
        temp: Boolean = false
    ): List<DomainItem>

    /**
     * Syncs all Case Violations for the specified query.
     *
     * @param queryId the query to sync Case Violations for
     */
    suspend fun syncCaseViolationsForQueryIdAsync(queryId: Int): Int

    /**
     * Both lists have the same type as the results of syncCases and syncCaseTasks, so those
     * results can be passed straight in. There is no violation list, so syncCaseViolations results
     * have no matching parameter here.
     */
    suspend fun persistCaseAttachments(
        caseDomainItemList: List<DomainItem>,
        caseTaskDomainItemList: List<DomainItem>
    )
}
