/*
 * Loads an organisation from a directory service and stores it, with its sign-in settings, in the
 * global database. It also keeps the device's list of users and the config database's Pelnetix URL
 * parameter. fetchAndStoreOrganisation asks the directory and, for organisations without an id,
 * the Pelnetix login-links call, and writes one organisation row plus SSO config rows. A shared
 * cancel flag is checked after each network call. queryOrganisation picks the current
 * organisation, and insertPelnetixApiUrlGlobalParameter, getBackendType and the analytics map all
 * build on it.
 */
package com.welvavex.data.repository

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.BackendType
import com.welvavex.data.DatabaseUtil.safeExecuteAsOneOrNull
import com.welvavex.data.GlobalPrefUtils
import com.welvavex.data.GlobalState
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.repository.util.toLong
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.common.WebServiceException
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.global.GlobalDatabase
import com.welvavex.kmp.pelnetix.api.models.ClientConfiguration
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.presenter.login.isPelnetixBackend
import com.welvavex.presenter.login.isEbuilderBackend
import com.welvavex.presenter.settings.SettingsManagerInterface
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.platform
import com.welvavex.shared.resources.text
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.unity.api.model.Organisation
import com.welvavex.unity.api.util.DirectoryService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import org.koin.core.component.inject
import tables.Device_Users
import tables.Organisation_SSOConfig
import tables.bootstrap.GlobalParameter
import tables.user.UserAccount

