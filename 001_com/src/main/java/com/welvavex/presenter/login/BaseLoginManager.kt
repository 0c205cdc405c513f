package com.welvavex.presenter.login

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.data.Sequence
import com.welvavex.data.cache.ClearableCache
import com.welvavex.di.UserScope
import com.welvavex.kmp.util.info
import org.koin.core.component.KoinComponent
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.scope.Scope

/**
 * This class serves as the foundation for handling login-related logic in the system.
 * It manages the lifecycle of a user's session, including initializing and clearing the user's
 * database and scope during the login and logout processes.
 *
 * It is extended by Pelnetix login managers, such as [CwLoginManager].
 *
 * Responsibilities:
 * - Initialize the user-specific database and session scope.
 * - Clear user-specific resources and caches upon logout.
 */
@StabilityInferred(parameters = 0)
abstract class BaseLoginManager : KoinComponent {

    /**
     * The one session scope in use; null when no session is open. Each login replaces it.
     */
    var currentUserScope: Scope? = null

    /**
     * Initializes the user database by creating a new user-specific scope.
     *
     * This method sets up the user session by creating a new Koin scope associated with the
     * specified organization and user name. It also clears any existing caches
     * to ensure that only the current user's data is available.
     *
     * @param orgName The name of the user's organization.
     * @param userName The username of the user.
     */
    fun initializeUserDatabase(orgName: String, userName: String) {
        // Create a new user scope for the current session
        val userScope = UserScope(orgName, userName)

        // Close any existing user scope if it hasn't been closed properly
        if (currentUserScope?.isNotClosed() == true) {
            info("Unexpected previous user scope was not closed... Closing it now...")
            // The new scope reuses the id "SESSION_SCOPE", so a scope left open from an earlier
            // session is closed before it is created again.
            currentUserScope?.close()
        }

        // Initialize the new user scope with the provided organization and user details
        currentUserScope = getKoin().createScope(
            "SESSION_SCOPE",
            TypeQualifier(UserScope::class),
            userScope
        )

        // Clear cached data for the previous user and organization
        ClearableCache.clearCaches()
        // Caches are cleared after the new scope exists, so values cached for the previous user or
        // organisation are not carried into this session.
        Sequence.clearCache()
    }

    /**
     * Clears the user's scope during logout.
     *
     * This method ensures that the current user's session scope is properly closed
     * and removed, preventing any unintended access or data leakage
     * between user sessions.
     */
    fun clearScopeOnLogOut() {
        info("Closing current user scope $this")

        // Close the current user scope if it is still open
        if (currentUserScope?.isNotClosed() == true) {
            // The isNotClosed check skips a scope that was already closed. A null scope is left as
            // it is, so repeated logouts do nothing extra.
            currentUserScope?.close()
        }

        // Reset the currentUserScope to null, indicating no active session
        currentUserScope = null
    }
}
