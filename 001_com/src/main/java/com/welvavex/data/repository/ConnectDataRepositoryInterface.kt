/*
 * Exposes one suspend query for the login webmap prompt flag, implemented by
 * ConnectDataRepository.
 */
package com.welvavex.data.repository

interface ConnectDataRepositoryInterface {
    suspend fun isSecuredWebmapPromptOnLogin(): Boolean
}
