/*
 * Manages the organisation chosen at login. retrieveOrganisation fetches and stores an
 * organisation through the global data repository, saves its name in global preferences and turns
 * every failure into a SimpleTaskResult instead of throwing. The lookup methods pass straight
 * through to the repository, while the history methods read and prune organisation descriptions
 * directly in the global database. retrieveOrganisation and updateOrgPreference both write the
 * "pk_login_organisation" preference, so whichever runs last decides the saved organisation.
 */
package com.welvavex.presenter.login

import com.welvavex.data.DatabaseUtil
import com.welvavex.data.PrefUtilsInterface
import com.welvavex.data.PreferenceType
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.sync.common.SimpleTaskResult
import com.welvavex.data.sync.common.WebServiceException
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.global.GlobalDatabase
import com.welvavex.kmp.util.errorLog
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import com.welvavex.unity.api.model.Organisation
import com.welvavex.unity.api.util.NotFoundException
import com.welvavex.unity.api.util.ServerResponseException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import tables.Device_Users
import tables.Organisation_SSOConfig

class OrganisationManager: KoinComponent {

    private val globalDataRepository: GlobalDataRepositoryInterface by inject()
    private val globalDatabase: GlobalDatabase by inject()
    private val globalPreferences: PrefUtilsInterface by inject(named(PreferenceType.GLOBAL))

    /**
     * Every caught path returns a pair, and the organisation is non-null only alongside SUCCESS,
     * so callers can branch on the result alone.
     */
    suspend fun retrieveOrganisation(orgName: String): Pair<Organisation?, SimpleTaskResult> {

        try {
            val org = globalDataRepository.fetchAndStoreOrganisation(orgName)
            if (org != null) {
                // The name is saved exactly as passed in, and only after the repository returned
                // an organisation.
                globalPreferences.setPref("pk_login_organisation", orgName)
                return Pair(org, SimpleTaskResult.SUCCESS)
            } else {
                errorLog("cannot retrieve organisation -- $orgName")
                return Pair(null, SimpleTaskResult.FAILURE)
            }
        } catch (responseException: ServerResponseException) {
            // Server-response and not-found errors both give FAILURE carrying the site-unavailable
            // text, which is built with the configured API base URL.
            errorLog("exception retrieving organisation -- ${responseException.message}")
            return Pair(null, SimpleTaskResult.FAILURE.copy(message = text(SharedRes.strings.site_unavailable_error_msg, UnityApiConfiguration.pelnetixBaseURL)))
        } catch (notFoundException: NotFoundException) {
            errorLog("exception retrieving organisation -- ${notFoundException.message}")
            return Pair(null, SimpleTaskResult.FAILURE.copy(message = text(SharedRes.strings.site_unavailable_error_msg, UnityApiConfiguration.pelnetixBaseURL)))
        } catch (exception: WebServiceException) {
            // A cancelled sync gives CANCELLED rather than FAILURE, so the caller can tell a user
            // abort apart from an error.
            if (exception.errorStatus == WebServiceException.ErrorStatus.CANCELLED ) {
                errorLog("User cancelled the Org Sync - ${exception.message}")
                return Pair(null, SimpleTaskResult.CANCELLED)
            }
            else {
                errorLog("exception retrieving organisation -- ${exception.message}")
                // The message is cleared here, so other web-service errors reach the caller as
                // FAILURE with no text.
                return Pair(null, SimpleTaskResult.FAILURE.copy(message = null))
            }
        }
        catch (exception: Exception) {
            errorLog("exception retrieving organisation -- ${exception.message}")
            return Pair(null, SimpleTaskResult.FAILURE.copy(message = null))
        }
    }

    fun updateOrgPreference(orgName: String) {
        // Matches on the description, and does nothing when no row matches. It saves the stored
        // description rather than the argument, and it saves an empty tenant when the row has
        // none.
        val org = DatabaseUtil.safeExecuteAsOneOrNull(globalDatabase.organisationQueries.findByOrgDescription(orgName))
        org?.let {
            globalPreferences.setPref("pk_login_organisation", it.description)
            globalPreferences.setPref("pk_login_tenant", it.tenant ?: "")
        }
    }

    suspend fun getOrganization(): tables.Organisation? {
        return globalDataRepository.queryOrganisation()
    }

    suspend fun getLastLoggedInUser(): Device_Users? {
        return globalDataRepository.queryLastLoggedInUser()
    }

    suspend fun getSsoConfigs(orgName: String): List<Organisation_SSOConfig>? {
        return globalDataRepository.queryOrganisationSSOConfigs(orgName)
    }

    fun cancelOrganisationSync() {
        globalDataRepository.cancelOrganisationSync()
    }

    fun getOrganizationsHistory(): List<String> {
        // The history is the description of every stored organisation row, in the order the query
        // returns them.
        return globalDatabase.organisationQueries.selectAll().executeAsList().map { it.description }
    }

    fun removeOrganizationFromHistory(orgName: String): List<String> {
        // The delete and the re-read run in one transaction, so the returned list reflects the
        // state just after the removal.
        return globalDatabase.transactionWithResult {
            globalDatabase.organisationQueries.removeOrganisation(orgName)
            globalDatabase.organisationQueries.selectAll().executeAsList().map { it.description }
        }
    }
}
