/*
 * Reads one boolean setting from the preference table of a ConnectDatabase that is fetched from a
 * Koin scope instead of being passed to the constructor.
 */
package com.welvavex.data.repository

import com.welvavex.connect.ConnectDatabase
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.unity.api.UnityServiceInterface
import kotlinx.coroutines.coroutineScope

class ConnectDataRepository(
    unityService: UnityServiceInterface,
) : ConnectDataRepositoryInterface, DbClient {

    // Resolved lazily from the session scope
    private val connectDatabase: ConnectDatabase by Computed {
        getKoin().getScope("SESSION_SCOPE").get<ConnectDatabase>()
    }

    /**
     * A missing row or a null value gives true; otherwise String.toBoolean gives true only for
     * "true" in any letter case, so "yes" or "1" gives false.
     */
    override suspend fun isSecuredWebmapPromptOnLogin(): Boolean = coroutineScope {
        connectDatabase.preferenceQueries
            .findByKey("pk_secured_webmap_prompt_on_initial_login")
            .executeAsOneOrNull()?.value_?.toBoolean() ?: true
    }
}
