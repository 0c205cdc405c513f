/*
 * Signs a user in to the e-builder service, keeps the session's credentials and tokens, and signs
 * them out again. login first ends any existing session. It then sends a password header and maps
 * an error response to a typed failure. A success may first go through an SSO exchange, after
 * which the tokens, ids and session id are saved to credentialsService and the local user is
 * recorded in the databases. Logout, MFA validation and the agreement calls read those stored ids
 * and tokens back, so they return false or an empty list until a login has stored them. The API
 * client comes from a mapping keyed by organisation and session.
 */
package com.welvavex.presenter.login

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.GlobalState
import com.welvavex.data.MappingOf
import com.welvavex.data.PlatformSpecificLoginHelperInterface
import com.welvavex.data.model.Agreement
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.sync.common.SyncTaskSet
import com.welvavex.data.sync.unitysync.PendingSyncTasks
import com.welvavex.di.DbClient
import com.welvavex.di.ServiceMappingKey
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.analytics.AnalyticsInterface
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.ApiConfiguration
import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.tryCallApi
import com.welvavex.kmp.ebuilder.api.models.login.AuthResponse
import com.welvavex.kmp.ebuilder.api.models.login.LogoutData
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.presenter.accounts.AccountManagerInterface
import io.ktor.util.encodeBase64
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import tables.user.UserAccount

/**
 * Runs every network call on ioDispatcher and reports failures as Result, false or an empty list
 * rather than throwing to the caller.
 */
