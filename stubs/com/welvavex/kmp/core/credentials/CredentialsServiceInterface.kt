// Stands in for the maker's credentials service contract (com.welvavex.kmp.core.credentials): the
// signed-in user's ids, names, session, project and tokens, read both as properties and through
// get/set functions. It is an abstract class rather than an interface so that a property and its
// same-named get function (userId and getUserId()) can stand side by side on the JVM; every value
// lives in a string store that the implementation provides (get/set by key).
package com.welvavex.kmp.core.credentials

import java.util.UUID

abstract class CredentialsServiceInterface {
    /** The stored value for the key, or null when it was never saved or has been cleared. */
    abstract operator fun get(key: String): String?

    /** Stores the value under the key; null removes it. */
    abstract operator fun set(key: String, value: String?)

    @get:JvmName("userIdValue")
    val userId: String? get() = get(USER_ID)
    fun getUserId(): String? = get(USER_ID)
    fun setUserId(userId: String?) = set(USER_ID, userId)

    @get:JvmName("userNameValue")
    val userName: String? get() = get(USER_NAME)
    fun getUserName(): String? = get(USER_NAME)
    fun setUserName(userName: String?) = set(USER_NAME, userName)

    @get:JvmName("accountIdValue")
    val accountId: String? get() = get(ACCOUNT_ID)
    fun getAccountId(): String? = get(ACCOUNT_ID)
    fun setAccountId(accountId: String?) = set(ACCOUNT_ID, accountId)

    @get:JvmName("sessionIdValue")
    val sessionId: String? get() = get(SESSION_ID)
    fun getSessionId(): String? = get(SESSION_ID)

    /** Starts a new session: a fresh random session id replaces the previous one. */
    fun saveSessionId() = set(SESSION_ID, UUID.randomUUID().toString())
    fun clearSessionId() = set(SESSION_ID, null)

    @get:JvmName("projectIdValue")
    val projectId: String? get() = get(PROJECT_ID)
    fun getProjectId(): String? = get(PROJECT_ID)

    @get:JvmName("projectRootFolderIdValue")
    val projectRootFolderId: String? get() = get(PROJECT_ROOT_FOLDER_ID)
    fun getProjectRootFolderId(): String? = get(PROJECT_ROOT_FOLDER_ID)

    /** Forgets the selected project and its root folder. */
    fun clearProjectInfo() {
        set(PROJECT_ID, null)
        set(PROJECT_ROOT_FOLDER_ID, null)
    }

    fun saveCredentials(userId: String?, userName: String?, password: String? = null) {
        set(USER_ID, userId)
        set(USER_NAME, userName)
        set(PASSWORD, password)
    }

    fun saveCredentials(userId: String?, username: String?) = saveCredentials(userId, username, null)

    fun saveTokens(securityToken: String?, refreshToken: String?, jwt: String?, offlineToken: String?) {
        set(SECURITY_TOKEN, securityToken)
        set(REFRESH_TOKEN, refreshToken)
        set(JWT, jwt)
        set(OFFLINE_TOKEN, offlineToken)
    }

    val securityToken: String? get() = get(SECURITY_TOKEN)

    @get:JvmName("jwtValue")
    val jwt: String? get() = get(JWT)
    fun getJwt(): String? = get(JWT)

    /** The identity token of the OAuth sign-in, saved by the OAuth flow under OAUTH_ID_TOKEN. */
    val oAuthIdToken: String? get() = get(OAUTH_ID_TOKEN)

    @get:JvmName("pelnetixEmployeeSidValue")
    val pelnetixEmployeeSid: String? get() = get(PELNETIX_EMPLOYEE_SID)
    fun getPelnetixEmployeeSid(): String? = get(PELNETIX_EMPLOYEE_SID)
    fun setPelnetixEmployeeSid(employeeSid: String?) = set(PELNETIX_EMPLOYEE_SID, employeeSid)
    fun removePelnetixEmployeeId() = set(PELNETIX_EMPLOYEE_SID, null)

    val pelnetixEmployeeLoginName: String? get() = get(PELNETIX_EMPLOYEE_LOGIN_NAME)
    fun setPelnetixEmployeeLoginName(loginName: String?) = set(PELNETIX_EMPLOYEE_LOGIN_NAME, loginName)

    val pelnetixOrgId: String? get() = get(PELNETIX_ORG_ID)
    fun setPelnetixOrgId(orgId: String?) = set(PELNETIX_ORG_ID, orgId)

    @get:JvmName("pelnetixUserIdValue")
    val pelnetixUserId: String? get() = get(PELNETIX_USER_ID)
    fun getPelnetixUserId(): String? = get(PELNETIX_USER_ID)
    fun setPelnetixUserId(userId: String?) = set(PELNETIX_USER_ID, userId)

    fun setPelnetixToken(token: String?) = set(PELNETIX_TOKEN, token)

    @get:JvmName("arcgisUserLicenseValue")
    @set:JvmName("arcgisUserLicenseAssign")
    var arcgisUserLicense: String?
        get() = get(ARCGIS_USER_LICENSE)
        set(value) = set(ARCGIS_USER_LICENSE, value)
    fun getArcgisUserLicense(): String? = get(ARCGIS_USER_LICENSE)
    fun setArcgisUserLicense(license: String?) = set(ARCGIS_USER_LICENSE, license)

    /**
     * Signs out: the user's credentials, session, project and tokens are removed. The sign-in
     * service's tokens (the OAuth token stores and OAUTH_ID_TOKEN) stay: the OAuth flow's own
     * logout forgets them, and a single sign-on login resets the credentials after signing in.
     */
    fun logout() = CREDENTIAL_KEYS.forEach { set(it, null) }

    companion object {
        const val USER_ID = "userId"
        const val USER_NAME = "userName"
        const val PASSWORD = "password"
        const val ACCOUNT_ID = "accountId"
        const val SESSION_ID = "sessionId"
        const val PROJECT_ID = "projectId"
        const val PROJECT_ROOT_FOLDER_ID = "projectRootFolderId"
        const val SECURITY_TOKEN = "securityToken"
        const val REFRESH_TOKEN = "refreshToken"
        const val OFFLINE_TOKEN = "offlineToken"
        const val JWT = "jwt"
        const val OAUTH_ID_TOKEN = "oAuthIdToken"
        const val PELNETIX_EMPLOYEE_SID = "pelnetixEmployeeSid"
        const val PELNETIX_EMPLOYEE_LOGIN_NAME = "pelnetixEmployeeLoginName"
        const val PELNETIX_ORG_ID = "pelnetixOrgId"
        const val PELNETIX_USER_ID = "pelnetixUserId"
        const val PELNETIX_TOKEN = "pelnetixToken"
        const val ARCGIS_USER_LICENSE = "arcgisUserLicense"

        private val CREDENTIAL_KEYS = listOf(
            USER_ID, USER_NAME, PASSWORD, ACCOUNT_ID, SESSION_ID, PROJECT_ID, PROJECT_ROOT_FOLDER_ID,
            SECURITY_TOKEN, REFRESH_TOKEN, OFFLINE_TOKEN, JWT, PELNETIX_EMPLOYEE_SID,
            PELNETIX_EMPLOYEE_LOGIN_NAME, PELNETIX_ORG_ID, PELNETIX_USER_ID, PELNETIX_TOKEN, ARCGIS_USER_LICENSE,
        )
    }
}
