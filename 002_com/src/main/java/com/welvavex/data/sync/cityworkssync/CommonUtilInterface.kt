/*
 * Declares sync helpers for looking up attribute definitions by domain item type and status, and
 * for retrieving offline map caches for candidate web map configs while reporting progress through
 * a callback. It also exposes a work activity check and a projected geometry lookup for a domain
 * item, which may return null.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.sync.common.SyncState
import tables.DomainItem
import tables.apps.Application_WebMapConfig
import tables.forms.AttributeDefinition

interface CommonUtilInterface {
    fun getAttributeDefinitionsByDomainItemType(domainItemTypeId: String, domainItemStatusId: String, requiresUserAction: Boolean?): Map<String, AttributeDefinition>?

    /** retrieve offline map caches for the candidate map layers upon sync **/
    suspend fun retrieveOfflineMapCaches(
        applicationId: String?,
        candidates: List<Application_WebMapConfig>,
        syncState: SyncState,
        updateProgress: (progress: Int) -> Unit
    )

    fun isPelnetixWorkActivity(): Boolean
    fun getPelnetixProjectedGeometry(currentDomainItem: DomainItem): MapGeometry?
}