class GlobalDataRepository(
    private val settingsManagerInterface: SettingsManagerInterface,
    private val pelnetixService: PelnetixServiceInterface,
    private val mapHelper: MapHelperInterface,
    private val credentialsService: CredentialsServiceInterface,
    private val fileDependenciesHelper: FileDependenciesHelperInterface
) : GlobalDataRepositoryInterface, DbClient {
    /**
     * Two databases are in use: organisations, SSO configs, device users and tasks go to
     * globalDatabase, while the global parameter and user accounts go to configDatabase.
     */
    private val configDatabase: ConfigDatabase by injectDB()
    private val globalDatabase: GlobalDatabase by inject()


    private val directoryService = DirectoryService()

    /**
     * Set by cancelOrganisationSync and reset to false by the first check in
     * fetchAndStoreOrganisation that sees it, so one cancel aborts at most one fetch. A cancel
     * made while no fetch runs still aborts the next fetch, after that fetch's directory call.
     */
    private var syncCancelled: Boolean = false

    /**
     * True when the org-and-user lookup returns a row. The row's contents are not used.
     */
    override fun findUserExists(orgName: String, userName: String): Boolean {
        val deviceUser =
            globalDatabase.device_UsersQueries.findByOrgAndUserName(orgName, userName)
                .safeExecuteAsOneOrNull()
        return deviceUser != null
    }

    override suspend fun fetchAndStoreOrganisation(orgName: String): Organisation? {
        // Only the first value of the setting flow is read. If the flow completes without a value,
        // the built-in directory URL is used.
        val directoryServerUrl = settingsManagerInterface.getDirectoryServerUrl()
        val baseUrl =
            directoryServerUrl.firstOrNull() ?: "https://directory.vendor.example/v1/"


        val organisation = directoryService.getOrganisation(baseUrl, orgName)

        // Checked only after the directory call returns, so a cancel made during the request
        // throws CANCELLED and nothing is written.
        if (syncCancelled) {
            syncCancelled = false
            throw WebServiceException(
                WebServiceException.ErrorStatus.CANCELLED,
                "User Cancelled the Org Request"
            )
        }
        if (organisation == null) {
            throw WebServiceException(
                WebServiceException.ErrorStatus.FAILURE,
                "Organisation not found"
            )
        }

        // Despite its name, this holds the login-link list. It stays empty unless the Pelnetix
        // branch below succeeds.
        var linksSize: List<ClientConfiguration> = emptyList()
        val organizationId = organisation.organizationId
        val url = organisation.url
        // Falls back to the name the caller typed. The stored description and the link SSO rows'
        // org_desc use this name.
        val name = organisation.name ?: orgName
        // Without an organization id, the login links come from the Pelnetix service
        if (organizationId.isNullOrEmpty() && url != null) {
            // Process-wide value. insertPelnetixApiUrlGlobalParameter later stores it as
            // PELNETIX_API_URL.
            UnityApiConfiguration.pelnetixBaseURL = url

            // A null or empty link list throws FAILURE before anything is stored. The base URL set
            // above stays in place even then.
            val loginLinksResponse = pelnetixService.getLoginLinks()
            val value = loginLinksResponse.value
            if (value.isNullOrEmpty()) {
                throw WebServiceException(
                    WebServiceException.ErrorStatus.FAILURE,
                    "Login Links not found"
                )
            }
            linksSize = value

            if (syncCancelled) {
                syncCancelled = false
                throw WebServiceException(
                    WebServiceException.ErrorStatus.CANCELLED,
                    "User Cancelled the Org Request"
                )
            }
        }

        // Picks the row shape. With no organisation id, or an e-Builder backend, a minimal row
        // without SSO fields is written. Otherwise the full directory record is stored. Example:
        // id "" with a url runs the links branch above, then writes the minimal row.
        if (organizationId.isNullOrEmpty() || organisation.backend == "e-Builder") {
           insertOrganisation(
                description = name,
                url = url,
                backend = organisation.backend,
                organizationId = organizationId
            )
        } else {
            val nid = organisation.id
            val authority = organisation.authorityUrl
            val clientId = organisation.clientId
            val des = organisation.description ?: ""
            // Stored in epoch seconds, not milliseconds.
            val dateLogged: Long = Clock.System.now().epochSeconds
            val sso = organisation.sso.toLong()
            val ssoResource = organisation.ssoResource
            val ssoUrl = organisation.ssoTokenExchangeUrl
            val tenant = organisation.tenant

            // This full row sets validationId to "" and turns analytics on (1).
            globalDatabase.organisationQueries.insertInto(
                tables.Organisation(
                    nid = nid,
                    authority = authority,
                    clientId = clientId,
                    description = des,
                    dateLogged = dateLogged,
                    sso = sso,
                    ssoResource = ssoResource,
                    ssoTokenExchangeUrl = ssoUrl,
                    tenant = tenant,
                    url = organisation.url ?: "",
                    backend = organisation.backend,
                    organisationId = organisation.organisationId,
                    validationId = "",
                    useAnalytics = 1
                )
            )

            // Each directory SSO entry becomes one row keyed by the directory description, or ""
            // when it has none. It does not fall back to the typed name as the link rows do.
            organisation.ssoConfig?.forEach { ssoConfig ->
                globalDatabase.organisation_SSOConfigQueries.insertInto(
                    Organisation_SSOConfig(
                        active = ssoConfig.active?.toLong(),
                        baseUrl = ssoConfig.baseUrl,
                        client_id = ssoConfig.clientId,
                        idp_id = ssoConfig.idpId,
                        oauth2AuthorizeUrl = ssoConfig.oauth2AuthorizeUrl,
                        oauth2TokenUrl = ssoConfig.oauth2TokenUrl,
                        org_desc = organisation.description ?: "",
                        providerName = ssoConfig.providerName,
                        providerType = ssoConfig.providerType,
                        scope = null,
                        siteName = null
                    )
                )
            }
        }


        // Empty unless the Pelnetix login-links branch ran. Each link becomes one active SSO row
        // whose idp_id is the link's clientConfigurationId.
        linksSize.forEachIndexed { idx, it ->
            insertOrganisationSSOConfig(
                clientConfiguration = it,
                idpId = idx,
                organisationName = name
            )
        }
        return organisation
    }

    override suspend fun getUseMetricUnits(): Flow<Boolean> {
        return settingsManagerInterface.getUseMetricUnits()
    }


    override fun cancelOrganisationSync() {
        syncCancelled = true
    }

    /**
     * The update runs in a transaction. Any exception is logged and swallowed, so callers never
     * learn that the flag was not saved.
     */
    override suspend fun updateAnalytics(organisationId: String?, enableAnalytics: Boolean) {
        try {
            globalDatabase.transaction {
                globalDatabase.organisationQueries.updateAnalytics(
                    useAnalytics = enableAnalytics.toLong(),
                    organisationId = organisationId
                )
            }
        } catch (e: Exception) {
            errorLog("Couldn't update Organisation.useAnalytics.", e)
        }

    }

    private fun insertOrganisationSSOConfig(
        clientConfiguration: ClientConfiguration,
        idpId: Int,
        organisationName: String?,
    ) {
        val pair = extractBaseUrlAndQueryParameters(clientConfiguration.loginUri)

        // Null when the login URI has no client_id parameter.
        val client_id = pair.second["client_id"]

        val baseUrl = pair.first

        val scope = clientConfiguration.scope

        globalDatabase.organisation_SSOConfigQueries.insertInto(
            Organisation_SSOConfig(
                active = 1L,
                baseUrl = baseUrl,
                client_id = client_id,
                idp_id = clientConfiguration.clientConfigurationId.toLong(),
                oauth2AuthorizeUrl = null,
                oauth2TokenUrl = null,
                org_desc = organisationName ?: "",
                providerName = clientConfiguration.siteName,
                providerType = clientConfiguration.clientType.toString(),
                scope = scope,
                siteName = null
            )
        )
    }

    /**
     * Minimal organisation row: nid 0, sso 0 and every SSO field null. Analytics starts enabled.
     */
    private fun insertOrganisation(
        description: String?,
        url: String?,
        backend: String?,
        organizationId: String?
    ) {
        globalDatabase.organisationQueries.insertInto(
            tables.Organisation(
                nid = 0,
                authority = null,
                clientId = null,
                description = description ?: "",
                dateLogged = Clock.System.now().epochSeconds,
                sso = 0,
                ssoResource = null,
                ssoTokenExchangeUrl = null,
                tenant = null,
                url = url ?: "",
                backend = backend,
                organisationId = organizationId,
                validationId = null,
                useAnalytics = 1
            )
        )
    }

    /**
     * Splits a URL into the part before the authorize path and a map of its query parameters.
     * "/oauth/authorize" is searched first and "/sharing/rest/oauth2/authorize" only when it is
     * absent. Values are not URL-decoded.
     */
    private fun extractBaseUrlAndQueryParameters(url: String): Pair<String, Map<String, String>> {
        val queryParameters = mutableMapOf<String, String>()

        val questionMarkIndex = url.indexOf('?')

        val apiPathIndex: Int = when {
            url.contains("/oauth/authorize") -> url.indexOf("/oauth/authorize")
            else -> url.indexOf("/sharing/rest/oauth2/authorize")
        }

        // With neither path present, the base URL is the whole input, query string included.
        val baseUrl = if (apiPathIndex != -1) {
            url.substring(0, apiPathIndex)
        } else {
            // If no authorize path is found, return the full URL
            url
        }

        // Each &-separated piece is parsed. Pieces without '=' are dropped, and a repeated key
        // keeps its last value. Example: "a=1&b=x=y&c" gives a=1 and b="x=y".
        if (questionMarkIndex != -1) {
            val queryString = url.substring(questionMarkIndex + 1)
            val pairs = queryString.split("&")
            for (pair in pairs) {
                // Split on the first '=' only, so values may contain '='
                val index = pair.indexOf("=")
                if (index != -1) {
                    val key = pair.substring(0, index)
                    val value = pair.substring(index + 1)
                    queryParameters[key] = value
                }
            }
        }

        return Pair(baseUrl, queryParameters)
    }

    /**
     * Rows are keyed by description, so rows sharing a description collapse to the last one
     * listed. With exactly one key, that row is returned. With none or several, the row named by
     * the saved "pk_login_organisation" preference is returned, or null if none matches.
     */
    override suspend fun queryOrganisation(): tables.Organisation? = withContext(Dispatchers.Default) {
        val associateBy: Map<String?, tables.Organisation> =
            globalDatabase.organisationQueries.selectAll().executeAsList().associateBy {
                it.description
            }
        return@withContext if (associateBy.size == 1) {
            associateBy.values.firstOrNull()
        } else {
            associateBy[GlobalPrefUtils.findByKey("pk_login_organisation")]
        }
    }


    /**
     * Every SSO row whose org_desc equals orgName, in query order. Empty when none match.
     */
    override suspend fun queryOrganisationSSOConfigs(orgName: String): List<Organisation_SSOConfig> =
        withContext(Dispatchers.Default) {
            globalDatabase.organisation_SSOConfigQueries.selectByOrgDesc(orgName).executeAsList()
        }

    /**
     * Looks up by organisation description and idp id. The result is null when nothing matches.
     */
    override suspend fun queryOrganisationSSOConfig(
        orgName: String,
        idpId: Long
    ): Organisation_SSOConfig? =
        withContext(Dispatchers.Default) {
            globalDatabase.organisation_SSOConfigQueries.selectByOrgDescAndIdpId(orgName, idpId).safeExecuteAsOneOrNull()
        }

    /**
     * Makes sure the config database has a PELNETIX_API_URL parameter. The value comes from the
     * process-wide Pelnetix base URL or the stored organisation.
     */
    override suspend fun insertPelnetixApiUrlGlobalParameter() {
        val globalParameter =
            configDatabase.globalParameterQueries.findById("PELNETIX_API_URL")
                .safeExecuteAsOneOrNull()

        // A missing parameter is inserted with id "-1" and the current Pelnetix base URL, which
        // may not be set yet if no login-links fetch has run.
        if (globalParameter == null) {
            /*
             * Add the global parameter row if it is not set.
             */
            configDatabase.globalParameterQueries.insertInto(
                GlobalParameter(
                id = "-1",
                paramInputType = null,
                paramPrompt = "The URL of the integrated Pelnetix instance. This URL needs to be cloud accessible.",
                paramKey = "PELNETIX_API_URL",
                paramValueType = null,
                paramValue = UnityApiConfiguration.pelnetixBaseURL,
                version = null

            ))
        } else {
            // Only in automation mode is an existing PELNETIX_API_URL row written again. It takes
            // the stored Pelnetix organisation's URL when that differs from the current base URL.
            if (GlobalState.AUTOMATION_MAINTAIN_URL_RESET) {
                // queryOrganisation switches to Dispatchers.Default. This may return null, and
                // then nothing is written.
                val org: tables.Organisation? = queryOrganisation()
                if (org != null && isPelnetixBackend(org)) {
                    val differentBackend = org.url != UnityApiConfiguration.pelnetixBaseURL
                    if (differentBackend) {


                        configDatabase.globalParameterQueries.insertInto(
                            GlobalParameter(
                                id = "-1",
                                paramInputType = null,
                                paramPrompt = "The URL of the integrated Pelnetix instance. This URL needs to be cloud accessible.",
                                paramKey = "PELNETIX_API_URL",
                                paramValueType = null,
                                paramValue = org.url,
                                version = null
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Inserts the user with id 0 and then marks them as the last logged-in user. A newly added
     * user therefore always becomes the current one.
     */
    override suspend fun addDeviceUser(orgName: String, userName: String, ssoProviderName: String?) {
        globalDatabase.device_UsersQueries.insertDeviceUser(
            Device_Users(
                id = 0,
                organisationName = orgName,
                ssoUserProfileId = null,
                userName = userName
            )
        )
        updateLastLoggedIn(orgName = orgName, userName = userName, ssoProviderName = ssoProviderName)
    }

    /**
     * The clear must come first. Without it, an earlier user would keep the marker, and more than
     * one row could count as last logged in.
     */
    override suspend fun updateLastLoggedIn(orgName: String, userName: String, ssoProviderName: String?) {
        globalDatabase.device_UsersQueries.clearLastLoggedInUser()

        globalDatabase.device_UsersQueries.updateLastLoggedInUser(
            ssoProviderName,
            orgName,
            userName
        )
    }

    /**
     * Null when no user carries the last-logged-in marker.
     */
    override suspend fun queryLastLoggedInUser(): Device_Users? {
        return globalDatabase.device_UsersQueries.findLastLoggedInUser().safeExecuteAsOneOrNull()
    }

    override suspend fun queryDeviceUsers(): List<Device_Users> {
        return globalDatabase.device_UsersQueries.selectAll().executeAsList()
    }

    override suspend fun removeDeviceUser(
        orgName: String,
        username: String
    ) {
        // Deletes rows matching both the organisation description and the user name.
        globalDatabase.device_UsersQueries.removeDeviceUser(orgDesc = orgName, username = username)
    }

    /**
     * Each removeAll call below runs on its own, with no shared transaction. A caller that wipes
     * several tables must order and guard the calls itself.
     */
    override suspend fun removeAllOrganisations() {
        globalDatabase.organisationQueries.removeAll()
    }

    override suspend fun removeAllOrganisationSSOConfigs() {
        globalDatabase.organisation_SSOConfigQueries.removeAll()
    }

    override suspend fun removeAllTasks() {
        globalDatabase.tasksQueries.removeAll()
    }

    /**
     * User accounts go to the config database, unlike the device users, which go to the global
     * one.
     */
    override suspend fun insertUserAccount(userAccount: UserAccount) {
        configDatabase.userAccountQueries.insertInto(userAccount)
    }

    /**
     * The Pelnetix check runs first. The result is null when no single organisation resolves or
     * the backend is neither kind.
     */
    override suspend fun getBackendType(): BackendType? {
        val organisation = queryOrganisation()
        // When both predicates match, the Pelnetix check wins and the result is UNITY_MAINTAIN.
        return if (organisation != null && isPelnetixBackend(organisation)) {
            BackendType.UNITY_MAINTAIN
        } else if (organisation != null && isEbuilderBackend(organisation)) {
            BackendType.UNITY_CONSTRUCT
        } else {
            null
        }
    }

    /**
     * Always returns four keys: DirectoryURL, gainsight, PlatformVersion and AppVersion. The
     * gainsight value depends on whether getDirectoryUrlInfo reports a QA setup.
     */
    override suspend fun getAnalyticConfig(): Map<String, String> {
        val builder = mutableMapOf<String, String>()
        val content = getDirectoryUrlInfo()

        builder["DirectoryURL"] = content.directoryUrl

        if (content.isQA) {
            builder["gainsight"] = "YOUR_GAINSIGHT_QA_KEY" // QA Gainsight environment
        } else {
            builder["gainsight"] = "YOUR_GAINSIGHT_PROD_KEY" // Production Gainsight environment
        }

        builder["PlatformVersion"] = platform.name

        builder["AppVersion"] = SharedRes.strings.user_version.text()

        return builder
    }

    /**
     * directoryUrl is "" for organisations flagged as test by their name. isQA picks the analytics
     * key.
     */
    data class DirectoryUrlInfo(val directoryUrl: String, val isQA: Boolean)

    private suspend fun getDirectoryUrlInfo(): DirectoryUrlInfo {
        val org: tables.Organisation? = queryOrganisation()

        /**
         * Lowercased so the prefixes match in any case. Example: "QA_Site" becomes "qa_site" and
         * returns isQA true with an empty URL. A missing organisation gives "" and falls through
         * to the URL check.
         */
        val ldesc = (org?.description ?: "").lowercase()
        if (ldesc.startsWith("qa_") || ldesc.startsWith("dev_") || ldesc.startsWith("test_") || ldesc == "eamsalescurrent") {
            return DirectoryUrlInfo(directoryUrl = "", isQA = true)
        }

        val directoryServerUrl = settingsManagerInterface.getDirectoryServerUrl()
        /**
         * Unlike fetchAndStoreOrganisation, there is no built-in default here. An unset URL yields
         * "" and isQA false.
         */
        val content = directoryServerUrl.firstOrNull() ?: ""

        return if (content.contains(".dev.")) {
            //We are pointing to Dev
            DirectoryUrlInfo(directoryUrl = content, isQA = true)
        } else {
            //We are not pointing to Dev
            DirectoryUrlInfo(directoryUrl = content, isQA = false)
        }
    }
}
