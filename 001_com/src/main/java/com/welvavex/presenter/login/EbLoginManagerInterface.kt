package com.welvavex.presenter.login

import com.welvavex.data.model.Agreement
import com.welvavex.data.sync.unitysync.PendingSyncTasks
import tables.Organisation
import tables.Organisation_SSOConfig
import tables.user.UserAccount

/**
 * Interface to use the core interface from different login presenter
 */
interface EbLoginManagerInterface {

    /**
     * Performs a login for a eb user
     * @param userName - username
     * @param password - password
     * @param organisationId - org details
     * @param orgName - org details
     *
     * @return - the Logged In User
     */
    suspend fun login(
        userName: String,
        password: String,
        organisationId: String,
        orgName: String
    ): Result<UserAccount>

    /**
     * Get the user's existing agreement list
     */
    suspend fun getLoginAgreements(): List<Agreement>

    /**
     * Submit the user acceptance of an agreement
     * @param userId - user userId
     * @param accountId - account Id of the user
     * @param agreementId - id of the agreement
     */
    suspend fun acceptAgreement(userId: String, accountId: String, agreementId: String): Boolean

    /**
     * Validates the mfa code challenge for user
     */
    suspend fun validateMFACode(mfaCode: String): Boolean

    /**
     * Returns the list of pending sync tasks
     */
    suspend fun getSyncTaskList(): PendingSyncTasks

    /**
     * Logouts the existing user
     * @param isTimeOut - whether the logout is caused by a session timeout
     */
    suspend fun logout(isTimeOut: Boolean): Boolean

    /**
     * Returns the stored TID sign-in configuration of the organisation, or null if it has none
     */
    suspend fun getTidConfigData(organisation: Organisation): Organisation_SSOConfig?
}
