/*
 * Supplies a Pelnetix API client built from the shared UnityApiConfiguration base URL and login
 * payload, plus the session id of the optional credentials service. The key lambda reads these
 * through the getters below, and the factory builds a PelnetixApiUtil with request journaling
 * enabled, sending the session id as the API key.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.MappingOf
import com.welvavex.data.PrefUtilsInterface
import com.welvavex.data.PreferenceType
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.di.ServiceMappingKey
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.unity.api.util.LoginPayload
import org.koin.core.component.inject
import org.koin.core.qualifier.named

class PelnetixService(
    private val pelnetixTokenRepository: PelnetixTokenRepository,
    private val credentialsService: CredentialsServiceInterface? = null,
) : PelnetixServiceInterface, DbClient {

    private val configDatabase: ConfigDatabase by injectDB()

    // Rebuilt whenever the base URL, tenant, user name or session id changes.
    private val pelnetixApi: PelnetixApiUtil by MappingOf(
        {
            val baseUrl = baseUrl
            val tenant = credentials.tenant
            val username = credentials.username
            // With no credentials service or no session id, this falls back to an empty string,
            // the same fallback the factory uses for the API key.
            val sessionId = credentialsService?.sessionId ?: ""
            ServiceMappingKey(baseUrl, tenant, username, sessionId)
        },
        { serviceMappingKey: ServiceMappingKey ->
            PelnetixApiUtil(
                baseUrl = serviceMappingKey.baseUrl,
                credentials = LoginPayload(
                    username = serviceMappingKey.username,
                    tenant = serviceMappingKey.tenant,
                    apiKey = credentialsService?.sessionId ?: ""
                ),
                useRequestJournal = true
            )
        }
    )

    private val userPreferences: PrefUtilsInterface by inject(named(PreferenceType.USER))

    /**
     * This getter reads the configuration on each access, so the key lambda sees the current URL
     * and not one captured at construction.
     */
    val baseUrl: String
        get() = UnityApiConfiguration.pelnetixBaseURL

    private val credentials: LoginPayload
        get() = UnityApiConfiguration.loginPayload

}
