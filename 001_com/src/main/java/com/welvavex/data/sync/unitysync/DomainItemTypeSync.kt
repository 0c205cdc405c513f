package com.welvavex.data.sync.unitysync

import com.welvavex.unity.api.UnityServiceInterface
import com.welvavex.unity.api.model.DomainItemType
import com.welvavex.unity.api.model.UnityNodeAPIResponse

import org.koin.core.component.KoinComponent

/**
 * Passes the service response through as received, with no caching or error handling here.
 */
class DomainItemTypeSync(private val unityService: UnityServiceInterface) :
    KoinComponent {
    /**
     * Gets domain item type data from the server.
     * @param domainItemTypeId id of domainItemType to fetch
     */
    suspend fun fetchDomainItemType(domainItemTypeId: Long): UnityNodeAPIResponse<DomainItemType> =
        unityService.getDomainItemType(domainItemTypeId)
}
