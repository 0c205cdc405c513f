/*
 * Declares saving a username and password, and a callback request for saved credentials.
 */
package com.welvavex.data.repository

interface AuthCredentialsManagerInterface {
    suspend fun saveCredentials(username: String, password: String)
    suspend fun requestSavedCredentials(onCredentialsReceived: (String?, String?) -> Unit)
}
