/*
 * Clears the repository's cached token whenever a refresh-token success event arrives while the
 * user is logged in with TID authentication.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.GlobalState
import com.welvavex.kmp.oauth.OAuthEvents
import com.welvavex.kmp.oauth.OAuthType
import com.welvavex.kmp.oauth.getLoginAuthConfig
import kotlinx.coroutines.flow.FlowCollector

internal class TokenRefreshCollector(private val repository: PelnetixTokenRepository) :
    FlowCollector<OAuthEvents> {

    /**
     * Any other event, auth type or logged-out state leaves the cached token untouched.
     */
    override suspend fun emit(value: OAuthEvents) {
        // A refreshed TID token invalidates the cached Pelnetix token
        if (GlobalState.loggedIn && getLoginAuthConfig().authType == OAuthType.TID && value == OAuthEvents.RefreshTokenSuccess) {
            repository._token = null
        }
    }

}
