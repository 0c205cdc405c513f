package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.sync.forms.SmartFormsSync
import com.welvavex.di.UserScopedClient
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named

/**
 * Resolves the SmartFormsSync from the session scope of the user-scoped client,
 * using a named qualifier when one is given.
 */
class SessionSmartFormsSyncProvider (
    private val userScopedClient: UserScopedClient,
    private val qualifierName: String?,
) : () -> SmartFormsSync {
    override fun invoke(): SmartFormsSync {
        val qualifier: Qualifier? = if (qualifierName != null) named(qualifierName) else null
        // Looked up on every call, so the result follows the current session. Koin's getScope
        // fails if "SESSION_SCOPE" has not been created yet.
        return userScopedClient.getKoin().getScope("SESSION_SCOPE").get<SmartFormsSync>(qualifier = qualifier, parameters = null)
    }
}
