/*
 * Looks up organisations for login and keeps the login preferences and the stored organisation
 * history in step. The remote lookup goes through the injected repository, which fetches and
 * stores the organisation. Every outcome, including any Exception, is folded into a pair of the
 * organisation or null plus a task result instead of being thrown. The other methods read either
 * the repository or the injected global database directly. No state is held beyond those two
 * lazily injected dependencies.
 */
package com.welvavex.presenter.login

import com.welvavex.data.DatabaseUtil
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

/**
 * Class that works with Organisation table.
 */
class OrganisationManager : KoinComponent {

    // Properties
    private val globalDataRepository: GlobalDataRepositoryInterface by inject()
    private val globalDatabase: GlobalDatabase by inject()

    /**
     * Function is used to retrieve Organisation by name and returns simple flag
     */
    suspend fun retrieveOrganisation(orgName: String): Pair<Organisation?, SimpleTaskResult> {
        // Only a non-null organisation counts as success, and only then is the name, exactly as
        // entered, saved as the login organisation preference.
        return try {
            val org = globalDataRepository.fetchAndStoreOrganisation(orgName)
            if (org != null) {
                GlobalPrefUtils.setPref("pk_login_organisation", orgName)
                Pair(org, SimpleTaskResult.SUCCESS)
            } else {
                errorLog("cannot retrieve organisation -- $orgName")
                Pair(null, SimpleTaskResult.FAILURE)
            }
        } catch (e: ServerResponseException) {
            errorLog("exception retrieving organisation -- ${e.message}")
            Pair(
                null,
                SimpleTaskResult.FAILURE.apply {
                    message = SharedRes.strings.site_unavailable_error_msg.text(
                        UnityApiConfiguration.pelnetixBaseURL
                    )
                }
            )
        } catch (e: NotFoundException) {
            errorLog("exception retrieving organisation -- ${e.message}")
            Pair(
                null,
                SimpleTaskResult.FAILURE.apply {
                    message = SharedRes.strings.site_unavailable_error_msg.text(
                        UnityApiConfiguration.pelnetixBaseURL
                    )
                }
            )
        } catch (e: WebServiceException) {
            // A cancelled sync maps to CANCELLED so callers can tell it apart from a failure;
            // every other web-service error falls back to FAILURE with no message.
            if (e.errorStatus == WebServiceException.ErrorStatus.CANCELLED) {
                errorLog("User cancelled the Org Sync - ${e.message}")
                Pair(null, SimpleTaskResult.CANCELLED)
            } else {
                errorLog("exception retrieving organisation -- ${e.message}")
                Pair(null, SimpleTaskResult.FAILURE.apply { message = null })
            }
        } catch (e: Exception) {
            errorLog("exception retrieving organisation -- ${e.message}")
            Pair(null, SimpleTaskResult.FAILURE.apply { message = null })
        }
    }

    fun updateOrgPreference(orgName: String) {
        // Finds the organisation by its description in the local table. When nothing matches, both
        // preferences stay unchanged, and a missing tenant is stored as an empty string.
        val org = with(DatabaseUtil) {
            globalDatabase.organisationQueries.findByOrgDescription(orgName)
                .safeExecuteAsOneOrNull()
        }
        if (org != null) {
            GlobalPrefUtils.setPref("pk_login_organisation", org.description)
            GlobalPrefUtils.setPref("pk_login_tenant", org.tenant ?: "")
        }
    }

    suspend fun getOrganization(): tables.Organisation? {
        return globalDataRepository.queryOrganisation()
    }

    suspend fun getLastLoggedInUser(): Device_Users? {
        return globalDataRepository.queryLastLoggedInUser()
    }

    /**
     *  Returns the list of SSO configs for the org
     */
    suspend fun getSsoConfigs(orgName: String): List<Organisation_SSOConfig>? {
        return globalDataRepository.queryOrganisationSSOConfigs(orgName)
    }

    fun cancelOrganisationSync() {
        globalDataRepository.cancelOrganisationSync()
    }

    /**
     * Gives the description of every stored organisation, or an empty list when the table is
     * empty.
     */
    fun getOrganizationsHistory(): List<String> {
        return globalDatabase.organisationQueries.selectAll()
            .executeAsList()
            .map { it.description }
    }

    fun removeOrganizationFromHistory(orgName: String): List<String> {
        // The delete and the re-read run in one transaction, so the returned list already reflects
        // the removal; passing false lets this join an enclosing transaction.
        return globalDatabase.transactionWithResult(false) {
            globalDatabase.organisationQueries.removeOrganisation(orgName)
            globalDatabase.organisationQueries.selectAll()
                .executeAsList()
                .map { it.description }
        }
    }
}
