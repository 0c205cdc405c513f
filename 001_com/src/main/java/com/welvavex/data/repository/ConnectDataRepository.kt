/*
 * Reads the secured-webmap prompt flag from the preferences of the ConnectDatabase held in the
 * session scope.
 */
package com.welvavex.data.repository

import com.welvavex.connect.ConnectDatabase
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.unity.api.UnityServiceInterface
import kotlinx.coroutines.coroutineScope

class ConnectDataRepository constructor(
    unityService: UnityServiceInterface,
) : DbClient, ConnectDataRepositoryInterface {

    // Resolved lazily from the session scope on each access
    private val connectDatabase : ConnectDatabase by Computed {
        getKoin().getScope("SESSION_SCOPE").get<ConnectDatabase>()
    }

    override suspend fun isSecuredWebmapPromptOnLogin(): Boolean = coroutineScope {
        // A missing row or null value gives true, and toBoolean gives true only for "true" in any
        // case, so any other stored text gives false.
        val value = connectDatabase.preferenceQueries.findByKey("pk_secured_webmap_prompt_on_initial_login")
            .executeAsOneOrNull()?.value_?.toBoolean() ?: true
        value
    }
}
