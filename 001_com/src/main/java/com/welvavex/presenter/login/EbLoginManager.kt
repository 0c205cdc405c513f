/*
 * Logs a user in against the e-builder REST API, with an optional SSO step, and manages the
 * session afterwards: logout, MFA validation, login agreements and the SSO config lookup. Every
 * API call goes through the lazily built ebuilderApi client, whose mapping key comes from the
 * stored organisation and the current credentials. login first logs out any earlier session. It
 * then authenticates and stores credentials and tokens in credentialsService. Next it sets up the
 * user database, the Unity sync configuration and the device-user record, and finally persists a
 * UserAccount to the session-scoped ConfigDatabase. logout always clears the session scope once it
 * reaches the API call, whether that call succeeds or fails.
 */
package com.welvavex.presenter.login

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.GlobalPrefUtils
import com.welvavex.data.GlobalState
import com.welvavex.data.MappingOf
import com.welvavex.data.PlatformSpecificLoginHelperInterface
import com.welvavex.data.model.Agreement
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.TUF_CONSTRUCT_TID_IDP_ID
import com.welvavex.data.sync.common.SyncTaskSet
import com.welvavex.data.sync.unitysync.PendingSyncTasks
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.di.ServiceMappingKey
import com.welvavex.kmp.core.analytics.AnalyticsInterface
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.ApiConfiguration
import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.models.login.AuthResponse
import com.welvavex.kmp.ebuilder.api.models.login.LogoutData
import com.welvavex.kmp.ebuilder.api.tryCallApi
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.presenter.accounts.AccountManagerInterface
import com.welvavex.unity.api.util.LoginPayload
import io.ktor.util.encodeBase64
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.parametersOf
import tables.Organisation
import tables.Organisation_SSOConfig
import tables.user.UserAccount

/**
 * Each public operation runs on ioDispatcher and fails soft (Result.failure, false or an empty
 * list) when the API client or stored credentials are missing.
 */
