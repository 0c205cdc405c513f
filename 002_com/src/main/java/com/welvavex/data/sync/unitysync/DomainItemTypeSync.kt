/*
 * Fetches one domain item type from the Unity service by its numeric id.
 */
package com.welvavex.data.sync.unitysync

import com.welvavex.unity.api.UnityServiceInterface
import com.welvavex.unity.api.model.DomainItemType
import com.welvavex.unity.api.model.UnityNodeAPIResponse

import org.koin.core.component.KoinComponent

class DomainItemTypeSync(private val unityService: UnityServiceInterface) : KoinComponent {
    /**
     * Suspends until the service call returns and passes the response back unchanged, with no
     * caching or error handling here.
     */
    suspend fun fetchDomainItemType(domainItemTypeId: Long): UnityNodeAPIResponse<DomainItemType> {

        return unityService.getDomainItemType(domainItemTypeId)
    }

}
