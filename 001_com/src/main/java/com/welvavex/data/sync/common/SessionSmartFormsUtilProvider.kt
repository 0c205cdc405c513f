/*
 * Each call resolves a SmartFormsDomainItemUtilInterface from the user's "SESSION_SCOPE" Koin
 * scope, so the provider can be handed out as a plain no-argument function.
 */
package com.welvavex.data.sync.common

import com.welvavex.data.sync.forms.SmartFormsDomainItemUtilInterface
import com.welvavex.di.UserScopedClient
import org.koin.core.qualifier.named

class SessionSmartFormsUtilProvider(
    private val userScopedClient: UserScopedClient,
    private val qualifier: String?,
) : Function0<Any?> {
    override fun invoke(): Any? = run {
        // A null qualifier asks for the unnamed binding; the session scope must already exist,
        // since Koin's getScope throws for an unknown scope id.
        userScopedClient.getKoin().getScope("SESSION_SCOPE").get<SmartFormsDomainItemUtilInterface>(qualifier = qualifier?.let { named(it) })
    }
}
