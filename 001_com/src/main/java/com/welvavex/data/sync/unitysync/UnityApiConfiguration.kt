/*
 * Holds the Unity API's server endpoints and login state in a process-wide singleton. Both URL
 * setters add a trailing slash to non-empty values and keep empty ones as they are, so
 * resetSyncConfig can clear them.
 */
package com.welvavex.data.sync.unitysync

import com.welvavex.data.GlobalState
import com.welvavex.unity.api.util.LoginPayload

object UnityApiConfiguration {
    private var syncBaseURL: String = ""
    private var keystoneBaseURL: String = ""

    var baseURL: String
        get() = syncBaseURL
        set(value) {
            syncBaseURL = if (value.isNotEmpty()) {
                if (value.endsWith("/")) value else "${value}/"
            } else {
                value
            }
        }
    /**
     * A non-null GlobalState.AUTOMATION_MAINTAIN_URL is returned instead of the stored value and
     * skips the slash handling.
     */
    var pelnetixBaseURL: String
        get() = GlobalState.AUTOMATION_MAINTAIN_URL ?: keystoneBaseURL
        set(value) {
            keystoneBaseURL = if (value.isNotEmpty()) {
                if (value.endsWith("/")) value else "${value}/"
            } else {
                value
            }
        }
    @JvmName("pelnetixBaseURLValue")
    fun getPelnetixBaseURL(): String = pelnetixBaseURL
    @JvmName("assignPelnetixBaseURL")
    fun setPelnetixBaseURL(value: String) { pelnetixBaseURL = value }
    var loginPayload = LoginPayload()

    var selectedIdpId: Long? = null

    /**
     * SSO is inferred only from whether an identity provider has been selected.
     */
    fun isSSOLogin() = selectedIdpId != null

    fun resetSyncConfig() {
        selectedIdpId = null
        loginPayload = LoginPayload()
        baseURL = ""
        pelnetixBaseURL = ""
    }
}
