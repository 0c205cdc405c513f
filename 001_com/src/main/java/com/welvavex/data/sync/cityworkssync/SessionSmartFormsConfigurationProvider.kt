package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.sync.forms.SmartFormsConfigurationInterface
import com.welvavex.di.UserScopedClient
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named

/**
 * Resolves the SmartFormsConfigurationInterface from the session scope of the user-scoped client,
 * using a named qualifier when one is given.
 */
class SessionSmartFormsConfigurationProvider (
    private val userScopedClient: UserScopedClient,
    private val qualifierName: String?,
) : () -> SmartFormsConfigurationInterface {
    override fun invoke(): SmartFormsConfigurationInterface {
        // A null name leaves the qualifier null, so Koin resolves the unqualified definition.
        val qualifier: Qualifier? = if (qualifierName != null) named(qualifierName) else null
        // Resolved on each call rather than cached. Fails while no session scope exists.
        return userScopedClient.getKoin().getScope("SESSION_SCOPE").get<SmartFormsConfigurationInterface>(qualifier = qualifier, parameters = null)
    }
}
