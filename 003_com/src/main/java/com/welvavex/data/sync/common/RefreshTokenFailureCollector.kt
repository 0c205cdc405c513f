/*
 * Watches OAuth events and cancels the sync manager's ongoing sync when a token refresh fails. All
 * other events are ignored.
 */
package com.welvavex.data.sync.common

import com.welvavex.data.GlobalState
import com.welvavex.kmp.oauth.OAuthEvents
import com.welvavex.kmp.util.info
import kotlinx.coroutines.flow.FlowCollector

class RefreshTokenFailureCollector(private val manager: BaseSyncManager): FlowCollector<OAuthEvents> {
    override suspend fun emit(value: OAuthEvents) {
        when (value) {
            is OAuthEvents.RefreshTokenFailed -> {
                // A refresh failure while logged out is ignored.
                if (GlobalState.isLoggedIn()) {
                    info("SYNC: refreshing token failed.. cancelling any ongoing sync")
                    manager.cancelSync()
                }
            }
        }
    }
}
