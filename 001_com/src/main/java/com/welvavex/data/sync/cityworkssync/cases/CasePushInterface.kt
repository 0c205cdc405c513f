/*
 * Declares the push contract for local changes. Getters return new DomainItems, updated
 * DomainItems, and updated ones for case tasks and case violations. Suspend methods send a single
 * DomainItem through a PelnetixServiceInterface supplied by the caller on each call.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import tables.DomainItem

interface CasePushInterface {
    fun getNewDomainItems(): List<DomainItem>
    fun getUpdatedDomainItems(): List<DomainItem>
    fun getUpdatedDomainItemsForCaseTask(): List<DomainItem>
    fun getUpdatedDomainItemsForCaseViolation(): List<DomainItem>
    suspend fun pushNewCaseAndUpdateLocal(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    )

    suspend fun updateCase(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    )

    suspend fun updateCaseTask(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    )

    suspend fun updateCaseViolation(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    )
}