class EbLoginManager(
    val globalDataRepository: GlobalDataRepositoryInterface,
    internal val credentialsService: CredentialsServiceInterface,
    internal val accountService: AccountManagerInterface,
    private val ioDispatcher: CoroutineDispatcher,
    private val platformSpecificLoginHelper: PlatformSpecificLoginHelperInterface,
    internal val analytics: AnalyticsInterface
): BaseLoginManager(), KoinComponent, EbLoginManagerInterface, DbClient {

    /**
     * Resolved from the Koin scope with id "SESSION_SCOPE", so that scope must exist when this is
     * first read.
     */
    internal val configDatabase by Computed {
        getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>()
    }

    /**
     * Nullable API client: the first lambda builds the key from organisation URL and tenant plus
     * stored user name and session id, and the second turns that key into a client; every caller
     * returns early when it is null.
     */
    private val ebuilderApi by MappingOf(
        {
            // runBlocking blocks the calling thread for the organisation query; with no
            // organisation the key gets empty baseUrl and tenant.
            val url = runBlocking { globalDataRepository.queryOrganisation() }
            ServiceMappingKey(
                baseUrl = url?.url.orEmpty(),
                tenant = url?.tenant.orEmpty(),
                username = credentialsService.userName.orEmpty(),
                sessionId = credentialsService.sessionId.orEmpty()
            )
        },
        { createEbuilderApi(it) }
    )

    override suspend fun login(
        userName: String,
        password: String,
        organisationId: String,
        orgName: String
    ): Result<UserAccount> = withContext(ioDispatcher) {
        val api = ebuilderApi
            ?: return@withContext Result.failure(Exception("Unable to create the e-builder api client"))
        // Clears any previous session first; its result is ignored, so a failed or skipped logout
        // does not stop the new login.
        logout(false)
        // The helper's prefix is joined directly to the Base64 of the password, e.g. password "pw"
        // adds "cHc=".
        val authHeader = platformSpecificLoginHelper.getAuthHeader() + password.encodeBase64()
        try {
            var successLoginData = when (val loginData = api.login.login(authHeader, userName, organisationId)) {
                is AuthResponse.Success -> {
                    if (loginData.isSsoRequired) {
                        try {
                            // SSO replaces the first response with the one from generateSsoToken;
                            // its exceptions become the login failure as they are.
                            ssoLogin(loginData, userName = userName, password = password)
                        } catch (e: Exception) {
                            return@withContext Result.failure(e)
                        }
                    } else loginData
                }
                is AuthResponse.AuthError -> {
                    info("Failed to login: ${loginData.detail}")
                    // Matches on substrings of the server message in this order, so a detail
                    // naming both an open session and a lock yields ExistingOpenSession; a null
                    // detail yields InvalidCredentials.
                    return@withContext when {
                        loginData.detail?.contains("This user has an open session on another device") == true -> Result.failure(
                            ExistingOpenSession
                        )
                        loginData.detail?.contains("locked") == true -> Result.failure(
                            AccountLocked
                        )
                        else -> Result.failure(InvalidCredentials)
                    }
                }
            }
            // A null accountId selects the account-list branch below.
            val userAccountId = successLoginData.accountId
            credentialsService.saveCredentials(
                userId = successLoginData.userId,
                userName = userName,
                password = password
            )
            credentialsService.saveTokens(
                securityToken = successLoginData.securityToken,
                refreshToken = successLoginData.refreshToken,
                jwt = successLoginData.jwt.orEmpty(),
                offlineToken = successLoginData.offlineToken
            )
            // Credentials and tokens are already saved before these setup steps; if any of them
            // throws, the outer catch returns failure and the session id is never saved.
            credentialsService.clearProjectInfo()
            initializeUserDatabase(orgName, userName)
            setUpSyncConfig(userName, password)
            updateLastLoggedInUser(orgName, userName)
            credentialsService.saveSessionId()
            val userAccount = when(userAccountId) {
                null -> {
                    // The organisation id is matched case-insensitively, e.g. "ORG1" matches
                    // account "org1"; no match makes first throw, which the outer catch turns into
                    // Result.failure.
                    val accountData = accountService.getAccounts().orEmpty().first {
                        it.id.lowercase() == organisationId.lowercase()
                    }
                    credentialsService.setAccountId(accountData.id)
                    createUserAccount(
                        username = userName,
                        displayName = successLoginData.userId,
                        userId = successLoginData.userId,
                        MFARequired = accountData.mfaRequired,
                        sessionTimeout = accountData.sessionTimeout,
                        hasPendingAgreements = accountData.hasPendingAgreements,
                        MFASetupRequired = accountData.mfaSetupRequired
                    )
                }
                else -> {
                    // Here the MFA, timeout and agreement flags come from the login response
                    // instead of the account list, with securityTokenExpiration used as the
                    // session timeout.
                    credentialsService.setAccountId(userAccountId)
                    createUserAccount(
                        username = userName,
                        displayName = successLoginData.userId,
                        userId = successLoginData.userId,
                        MFARequired = successLoginData.isMfaRequired,
                        sessionTimeout = successLoginData.securityTokenExpiration,
                        hasPendingAgreements = successLoginData.hasPendingAgreements,
                        MFASetupRequired = successLoginData.isMfaSetupRequired
                    )
                }
            }
            // The account row is written only after all earlier steps succeeded.
            configDatabase.userAccountQueries.insertInto(userAccount)

            // Tags analytics with the persisted account's id and user name.
            analytics.identifyUser(
                mapOf(
                    "UserId" to userAccount._id,
                    "UserName" to userAccount.username
                )
            )
            info("Successfully logged in")
            Result.success(userAccount)
        } catch (e: Exception) {
            errorLog("Exception at login", e)
            Result.failure(e)
        }
    }

    /**
     * Only the listed values vary; the three null slots and the five fixed booleans are the same
     * for every account built here.
     */
    internal fun createUserAccount(
        userId: String,
        username: String,
        displayName: String,
        MFARequired: Boolean,
        sessionTimeout: Long?,
        hasPendingAgreements: Boolean,
        MFASetupRequired: Boolean
    ): UserAccount {
        return UserAccount(
            userId,
            username,
            displayName,
            null,
            null,
            null,
            true,
            false,
            false,
            false,
            true,
            MFARequired,
            sessionTimeout,
            hasPendingAgreements,
            MFASetupRequired
        )
    }

    /**
     * Returns an empty list when the client, user id or account id is missing, when the call is
     * unsuccessful, or when the body is null; otherwise maps each entry to an Agreement by id,
     * title and text.
     */
    override suspend fun getLoginAgreements(): List<Agreement> = withContext(ioDispatcher) {
        val api = ebuilderApi ?: return@withContext emptyList()
        val userId = credentialsService.userId ?: return@withContext emptyList()
        val accountId = credentialsService.accountId ?: return@withContext emptyList()
        val res = tryCallApi {
            api.agreementApi.getAgreements(userId, accountId)
        }
        if (!res.isSuccessful) {
            return@withContext emptyList()
        }
        res.body()?.map {
            Agreement(it.id, it.title, it.text)
        } ?: emptyList()
    }

    /**
     * Sends the stored security token as a Bearer header with the code; any exception, including a
     * failed call, returns false.
     */
    override suspend fun validateMFACode(mfaCode: String): Boolean = withContext(ioDispatcher) {
        val api = ebuilderApi ?: return@withContext false
        val userId = credentialsService.userId ?: return@withContext false
        val accountId = credentialsService.accountId ?: return@withContext false
        val section1 = credentialsService.securityToken ?: return@withContext false
        val section2 = "Bearer $section1"
        try {
            val res = api.login.mfaLogin(section2, userId, accountId, mfaCode)
            // Client tokens are cleared before the new tokens from the MFA response are stored.
            api.clearTokens()
            // The jwt from the MFA response wins over an already stored one.
            val jwt = res.jwt ?: credentialsService.jwt
            credentialsService.saveTokens(
                securityToken = res.securityToken,
                refreshToken = res.refreshToken,
                offlineToken = res.offlineToken,
                jwt = jwt
            )
            true
        } catch(e: Exception) {
            false
        }
    }

    override suspend fun acceptAgreement(
        userId: String,
        accountId: String,
        agreementId: String
    ): Boolean = withContext(ioDispatcher) {
        // Success requires both a successful response and a body that converts to true.
        val api = ebuilderApi ?: return@withContext false
        val res = tryCallApi {
            api.agreementApi.acceptAgreement(userId, accountId, agreementId)
        }
        if (!res.isSuccessful) {
            return@withContext false
        }
        return@withContext res.body().toBoolean()
    }

    /**
     * Points the Unity sync API at the organisation URL and the fresh login; the tenant comes from
     * the global "pk_login_tenant" preference. With no organisation nothing is changed.
     */
    private suspend fun setUpSyncConfig(userName: String, password: String) {
        val loginPayload = LoginPayload(
            username = userName,
            password = password,
            tenant = GlobalPrefUtils.getStringPref("pk_login_tenant")
        )
        globalDataRepository.queryOrganisation()?.let {
            val baseUrl =
                it.url.removeSuffix("/unity/").removeSuffix("/unity")
            UnityApiConfiguration.baseURL = baseUrl
            UnityApiConfiguration.loginPayload = loginPayload
        }
    }

    /**
     * Always the e-builder task set; no state is read.
     */
    override suspend fun getSyncTaskList(): PendingSyncTasks {
        return PendingSyncTasks(SyncTaskSet.EBUILDER)
    }

    /**
     * The early returns happen before the try, so the session scope is cleared only when a client,
     * user id, account id and security token all exist.
     */
    override suspend fun logout(isTimeOut: Boolean): Boolean = withContext(ioDispatcher) {
        val api = ebuilderApi ?: return@withContext false
        val userId = credentialsService.userId ?: return@withContext false
        val accountId = credentialsService.accountId ?: return@withContext false
        val securityToken = credentialsService.securityToken ?: return@withContext false
        // safeLogout carries the time-out flag, and appName comes from the platform helper.
        val requestBody = LogoutData(safeLogout = isTimeOut, appName = platformSpecificLoginHelper.getApplicationId())
        analytics.stopAnalytics()
        try {
            // The local session id and client tokens are cleared before the server call, so they
            // are gone even if that call throws.
            credentialsService.clearSessionId()
            api.clearTokens()
            api.login.logout(securityToken, userId, accountId, requestBody)
        } catch (e: Exception) {
            errorLog("Failed to logout", e)
            false
        } finally {
            // Runs after both the successful call and the caught exception.
            clearScopeOnLogOut()
        }
    }

    /**
     * Looks up the SSO config by the organisation's description and the fixed
     * TUF_CONSTRUCT_TID_IDP_ID provider id.
     */
    override suspend fun getTidConfigData(organisation: Organisation): Organisation_SSOConfig? =
        globalDataRepository.queryOrganisationSSOConfig(organisation.description, TUF_CONSTRUCT_TID_IDP_ID)

    internal suspend fun updateLastLoggedInUser(
        orgName: String,
        username: String,
        ssoProviderName: String? = null
    ) {
        // Marked logged in before the device-user record is written.
        GlobalState.loggedIn = true
        // First login on this device for the user adds a record; later logins only update the
        // last-logged-in entry. ssoProviderName defaults to null, as passed from login.
        if (!globalDataRepository.findUserExists(
                orgName,
                username
            )
        ) {
            globalDataRepository.addDeviceUser(orgName, username, ssoProviderName)
        } else {
            globalDataRepository.updateLastLoggedIn(orgName, username, ssoProviderName)
        }
    }

    /**
     * Two-step SSO: posts the filled header template to ssoUrl to get a token, then exchanges it
     * for a full auth response.
     */
    internal suspend fun ssoLogin(
        response: AuthResponse.Success,
        userName: String,
        password: String
    ): AuthResponse.Success {
        val url = response.ssoUrl
        // A missing or empty ssoUrl, ssoHeader or accountId throws InvalidSsoConfiguration before
        // any network call.
        if (url.isNullOrEmpty()) throw InvalidSsoConfiguration

        val ssoEncodedAuth = response.ssoHeader

        if (ssoEncodedAuth.isNullOrEmpty() || response.accountId == null) {
            throw InvalidSsoConfiguration
        }
        // The SSO header is a template: {0} takes the user name, {1} the password
        val requestBody =
            ssoEncodedAuth.replace("{0}", userName).replace("{1}", password)

        val ssoToken = try {
            // A null client and any failure of the SSO call both end as
            // ErrorWhileRequestingSsoToken.
            ebuilderApi?.ssoApi?.ssoLogin(url, requestBody) ?: throw ErrorWhileRequestingSsoToken
        } catch (e: Throwable) {
            errorLog("Failed to login to sso endpoint", e)
            throw ErrorWhileRequestingSsoToken
        }

        return try {
            ebuilderApi?.ssoApi?.generateSsoToken(
                authToken = platformSpecificLoginHelper.getAuthHeader() + ":" + password.encodeBase64(),
                userName = userName,
                accountId = response.accountId ?: throw InvalidSsoConfiguration,
                ssoToken = ssoToken
            )
        } catch (e: Throwable) {
            errorLog("Failed to generate sso toke", e)
            throw ErrorWhileRequestingSsoToken
        }.let {
            // A non-Success response, like any thrown error above, becomes
            // ErrorWhileRequestingSsoToken.
            if (it is AuthResponse.Success) it else throw ErrorWhileRequestingSsoToken
        }
    }

    private fun createEbuilderApi(serviceMappingKey: ServiceMappingKey): EbuilderApiInterface? {
        // Built as a lambda so Koin receives the ApiConfiguration and credentialsService
        // parameters at resolution time. The base URL appends the REST path, e.g. "base" becomes
        // "base/ws/ebRestAPI.svc/".
        val parameters = {
            parametersOf(
                ApiConfiguration(
                    baseUrl = "${serviceMappingKey.baseUrl}/ws/ebRestAPI.svc/"
                ),
                credentialsService
            )
        }
        // Resolves from this object's own Koin scope when it is a KoinScopeComponent, otherwise
        // from the root scope.
        return when (this) {
            is KoinScopeComponent -> scope.get<EbuilderApiInterface>(parameters = parameters)
            else -> getKoin().scopeRegistry.rootScope.get<EbuilderApiInterface>(parameters = parameters)
        }
    }
}
