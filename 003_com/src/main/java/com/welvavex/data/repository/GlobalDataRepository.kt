/*
 * Keeps the device-wide global database (organisations, their SSO configs, device users, tasks)
 * and the config database in step with the directory service and the Pelnetix login-links API.
 * fetchAndStoreOrganisation looks an organisation up on the directory server, may fetch its login
 * links, and writes organisation and SSO config rows. Later reads such as queryOrganisation,
 * getBackendType, getAnalyticConfig and getDirectoryUrlInfo depend on those stored rows.
 * Cancelling is done through a shared flag that cancelOrganisationSync sets and that the fetch
 * checks, clears and throws on at two checkpoints. Directory URL info comes from sending the
 * settings flow through DirectoryUrlInfoCollector, which calls back into queryOrganisation for
 * each URL.
 */
package com.welvavex.data.repository

import app.cash.sqldelight.coroutines.asFlow
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.BackendType
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.GlobalState
import com.welvavex.data.PrefUtilsInterface
import com.welvavex.data.PreferenceType
import com.welvavex.data.repository.util.toLong
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.common.WebServiceException
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.global.GlobalDatabase
import com.welvavex.kmp.pelnetix.api.models.ClientConfiguration
import com.welvavex.kmp.util.errorLog
import com.welvavex.presenter.login.isPelnetixBackend
import com.welvavex.presenter.login.isEbuilderBackend
import com.welvavex.presenter.settings.SettingsManagerInterface
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.platform
import com.welvavex.shared.resources.text
import com.welvavex.unity.api.model.Organisation
import com.welvavex.unity.api.model.OrganisationSsoConfig
import com.welvavex.unity.api.util.DirectoryService
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import org.koin.mp.KoinPlatformTools
import tables.Device_Users
import tables.Organisation_SSOConfig
import tables.bootstrap.GlobalParameter
import tables.user.UserAccount

