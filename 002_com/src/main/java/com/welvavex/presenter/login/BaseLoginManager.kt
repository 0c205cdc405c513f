/*
 * Manages one Koin session scope per logged-in user. initializeUserDatabase closes any previous
 * scope that is still open, creates a new scope that carries the organisation and user names, and
 * then clears the shared caches. clearScopeOnLogOut closes that scope and forgets it. Subclasses
 * call the first when a user logs in and the second when they log out.
 */
package com.welvavex.presenter.login

import com.welvavex.data.Sequence
import com.welvavex.data.cache.ClearableCache
import com.welvavex.di.UserScope
import com.welvavex.kmp.util.info
import org.koin.core.annotation.KoinExperimentalAPI
import org.koin.core.component.KoinComponent
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.scope.Scope

@OptIn(KoinExperimentalAPI::class)
@Suppress("EXPERIMENTAL_API_USAGE")
abstract class BaseLoginManager : KoinComponent {
    /**
     * Null before the first login and after logout; otherwise it holds the open session scope.
     */
    var currentUserScope: Scope? = null

    /**
     * Opens a new user session scope for the given organisation and user and clears cached data
     */
    fun initializeUserDatabase(orgName: String, userName: String) {
        val user = UserScope(orgName = orgName, userName = userName)
        currentUserScope?.let { scope ->
            if (!scope.closed) {
                // this should not reasonably happen...
                info("Unexpected previous user scope was not closed... Closing it now...")
                currentUserScope?.close()
            }
        }
        currentUserScope = getKoin().scopeRegistry.createScope("SESSION_SCOPE", TypeQualifier(UserScope::class), user)

        ClearableCache.clearCaches()
        Sequence.clearCache()
    }

    fun clearScopeOnLogOut() {
        info("Closing current user scope $this")
        // The closed check keeps close from being called twice, and the field is set to null in
        // every case.
        if (currentUserScope?.closed == false) {
            currentUserScope?.close()
        }
        currentUserScope = null
    }
}
