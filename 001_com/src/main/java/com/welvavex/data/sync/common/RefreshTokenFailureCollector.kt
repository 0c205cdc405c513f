package com.welvavex.data.sync.common

import com.welvavex.data.GlobalState
import com.welvavex.kmp.oauth.OAuthEvents
import com.welvavex.kmp.util.info

import kotlinx.coroutines.flow.FlowCollector

/**
 * Cancels any ongoing sync when refreshing the auth token fails while logged in.
 */
internal class RefreshTokenFailureCollector(private val manager: BaseSyncManager) :
    FlowCollector<OAuthEvents> {

    override suspend fun emit(value: OAuthEvents) {
        // Other OAuth events, and refresh failures while logged out, are ignored and leave sync
        // running.
        if (value is OAuthEvents.RefreshTokenFailed && GlobalState.loggedIn) {
            info("SYNC: refreshing token failed.. cancelling any ongoing sync")
            manager.cancelSync()
        }
    }
}
