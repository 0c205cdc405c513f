package com.welvavex.data.repository.util

import com.welvavex.data.repository.AuthCredentialsManagerInterface

/**
 * Desktop-specific implementation of AuthCredentialsManager.
 * Provides no-op implementations.
 */
class DesktopCredentialsManager : AuthCredentialsManagerInterface {
    /**
     * The callback is never invoked, so no saved credentials ever reach callers on desktop.
     */
    override suspend fun requestSavedCredentials(onCredentialsReceived: (String?, String?) -> Unit) {
        // No-op on desktop
    }
    
    override suspend fun saveCredentials(username: String, password: String) {
        // No-op on desktop
    }
}
