/*
 * Declares how local case changes go out to the remote service. The getters select new or updated
 * DomainItems for cases, case tasks and case violations, and each suspend function sends one such
 * item through the PelnetixServiceInterface it is given. Case tasks have only an update path, with
 * no getter or push for new ones.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import tables.DomainItem

interface CasePushInterface {
    fun getUpdatedDomainItems(): List<DomainItem>
    fun getNewDomainItems(): List<DomainItem>
    fun getUpdatedDomainItemsForCaseTask(): List<DomainItem>
    fun getNewViolationDomainItems(): List<DomainItem>
    fun getUpdatedDomainItemsForCaseViolation(): List<DomainItem>
    suspend fun updateCase(pelnetixService: PelnetixServiceInterface, domainItem: DomainItem)
    suspend fun updateCaseTask(pelnetixService: PelnetixServiceInterface, domainItem: DomainItem)
    suspend fun pushNewCaseAndUpdateLocal(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    )
    suspend fun updateCaseViolation(pelnetixService: PelnetixServiceInterface,
                                    domainItem: DomainItem)
    suspend fun pushNewCaseViolationAndUpdateLocal(pelnetixService: PelnetixServiceInterface,
                                                   domainItem: DomainItem
    )
}
