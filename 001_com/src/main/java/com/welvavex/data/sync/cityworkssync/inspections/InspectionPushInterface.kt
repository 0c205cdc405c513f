/*
 * Declares how new and updated inspection DomainItems are listed and sent through a
 * PelnetixServiceInterface, with a separate suspend call for each case.
 */
package com.welvavex.data.sync.cityworkssync.inspections

import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import tables.DomainItem

interface InspectionPushInterface {
    suspend fun pushNewInspectionAndUpdateLocal(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    )

    suspend fun updateInspection(pelnetixService: PelnetixServiceInterface, domainItem: DomainItem)

    fun getNewDomainItems(): List<DomainItem>

    fun getUpdatedDomainItems(): List<DomainItem>
}
