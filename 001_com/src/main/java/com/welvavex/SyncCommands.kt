/*
 * Defines the commands for the organisation's server: single sign-on, the device's users, the sync
 * after login, and manual and auto sync. It also defines syncEnd, which the other command maps use
 * to wait for a sync. sso-login sets the same UnityApiConfiguration fields as the password login,
 * but it selects a sign-in provider and authenticates before the token login. syncEnd suspends on
 * the shared SyncState flow until the status is neither NOT_STARTED nor INPROGRESS, with no
 * timeout, so it returns the status that the sync ended with.
 */
package com.welvavex

import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.sync.common.SyncInterface
import com.welvavex.data.sync.common.SyncState
import com.welvavex.data.sync.common.SyncStatus
import com.welvavex.data.sync.common.SyncTaskSet
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.oauth.authorizationgrant.AuthenticationStatus
import com.welvavex.presenter.login.OneMobileLoginManager
import com.welvavex.presenter.login.OrganisationManager
import com.welvavex.presenter.login.UnityLoginManagerInterface
import com.welvavex.unity.api.util.LoginPayload
import kotlinx.coroutines.flow.first
import unnamed.OAuthFlowFactory

/** The organisation's server: single sign-on, device users, config sync, manual and auto sync (part 7): one typed command for each job. */
val syncCommands: Map<String, Command> = mapOf(
    "sso-login" to Command("ORG USER: signs in with the organisation's sign-in service and logs in with its token") { (org, user) ->
        // As the login window does: the organisation's server and its first sign-in provider are selected.
        val (organisation, found) = OrganisationManager().retrieveOrganisation(org)
        // A missing organisation ends the command with the lookup's message, or with the fallback
        // text.
        organisation ?: error(found.message ?: "organisation $org not found")
        UnityApiConfiguration.baseURL = organisation.url.orEmpty().removeSuffix("/unity/").removeSuffix("/unity")
        // The payload carries the user and tenant with no password, because the token from the
        // sign-in replaces it.
        UnityApiConfiguration.loginPayload = LoginPayload(user, "", organisation.tenant.orEmpty())
        // Picks the first provider whose active flag is not false, so a null flag counts as
        // active. With no providers, the id is null.
        UnityApiConfiguration.selectedIdpId = organisation.ssoConfig?.firstOrNull { it.active != false }?.idpId
        val signIn = OAuthFlowFactory.getOAuthFlowInterface().authenticate { _, _ -> }
        // A failed sign-in is returned and printed as it is, and no login is made.
        if (signIn.status != AuthenticationStatus.SUCCESS) return@Command signIn
        koinGet<UnityLoginManagerInterface>().ssoLogin(username = user, orgName = org)
    },
    "device-users" to Command(": the users who have logged in on this device") {
        // Lists the users stored as having logged in on this device.
        koinGet<GlobalDataRepositoryInterface>().queryDeviceUsers()
    },
    "last-user" to Command(": the user who logged in last on this device") {
        koinGet<OneMobileLoginManager>().getLastLoggedInUser()
    },
    "config-sync" to Command(": runs the sync that follows a login (the whole config the first time) and waits for its end") {
        // Needs a signed-in user id, and stops with "not logged in" otherwise.
        val userId = koinGet<CredentialsServiceInterface>().getUserId() ?: error("not logged in")
        // When the login manager gives no task set, the whole config sync (FULL) runs.
        val taskSet = koinGet<UnityLoginManagerInterface>().getSyncTaskSet(userId)?.syncTaskSet ?: SyncTaskSet.FULL
        // The sync is started here, and syncEnd then waits for its end status, which is printed
        // after the task set.
        koinGet<OneMobileLoginManager>().performWorkSync(userId, taskSet)
        "$taskSet " + syncEnd()
    },
    "manual-sync" to Command(": starts a manual sync") { koinGet<SyncInterface>().manualSync(); "manual sync started" },
    "sync-status" to Command(": the status of the sync") { koinGet<SyncInterface>().getCurrentSyncStatus() },
    "auto-sync-start" to Command(": starts the auto sync timer") { koinGet<SyncInterface>().startAutoSync(); "auto sync started" },
    "auto-sync-stop" to Command(": stops the auto sync timer") { koinGet<SyncInterface>().stopAutoSyncTimer(); "auto sync stopped" },
    "auto-sync-cancel" to Command(": cancels the auto sync and a sync it runs") { koinGet<SyncInterface>().cancelAutoSync(); "auto sync cancelled" },
)

/** The status that the sync started last ends with, once it has ended. */
suspend fun syncEnd(): SyncStatus = koinGet<SyncState>().syncStatus.first { it != SyncStatus.NOT_STARTED && it != SyncStatus.INPROGRESS }