class GlobalDataRepository(
    private val settingsManagerInterface: SettingsManagerInterface,
    private val pelnetixService: PelnetixServiceInterface
) : GlobalDataRepositoryInterface, DbClient {

    /**
     * Pairs the directory URL with whether it counts as a QA environment.
     * DirectoryUrlInfoCollector builds it, and getAnalyticConfig reads isQA to pick the analytics
     * key.
     */
    data class DirectoryUrlInfo(
        val directoryUrl: String,
        val isQA: Boolean
    )

    private val configDatabase: ConfigDatabase by injectDB()
    private val globalDatabase: GlobalDatabase by inject()
    /**
     * Resolved lazily through GlobalPreferencesProvider with the GLOBAL qualifier, so the lookup
     * happens only on first use, which is when queryOrganisation finds more than one organisation.
     */
    private val globalPreferences: PrefUtilsInterface by lazy(
        KoinPlatformTools.defaultLazyMode(),
        GlobalPreferencesProvider(this, named(PreferenceType.GLOBAL), null)
    )
    private val directoryService: DirectoryService = DirectoryService()

    /**
     * Set by cancelOrganisationSync and read and cleared only inside fetchAndStoreOrganisation. A
     * cancel therefore takes effect only at those checkpoints and is used up by one fetch. If no
     * fetch is running, the flag stays set, and the next fetch throws CANCELLED once its directory
     * call returns.
     */
    private var syncCancelled: Boolean = false

    /**
     * Attempts to find a user by organization and username.
     *
     * @param orgName The organization name.
     * @param userName The username.
     * @return True if the user exists, false otherwise.
     */
    override fun findUserExists(orgName: String, userName: String): Boolean {
        // A null result from the lookup is treated as no matching device user.
        val deviceUser = DatabaseUtil.safeExecuteAsOneOrNull(
            globalDatabase.device_UsersQueries.findByOrgAndUserName(orgName, userName)
        )
        return deviceUser != null
    }

    /**
     * Attempts to fetch an organisation and store it in the database.
     *
     * @param orgName The name of the organisation to fetch.
     * @throws WebServiceException if the Organisation or its login links cannot be found, or the request was cancelled.
     */
    override suspend fun fetchAndStoreOrganisation(orgName: String): Organisation? {
        // Falls back to the default directory URL when the settings flow completes without
        // emitting or emits null. An emitted empty string is passed on unchanged.
        val directoryServerUrl = settingsManagerInterface.getDirectoryServerUrl().firstOrNull()
            ?: "https://directory.service.example/v1/"
        // The cancel check below runs only after this network call returns, so a cancel does not
        // interrupt the request. It only discards the result.
        val sqlOrg = directoryService.getOrganisation(directoryServerUrl, orgName)

        if (syncCancelled) {
            syncCancelled = false
            throw WebServiceException(
                WebServiceException.ErrorStatus.CANCELLED,
                "User Cancelled the Org Request"
            )
        }

        if (sqlOrg == null) {
            throw WebServiceException(WebServiceException.ErrorStatus.FAILURE, "Organisation not found")
        }

        val id: String? = sqlOrg.organizationId
        // An empty or missing organizationId means the login links are fetched from the Pelnetix
        // API at the org URL instead of coming from the directory record.
        val shouldCallPelnetixService: Boolean = id.isNullOrEmpty()
        val orgURL: String? = sqlOrg.url
        val orgDescription: String = sqlOrg.name ?: orgName
        val orgBackend: String? = sqlOrg.backend
        // Exact, case-sensitive match on the backend string.
        val isEbuilderBackend: Boolean = orgBackend == "e-Builder"
        // True only for e-Builder orgs whose directory record carries an SSO authorization URL. In
        // that case a Construct SSO row is stored and the method returns early.
        val shouldUseExistingSsoConfig: Boolean = isEbuilderBackend && !sqlOrg.ssoAuthorizationUrl.isNullOrEmpty()
        var clientConfigurations = listOf<ClientConfiguration>()
        // Retrieve the login links of this org from the Pelnetix API
        if (shouldCallPelnetixService) {
            orgURL?.let {
                // The shared Pelnetix base URL must be set before getLoginLinks, which uses it.
                // If orgURL is null, the Pelnetix call is skipped and clientConfigurations stays
                // empty.
                UnityApiConfiguration.pelnetixBaseURL = it
                val loginLinksResponse = pelnetixService.getLoginLinks()
                // A null response and an empty list of links both fail the fetch.
                if (loginLinksResponse?.value.isNullOrEmpty()){
                    throw WebServiceException(
                        WebServiceException.ErrorStatus.FAILURE,
                        "Login Links not found"
                    )
                }
                clientConfigurations = loginLinksResponse?.value!!
                if (syncCancelled) {
                    syncCancelled = false
                    throw WebServiceException(WebServiceException.ErrorStatus.CANCELLED, "User Cancelled the Org Request")
                }
            }
        }

        // The full directory record is stored only when the org has an organizationId and is not
        // e-Builder. Otherwise a minimal row is written through insertOrganisation. Example:
        // organizationId "" with backend "e-Builder" takes the else branch, and if
        // ssoAuthorizationUrl is also set it stores the Construct SSO row as well.
        if (!shouldCallPelnetixService && !isEbuilderBackend) {
            globalDatabase.organisationQueries.insertInto(
                tables.Organisation(
                _id = sqlOrg.id,
                authority_url = sqlOrg.authorityUrl,
                client_id = sqlOrg.clientId,
                description = sqlOrg.description ?: "",
                last_refresh = Clock.System.now().epochSeconds,
                sso = sqlOrg.sso.toLong(),
                sso_resource = sqlOrg.ssoResource,
                sso_token_exchange_url = sqlOrg.ssoTokenExchangeUrl,
                tenant = sqlOrg.tenant,
                url = sqlOrg.url ?: "",
                backend = sqlOrg.backend,
                organisationId = sqlOrg.organisationId,
                gisUrl = "",
                useAnalytics = 1L
            ));

            // One SSO config row per directory entry. Here organisation_desc comes from the
            // record's description, not its name.
            sqlOrg.ssoConfig?.forEach { ssoConfig ->
                globalDatabase.organisation_SSOConfigQueries.insertInto(Organisation_SSOConfig(
                    active = ssoConfig.active?.toLong(),
                    base_url = ssoConfig.baseUrl,
                    client_id = ssoConfig.clientId,
                    idp_id = ssoConfig.idpId,
                    oauth2AuthorizeUrl = ssoConfig.oauth2AuthorizeUrl,
                    oauth2TokenUrl = ssoConfig.oauth2TokenUrl,
                    organisation_desc = sqlOrg.description ?: "",
                    provider_name = ssoConfig.providerName,
                    provider_type = ssoConfig.providerType,
                    scope = null,
                    integrationBaseUrl = null
                ))
            }
        } else {
            // orgDescription is the record's name, or the requested orgName when the name is null.
            // Login-link rows later use the same key.
            insertOrganisation(orgDescription, orgURL, orgBackend, id, shouldUseExistingSsoConfig)
            if (shouldUseExistingSsoConfig) {
                // Stores a single Construct provider row under the fixed TUF_CONSTRUCT_IDP_ID,
                // with the authorize and token URLs taken from the directory record.
                globalDatabase.organisation_SSOConfigQueries.insertInto(Organisation_SSOConfig(
                    active = true.toLong(),
                    base_url = sqlOrg?.url,
                    client_id = "CLIENT_ID_PLACEHOLDER",
                    idp_id = TUF_CONSTRUCT_IDP_ID,
                    oauth2AuthorizeUrl = sqlOrg?.ssoAuthorizationUrl,
                    oauth2TokenUrl = sqlOrg?.ssoAccessTokenUrl,
                    organisation_desc = sqlOrg?.name ?: "",
                    provider_name = "Construct",
                    provider_type = "CONSTRUCT",
                    scope = null,
                    integrationBaseUrl = null
                    )

                )

                // Returns a copy whose ssoConfig is replaced by the same Construct entry that was
                // just stored, so callers see what was persisted. This return skips the login-link
                // insertion below, so any links fetched above are not stored on this path.
                return sqlOrg.copy(
                    ssoConfig = listOf(
                        OrganisationSsoConfig(
                            organisationDesc = sqlOrg.name ?: "",
                            clientId = "CLIENT_ID_PLACEHOLDER",
                            providerName = "Construct",
                            providerType = "CONSTRUCT",
                            baseUrl = null,
                            oauth2AuthorizeUrl = sqlOrg.ssoAuthorizationUrl,
                            oauth2TokenUrl = sqlOrg.ssoAccessTokenUrl,
                            active = true,
                            idpId = TUF_CONSTRUCT_IDP_ID
                        )
                    )
                )
            }
        }

        if (clientConfigurations.isNotEmpty()) {
            // All login-link rows go in one transaction on the IO dispatcher. ensureActive throws
            // CancellationException if the coroutine was cancelled, which aborts the transaction
            // so that none of the partial inserts are kept.
            withContext(Dispatchers.IO) {
                globalDatabase.transaction {
                    clientConfigurations.forEach {
                        insertOrganisationSSOConfig(clientConfiguration = it, orgDescription = orgDescription)
                        ensureActive() // Check for cancellation after each insert
                    }
                }
            }
        }

        // Returns the directory record as fetched, not the rows that were written.
        return sqlOrg
    }

    /**
     * Flow of the use metric units setting
     */
    override suspend fun getUseMetricUnits() = settingsManagerInterface.getUseMetricUnits()

    /**
     * Only raises the flag. fetchAndStoreOrganisation acts on it at its next checkpoint.
     */
    override fun cancelOrganisationSync() {
        syncCancelled = true
    }

    override suspend fun updateAnalytics(organisationId: String?, enableAnalytics: Boolean) {
        // Failures are logged and swallowed, so the caller cannot tell whether the flag was
        // changed.
        try {
            globalDatabase.transaction {
                globalDatabase.organisationQueries.updateAnalytics(
                    enableAnalytics.toLong(),
                    organisationId
                )
            }
        } catch (e: Exception) {
            errorLog("Couldn't update Organisation.useAnalytics.", e)
        }
    }

    private fun insertOrganisationSSOConfig(clientConfiguration: ClientConfiguration, orgDescription: String?) {
        val (oauth2AuthorizeUrl, oauth2AuthorizeQueryMap) = extractBaseUrlAndQueryParameters(clientConfiguration.loginUri)
        // Null when the login URI has no client_id parameter.
        val clientId = oauth2AuthorizeQueryMap["client_id"]
        val scope = clientConfiguration.scope

        // For login-link rows, base_url holds the trimmed authorize prefix and both OAuth2 URLs
        // stay null. The provider name falls back to siteName when displayName is null.
        globalDatabase.organisation_SSOConfigQueries.insertInto(
            Organisation_SSOConfig(
                active = 1,
                base_url = oauth2AuthorizeUrl,
                client_id = clientId,
                idp_id = clientConfiguration.clientConfigurationId.toLong(),
                oauth2AuthorizeUrl = null,
                oauth2TokenUrl = null,
                organisation_desc = orgDescription ?: "",
                provider_name = clientConfiguration.displayName ?: clientConfiguration.siteName,
                provider_type = clientConfiguration.clientType.toString(),
                scope = scope,
                integrationBaseUrl = null
                )

            )
    }

    private fun insertOrganisation(
        orgDescription: String?,
        orgURL: String?,
        orgBackend: String?,
        id: String?,
        shouldUseExistingSsoConfig: Boolean
    ) {
        // Every minimal row uses _id 0, has no authority or tenant data, and has analytics
        // enabled. The sso flag is 1 only for the e-Builder Construct case.
        globalDatabase.organisationQueries.insertInto(
            tables.Organisation(
                _id = 0L,
                authority_url = null,
                client_id = null,
                description = orgDescription ?: "",
                last_refresh = Clock.System.now().epochSeconds,
                sso = shouldUseExistingSsoConfig.toLong(),
                sso_resource = null,
                sso_token_exchange_url = null,
                tenant = null,
                url = orgURL ?: "",
                backend = orgBackend,
                organisationId = id,
                gisUrl = null,
                useAnalytics = 1L
            )
        )
    }

    private fun extractBaseUrlAndQueryParameters(url: String): Pair<String, Map<String, String>> {
        val queryParams = mutableMapOf<String, String>()
        val queryIndex = url.indexOf('?')
        // "/oauth/authorize" is checked first. A URL with "/oauth2/authorize" does not match it,
        // so it falls through to the ArcGIS-style "/sharing/rest/oauth2/authorize" path.
        val baseUrlEndIndex = if (url.contains("/oauth/authorize")) {
            url.indexOf("/oauth/authorize")
        } else {
            url.indexOf("/sharing/rest/oauth2/authorize")
        }

        val baseUrl = if (baseUrlEndIndex != -1) {
            url.substring(0, baseUrlEndIndex)
        } else {
            // If neither path is found, the whole URL, including any query string, is returned as
            // the base.
            url
        }

        if (queryIndex != -1) {
            val queryString = url.substring(queryIndex + 1)
            // Values are not URL-decoded. A later duplicate key overwrites an earlier one, and a
            // parameter without "=" is dropped.
            queryString.split("&").forEach { param ->
                val equalsIndex = param.indexOf("=")
                if (equalsIndex != -1) {
                    val key = param.substring(0, equalsIndex)
                    val value = param.substring(equalsIndex + 1)
                    queryParams[key] = value
                }
            }
        }

        return Pair(baseUrl, queryParams)
    }

    /**
     * Rows are keyed by description, so rows sharing a description collapse into the last one.
     * With exactly one key, that org is returned whatever the preference says. With none, or with
     * several, the login-organisation preference selects the org, giving null when it is absent or
     * matches nothing. Example: orgs "a" and "b" with a preference of "b" return org "b".
     */
    override suspend fun queryOrganisation() = withContext(Dispatchers.Default) {
        globalDatabase.organisationQueries.selectAll()
            .executeAsList()
            .associateBy { it.description }
            .let {
                if (it.size == 1){
                    it.values.firstOrNull()
                } else {
                    val loginOrg = globalPreferences.findByKey("pk_login_organisation")
                    it[loginOrg]
                }
            }
    }

    override suspend fun queryOrganisationSSOConfigs(orgName: String) = withContext(Dispatchers.Default) {
        globalDatabase.organisation_SSOConfigQueries.selectByOrgDesc(orgName).executeAsList()
    }

    override suspend fun queryOrganisationSSOConfig(orgName: String, idpId: Long) = withContext(Dispatchers.Default) {
        DatabaseUtil.safeExecuteAsOneOrNull(globalDatabase.organisation_SSOConfigQueries.selectByOrgDescAndIdpId(orgName, idpId))
    }

    /**
     * PELNETIX_API_URL is inserted from the current base URL only when it is missing. When it
     * exists, a new value is written only under the automation flag, only for a Pelnetix org, and
     * only when the org URL differs.
     */
    override suspend fun insertPelnetixApiUrlGlobalParameter() {
        // Retrieve the existing global parameter
        val pelnetixApiUrlGlobalParameter = DatabaseUtil.safeExecuteAsOneOrNull(
            configDatabase.globalParameterQueries.findById("PELNETIX_API_URL")
        )

        // If the global parameter does not exist, insert it
        if (pelnetixApiUrlGlobalParameter == null) {
            // Stores the current shared Pelnetix base URL, which fetchAndStoreOrganisation assigns
            // before fetching login links.
            configDatabase.globalParameterQueries.insertInto(
                GlobalParameter(
                    "-1",
                    null,
                    "The URL of the integrated Pelnetix instance. This URL needs to be cloud accessible.",
                    "PELNETIX_API_URL",
                    null,
                    UnityApiConfiguration.pelnetixBaseURL,
                    null
                )
            )
        } else if (GlobalState.AUTOMATION_MAINTAIN_URL_RESET) {
            // If the global parameter exists, retrieve the organisation and check if it is a Pelnetix backend
            val org = queryOrganisation()
            if (org?.isPelnetixBackend() == true) {
                // Check if the organisation's URL differs from the current Pelnetix URL
                if (org.url != UnityApiConfiguration.pelnetixBaseURL) {
                    // If so, insert a new global parameter with the organisation's URL
                    configDatabase.globalParameterQueries.insertInto(
                        GlobalParameter(
                            "-1",
                            null,
                            "The URL of the integrated Pelnetix instance. This URL needs to be cloud accessible.",
                            "PELNETIX_API_URL",
                            null,
                            org.url,
                            null
                        )
                    )
                }
            }
        }
    }


    override suspend fun addDeviceUser(orgName: String, userName: String, ssoProviderName: String?) {
        // The row starts with last_logged_in 0 and no SSO provider. The update that follows sets
        // both, so it must run after the insert or it would match no row.
        val deviceUsers = Device_Users(last_logged_in = 0, organisation_name = orgName, sso_provider_name = null, user_name = userName)
        globalDatabase.device_UsersQueries.insertDeviceUser(deviceUsers)
        updateLastLoggedIn(orgName = orgName, userName = userName, ssoProviderName = ssoProviderName)
    }

    override suspend fun updateLastLoggedIn(
        orgName: String,
        userName: String,
        ssoProviderName: String?
    ) {
        // Order matters: clearing after the update would wipe the mark that was just set.
        globalDatabase.device_UsersQueries.clearLastLoggedInUser()
        globalDatabase.device_UsersQueries.updateLastLoggedInUser(ssoProviderName, orgName, userName)
    }

    override suspend fun queryLastLoggedInUser(): Device_Users? {

        // Null when no user is marked as last logged in.
        return DatabaseUtil.safeExecuteAsOneOrNull(globalDatabase.device_UsersQueries.findLastLoggedInUser())
    }

    override suspend fun queryDeviceUsers(): List<Device_Users> {
        return globalDatabase.device_UsersQueries.selectAll().executeAsList()
    }

    override suspend fun queryDeviceUsersFlow(): Flow<List<Device_Users>> =
        globalDatabase.device_UsersQueries.selectAll().asFlow().map { it.executeAsList() }

    override suspend fun removeDeviceUser(orgName: String, username: String) {
        globalDatabase.device_UsersQueries.removeDeviceUser(orgName, username)
    }

    override suspend fun removeAllOrganisations() {
        globalDatabase.organisationQueries.removeAll()
    }

    override suspend fun removeAllOrganisationSSOConfigs() {
        globalDatabase.organisation_SSOConfigQueries.removeAll()
    }

    override suspend fun removeAllTasks() {
        globalDatabase.tasksQueries.removeAll()
    }

    override suspend fun insertUserAccount(userAccount: UserAccount) {
        configDatabase.userAccountQueries.insertInto(userAccount)
    }

    override suspend fun getBackendType(): BackendType? {
        val org = queryOrganisation()
        return when {
            // Pelnetix is tested first, so an org matching both backends maps to UNITY_MAINTAIN.
            // An org matching neither gives null.
            org?.isPelnetixBackend() == true -> BackendType.UNITY_MAINTAIN
            org?.isEbuilderBackend() == true -> BackendType.UNITY_CONSTRUCT
            else -> null
        }
    }

    override suspend fun getAnalyticConfig(): Map<String, String> {
        // Only the first emission is used. If the flow emits nothing, DirectoryURL is "" and the
        // non-QA key is chosen.
        val directoryUrlInfo = getDirectoryUrlInfo().firstOrNull()
        val analyticConfig = mutableMapOf("DirectoryURL" to (directoryUrlInfo?.directoryUrl ?: ""))
        // isQA comes from DirectoryUrlInfoCollector. It is true for orgs whose lowercase
        // description starts with "qa_", "dev_" or "test_", or matches one fixed name, or when the
        // URL contains ".dev.".
        if (directoryUrlInfo?.isQA == true) {
            analyticConfig["gainsight"] = "GAINSIGHT_QA_KEY_PLACEHOLDER"
        } else {
            analyticConfig["gainsight"] = "GAINSIGHT_KEY_PLACEHOLDER"
        }

        analyticConfig["PlatformVersion"] = platform.name
        analyticConfig["AppVersion"] = text(SharedRes.strings.user_version)
        return analyticConfig
    }

    /**
     * withContext covers only building the flow. The flow is cold, so each collection collects the
     * settings flow again and calls queryOrganisation once per emitted URL, all in the collector's
     * own context.
     */
    override suspend fun getDirectoryUrlInfo() =
        withContext(Dispatchers.Default) {
            val directoryServerUrl = settingsManagerInterface.getDirectoryServerUrl()
            flow<DirectoryUrlInfo> {
                // The collector reads each value as a nullable String and replaces null or empty
                // with the default directory URL before emitting.
                directoryServerUrl.collect(DirectoryUrlInfoCollector(this, this@GlobalDataRepository))
            }
        }
}

const val TUF_CLIENT_ID = "TUF"
/**
 * Used as the idp_id of the stored Construct SSO row and of the config returned for e-Builder
 * orgs.
 */
const val TUF_CONSTRUCT_IDP_ID = 101L
const val TUF_CONSTRUCT_TID_IDP_ID = 102L
