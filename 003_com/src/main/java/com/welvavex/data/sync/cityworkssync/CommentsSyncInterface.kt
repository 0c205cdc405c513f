/*
 * Declares the comment push operations a sync service implements, one per record kind; each call
 * takes the Pelnetix service to send through and the list of modified domain items.
 */
package com.welvavex.data.sync.cityworkssync

import tables.DomainItem

interface CommentsSyncInterface {
    suspend fun caseCommentsPush(pelnetixService: PelnetixServiceInterface, modifiedDomainItem: List<DomainItem>)

    suspend fun caseTaskCommentsPush(pelnetixService: PelnetixServiceInterface, modifiedDomainItem: List<DomainItem>)

    suspend fun inspectionCommentsPush(pelnetixService: PelnetixServiceInterface, modifiedDomainItem: List<DomainItem>)

    suspend fun serviceRequestCommentsPush(pelnetixService: PelnetixServiceInterface, modifiedDomainItem: List<DomainItem>)

    suspend fun workOrderCommentsPush(pelnetixService: PelnetixServiceInterface, modifiedDomainItem: List<DomainItem>)
}
