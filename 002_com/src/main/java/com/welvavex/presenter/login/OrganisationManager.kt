/*
 * Looks up, caches and lists organisations for login, using a Koin-injected global data repository
 * and global database. retrieveOrganisation asks the repository to fetch and store an organisation
 * by name. On success it saves that name in the "pk_login_organisation" preference, and it turns
 * every exception into a result pair instead of throwing. The other methods read stored
 * organisation, last-user and SSO configuration data, write the organisation and tenant
 * preferences, cancel a running organisation sync, or read and edit the locally stored
 * organisation history.
 */
package com.welvavex.presenter.login

import com.welvavex.data.DatabaseUtil.safeExecuteAsOneOrNull
import com.welvavex.data.GlobalPrefUtils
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
import tables.Device_Users
import tables.Organisation_SSOConfig

class OrganisationManager :KoinComponent{

    /**
     * Koin resolves these lazily on first access, so a missing definition fails at first use, not
     * at construction.
     */
    private val globalDataRepository: GlobalDataRepositoryInterface by inject()
    private val globalDatabase: GlobalDatabase by inject()

    /**
     * Retrieve the organisation information from the Unity API.
     *
     * @return a pair of the organisation and the sync result.
     */
    suspend fun retrieveOrganisation(orgName: String) : Pair<Organisation?, SimpleTaskResult> {
        // The first matching catch wins, so the general Exception clause must stay last or it
        // would swallow the specific cases above it.
        return try {
            // A null return is the non-exceptional failure path, handled by the else branch.
            val unityOrganisation = globalDataRepository.fetchAndStoreOrganisation(orgName)
            if (unityOrganisation != null) {
                // Only a successful fetch overwrites the stored login organisation name; every
                // failure path leaves the previous value in place.
                GlobalPrefUtils.setPref("pk_login_organisation", orgName)
                return Pair(unityOrganisation, SimpleTaskResult.SUCCESS)
            } else {
                errorLog("cannot retrieve organisation -- $orgName")
                Pair(null , SimpleTaskResult.FAILURE)
            }
        } catch (serverResponseException: ServerResponseException) {
            errorLog("exception retrieving organisation -- ${serverResponseException.message}")
            // Server errors carry a user-facing message built from shared string resources with
            // the base URL filled in.
            Pair(null , SimpleTaskResult.FAILURE.copy(text = text(SharedRes.strings.site_unavailable_error_msg, UnityApiConfiguration.pelnetixBaseURL)))

        } catch (notFoundException: NotFoundException) {
            errorLog("exception retrieving organisation -- ${notFoundException.message}")
            // A not-found response is reported with the same site-unavailable message as a server
            // error.
            Pair(null , SimpleTaskResult.FAILURE.copy(text = text(SharedRes.strings.site_unavailable_error_msg, UnityApiConfiguration.pelnetixBaseURL)))
        }catch (webServiceException: WebServiceException){
            // A cancelled web-service call yields CANCELLED rather than FAILURE, so callers can
            // tell the two apart.
            if(webServiceException.errorStatus == WebServiceException.ErrorStatus.CANCELLED){
                errorLog("User cancelled the Org Sync - "+ webServiceException.message)
                Pair(null , SimpleTaskResult.CANCELLED)
            }else{
                errorLog("exception retrieving organisation -- ${webServiceException.message}")
                // Other web-service errors return FAILURE with its text cleared to null.
                Pair(null , SimpleTaskResult.FAILURE.copy(text = null))
            }
        }catch (exception: Exception){
            errorLog("exception retrieving organisation -- ${exception.message}")
            Pair(null , SimpleTaskResult.FAILURE.copy(text = null))
        }
    }

    fun updateOrgPreference(orgName: String){
        // Finds the organisation by its description; if the lookup yields null, neither preference
        // is written.
        val selectedOrganisation = globalDatabase.organisationQueries.findByOrgDescription(orgName).safeExecuteAsOneOrNull()
        selectedOrganisation?.let {
            GlobalPrefUtils.setPref("pk_login_organisation", it.description)
            // A null tenant is stored as an empty string, replacing any earlier tenant value.
            GlobalPrefUtils.setPref("pk_login_tenant", it.tenant.orEmpty())
        }
    }

    suspend fun getOrganization(): tables.Organisation? {
        return globalDataRepository.queryOrganisation()
    }

    suspend fun getLastLoggedInUser(): Device_Users? {
        return globalDataRepository.queryLastLoggedInUser()
    }

    suspend fun getSsoConfigs(orgName: String): List<Organisation_SSOConfig>? {
        // Passes the repository's result through unchanged, including null.
        return globalDataRepository.queryOrganisationSSOConfigs(orgName)
    }

    fun cancelOrganisationSync(){
        // Cancellation is delegated to the repository. retrieveOrganisation reports CANCELLED only
        // when this surfaces as a WebServiceException with CANCELLED status.
        globalDataRepository.cancelOrganisationSync()
    }

    fun getOrganizationsHistory(): List<String> {
        // Maps every stored organisation row to its description, in query order; the list is empty
        // when no rows exist.
        return globalDatabase.organisationQueries.selectAll().executeAsList().map { it.description }
    }

    fun removeOrganizationFromHistory(orgName: String): List<String> {
        // The delete and the re-read run in one transaction, so the returned list already reflects
        // the removal.
        return globalDatabase.transactionWithResult {
            globalDatabase.organisationQueries.removeOrganisation(orgName)
            globalDatabase.organisationQueries.selectAll().executeAsList().map { it.description }
        }
    }
}