class EbLoginManager(
    private val globalDataRepository: GlobalDataRepositoryInterface,
    private val credentialsService: CredentialsServiceInterface,
    private val accountService: AccountManagerInterface,
    private val ioDispatcher: CoroutineDispatcher,
    private val platformSpecificLoginHelper: PlatformSpecificLoginHelperInterface,
    private val analytics: AnalyticsInterface,
) : KoinComponent, EbLoginManagerInterface, DbClient, BaseLoginManager() {

    /**
     * Holds the UserAccount row written at the end of a successful login.
     */
    private val configDatabase: ConfigDatabase by injectDB()

    // The API client is rebuilt whenever the organisation or the session changes
    private val ebuilderApi: EbuilderApiInterface? by MappingOf({
        // runBlocking blocks the thread that reads ebuilderApi while the organisation loads; a
        // missing organisation or credential becomes an empty string in the key.
        val organisation = runBlocking { loadOrganisation() }
        ServiceMappingKey(
            organisation?.url ?: "",
            organisation?.tenant ?: "",
            credentialsService.userName ?: "",
            credentialsService.sessionId ?: ""
        )
    }) { key ->
        get<EbuilderApiInterface> {
            // The service path is appended to the organisation URL, so a URL U gives
            // U/ws/ebRestAPI.svc/, and a missing URL gives only /ws/ebRestAPI.svc/.
            parametersOf(ApiConfiguration(key.baseUrl + "/ws/ebRestAPI.svc/"), credentialsService)
        }
    }

    /**
     * On success the returned account has also been inserted into configDatabase and reported to
     * analytics; any exception thrown after the client is built becomes Result.failure.
     */
    override suspend fun login(
        userName: String,
        password: String,
        organisationId: String,
        orgName: String
    ): Result<UserAccount> = withContext(ioDispatcher) {
        // Fails before the logout below, so an existing session is left alone when no client can
        // be built.
        val api = ebuilderApi ?: return@withContext Result.failure(Exception("Unable to create the e-builder api client"))

        // Ensure there is no existing session
        logout(false)

        // The prefix is joined to the Base64 password with no separator; it is a var so the
        // finally block can drop the reference.
        var header = platformSpecificLoginHelper.authHeader + password.encodeBase64()
        return@withContext try {
            val authResult = api.login.login(header, userName, organisationId)

            val authDetails = when (authResult) {
                is AuthResponse.AuthError -> {
                    info("Failed to login: ${authResult.detail}")
                    return@withContext when {
                        // Matching is by substring and in this order, so a detail holding both
                        // phrases gives ExistingOpenSession, and a null detail falls to
                        // InvalidCredentials.
                        authResult.detail?.contains("This user has an open session on another device") == true -> {
                            Result.failure(ExistingOpenSession)
                        }
                        authResult.detail?.contains("locked") == true -> {
                            Result.failure(AccountLocked)
                        }
                        else ->
                            Result.failure(InvalidCredentials)
                    }
                }

                is AuthResponse.Success ->
                    if (authResult.isSsoRequired)
                        // SSO errors return straight away as failures, without the exception log
                        // in the outer catch.
                        try {
                            ssoLogin(authResult, userName, password)
                        } catch (exc: Exception) {
                            return@withContext Result.failure(exc)
                        }
                    else
                        authResult
            }
            // Ids and tokens are saved before the user database is set up and the session id is
            // stored; a missing jwt is saved as an empty string.
            credentialsService?.saveCredentials(authDetails.userId, userName)
            credentialsService?.saveTokens(
                securityToken = authDetails.securityToken,
                refreshToken = authDetails.refreshToken,
                offlineToken = authDetails.offlineToken,
                jwt = authDetails.jwt ?: ""
            )
            credentialsService?.clearProjectInfo()
            initializeUserDatabase(orgName, userName)
            updateLastLoggedInUser(orgName, userName)

            credentialsService?.saveSessionId()

            // When the response carries an account id, the MFA, timeout and agreement flags come
            // from the response itself.
            val loggedInUser = if (authDetails.accountId != null) {
                credentialsService?.setAccountId(authDetails.accountId)
                createUserAccount(
                    id = authDetails.userId,
                    userName = userName,
                    displayName = authDetails.userId,
                    isMFARequired = authDetails.isMfaRequired,
                    sessionTimeout = authDetails.securityTokenExpiration,
                    hasPendingAgreements = authDetails.hasPendingAgreements,
                    isMFASetupRequired = authDetails.isMfaSetupRequired
                )
            } else {
                // The authenticate response has no account id, so take the account data from the accounts list
                val account = accountService.getAccounts().first {
                    // The match ignores case, so "ABC" matches "abc"; if no account matches, first
                    // throws, and the outer catch turns that into a failure.
                    it.id.lowercase() == organisationId.lowercase()
                }
                credentialsService?.setAccountId(account.id)
                createUserAccount(
                    id = authDetails.userId,
                    userName = userName,
                    displayName = authDetails.userId,
                    isMFARequired = account.mfaRequired,
                    sessionTimeout = account.sessionTimeout,
                    hasPendingAgreements = account.hasPendingAgreements,
                    isMFASetupRequired = account.mfaSetupRequired
                )
            }
            configDatabase.userAccountQueries.insertInto(loggedInUser)
            analytics.identifyUser(mapOf("UserId" to loggedInUser._id, "UserName" to loggedInUser.username))
            info("Successfully logged in")
            Result.success(loggedInUser)
        } catch (exc: Exception) {
            errorLog("Exception at login", exc)
            Result.failure(exc)
        } finally {
            // Runs on success and failure alike.
            header = ""
        }
    }

    /**
     * Swaps the SAML response from the SSO endpoint for an e-builder token; every failure is
     * thrown as one of two error objects for login to return.
     */
    private suspend fun ssoLogin(
        response: AuthResponse.Success,
        userName: String,
        password: String
    ): AuthResponse.Success {
        if (response.ssoUrl.isNullOrEmpty())
            throw InvalidSsoConfiguration

        // The SSO header is the request body template and the account id is needed for token
        // generation, so either missing is a configuration error.
        if (response.ssoHeader.isNullOrEmpty() || (response.accountId == null)) {
            throw InvalidSsoConfiguration
        }

        // Every {0} and {1} is replaced, so a template u={0}&p={1} with user ann and password pw
        // gives u=ann&p=pw.
        val body = response.ssoHeader
            ?.replace("{0}", userName)
            ?.replace("{1}", password) ?: ""

        val signedSamlResponse = try {
            // A null client also ends up as ErrorWhileRequestingSsoToken, because the catch maps
            // any Throwable to it.
            ebuilderApi?.ssoApi?.ssoLogin(response.ssoUrl!!, body) ?: throw ErrorWhileRequestingSsoToken
        } catch (e: Throwable) {
            errorLog("Failed to login to sso endpoint", e)
            throw ErrorWhileRequestingSsoToken
        }

        // Unlike the password login header, this one puts ":" between the prefix and the Base64
        // password.
        var authHeader = platformSpecificLoginHelper.authHeader + ":" + password.encodeBase64()
        val authToken = try {
            ebuilderApi?.ssoApi?.generateSsoToken(
                base64Password = authHeader,
                ssoName = userName,
                accountId = response.accountId ?: throw InvalidSsoConfiguration,
                signedSamlResponse = signedSamlResponse
            )
        } catch (e: Throwable) {
            errorLog("Failed to generate sso toke", e)
            throw ErrorWhileRequestingSsoToken
        } finally {
            authHeader = ""
        }

        // A null token from a missing client, or an AuthError, is turned into
        // ErrorWhileRequestingSsoToken.
        return if (authToken is AuthResponse.Success)
            authToken
        else
            throw ErrorWhileRequestingSsoToken
    }

    /**
     * Uses the user and account ids saved by login; no client, a missing id, an unsuccessful
     * response or a null body all give an empty list.
     */
    override suspend fun getLoginAgreements(): List<Agreement> = withContext(ioDispatcher) {
        val api = ebuilderApi ?: return@withContext emptyList()
        val userId = credentialsService?.userId ?: return@withContext emptyList()
        val accountId = credentialsService?.accountId ?: return@withContext emptyList()

        val agreementsResponse = tryCallApi { api.getAgreements(userId, accountId) }

        if (agreementsResponse.isSuccessful) {
            agreementsResponse.body()?.map { agreement ->
                com.welvavex.data.model.Agreement(agreement.id, agreement.title, agreement.text)
            } ?: emptyList()
        } else {
            emptyList()
        }
    }

    override suspend fun acceptAgreement(
        userId: String,
        accountId: String,
        agreementId: String
    ): Boolean =
        withContext(ioDispatcher) {
            val api = ebuilderApi ?: return@withContext false
            val acceptResponse = tryCallApi { api.acceptAgreement(userId, accountId, agreementId) }

            if (acceptResponse.isSuccessful) {
                // Kotlin's toBoolean is true only for "true" in any case, so every other body
                // counts as not accepted.
                acceptResponse.body()?.toBoolean() == true
            } else
                false
        }

    /**
     * Log out
     */
    override suspend fun logout(isTimeOut: Boolean): Boolean = withContext(ioDispatcher) {
        // Returns false without stopping analytics or clearing the scope when no client or stored
        // session exists; login calls it first, so a fresh start takes this path.
        val api = ebuilderApi ?: return@withContext false
        val userId = credentialsService?.userId ?: return@withContext false
        val accountId = credentialsService?.accountId ?: return@withContext false
        val securityToken = credentialsService?.securityToken ?: return@withContext false
        val logoutData = LogoutData(
            isTimeout = isTimeOut, applicationId = platformSpecificLoginHelper.applicationId
        )
        analytics.stopAnalytics()
        try {
            // The session id and client tokens are cleared before the server call, so the local
            // session is dropped even when that call throws.
            credentialsService?.clearSessionId()
            api.clearTokens()
            api.login.logout(securityToken, userId, accountId, logoutData)
        } catch (exc: Exception) {
            errorLog("Failed to logout", exc)
            false
        } finally {
            // Runs whether the server logout succeeded or failed; the method's result is the
            // server's answer, or false after an exception.
            this@EbLoginManager.clearScopeOnLogOut()
        }
    }

    private suspend fun updateLastLoggedInUser(
        orgName: String,
        username: String,
        ssoProviderName: String? = null
    ) {
        // Sets the global flag before the device-user record is added or updated; login never
        // passes an SSO provider name, so null is stored.
        GlobalState.loggedIn = true
        if (!globalDataRepository.findUserExists(organisationName = orgName, userName = username)) {
            globalDataRepository.addDeviceUser(orgName, username, ssoProviderName)
        } else {
            globalDataRepository.updateLastLoggedIn(orgName, username, ssoProviderName)
        }
    }

    /**
     * Validates the MFA code and stores the tokens returned for it.
     */
    override suspend fun validateMFACode(mfaCode: String): Boolean = withContext(ioDispatcher) {
        // Needs the ids and the first security token that login saved.
        val api = ebuilderApi ?: return@withContext false
        val userId = credentialsService?.userId ?: return@withContext false
        val accountId = credentialsService?.accountId ?: return@withContext false
        val securityToken = credentialsService?.securityToken ?: return@withContext false

        val header = "Bearer $securityToken"
        try {
            val mfaLoginResponse = api.login.mfaLogin(header, userId, accountId, mfaCode)

            // Old client tokens are cleared before the tokens from the MFA response are saved.
            api.clearTokens()

            credentialsService?.saveTokens(
                securityToken = mfaLoginResponse.securityToken ,
                refreshToken = mfaLoginResponse.refreshToken,
                offlineToken = mfaLoginResponse.offlineToken,
                jwt = mfaLoginResponse.jwt ?: credentialsService?.jwt,
            )
            return@withContext true
        } catch (e: Exception) {
            errorLog("Failed to validate MFA code", e)
            info("MFA validation failed with exception: ${e.message}")
            return@withContext false
        }
    }

    override suspend fun getSyncTaskList(): PendingSyncTasks {
        // Always the fixed e-builder task set, whatever the user or session.
        return PendingSyncTasks(syncTaskList = SyncTaskSet.EBUILDER)
    }

    /**
     * Both call sites pass the user id as the display name; the remaining fields are fixed: online
     * and secure set, board, item and permissions null, uploads and read-only off.
     */
    private fun createUserAccount(
        id: String,
        userName: String,
        displayName: String,
        isMFARequired: Boolean,
        sessionTimeout: Long?,
        hasPendingAgreements: Boolean,
        isMFASetupRequired: Boolean
    ) = UserAccount(
        _id = id,
        username = userName,
        displayName = displayName,
        board = null,
        item = null,
        permissions = null,
        online = true,
        submitOverLTE = false,
        uploadCommentsAndPhotos = false,
        readOnly = false,
        isSecure = true,
        isMFARequired = isMFARequired,
        sessionTimeout = sessionTimeout,
        hasPendingAgreements = hasPendingAgreements,
        isMFASetupRequired = isMFASetupRequired
    )
}
