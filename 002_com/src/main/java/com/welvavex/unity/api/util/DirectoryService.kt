/*
 * Looks up an organisation by name through an unauthorised Ktor client and returns the first match
 * or null.
 */
package com.welvavex.unity.api.util

import com.welvavex.unity.api.UnityApiUtil
import com.welvavex.unity.api.model.Organisation
import de.jensklingenberg.ktorfit.ktorfit

class DirectoryService {

    private val ktorfit = ktorfit {
        httpClient(UnityApiUtil().unauthorisedKtorClient)
    }

    private fun getApi(): DirectoryApi = ktorfit.createDirectoryApi()

    suspend fun getOrganisation(
        url: String = "",
        instance: String
    ): Organisation? {
        val api = getApi()
        val organisationList: List<Organisation>
        // A NotFoundException from the call yields null, the same as an empty list; any other
        // exception propagates to the caller.
        try {
            organisationList = api.getOrganisation(url, instance)
        } catch (e : NotFoundException) {
            return null
        }
        // When several organisations match, only the first one is returned.
        if (organisationList.isEmpty())
            return null
        else
            return organisationList[0]
    }
}
