/*
 * Finishes a login after a successful authentication response. If the response needs SSO, it first
 * runs an SSO exchange. It then stores credentials and tokens, sets up the user's database and
 * session, and builds a UserAccount. The MFA, timeout and agreement settings come from the
 * response when it carries an account id, and otherwise from the matching entry in the account
 * list. Finally it saves the account and identifies the user to analytics. An early failure
 * returns Result.failure before anything is stored.
 */
package com.welvavex.presenter.login

import com.welvavex.kmp.ebuilder.api.models.login.AuthResponse
import com.welvavex.kmp.util.info
import tables.user.UserAccount
import kotlin.time.Duration.Companion.minutes

internal suspend fun EbLoginManager.handleAuthSuccessResult(
    userName: String?,
    resultData: AuthResponse.Success,
    accountId: String?,
    accountName: String?,
    password: String?,
): Result<UserAccount> {
    // When SSO is required, a null username or password makes requireNotNull throw. That exception
    // is caught along with any SSO error and returned as a failure.
    val successAuthResults: AuthResponse.Success = if (resultData.isSsoRequired) {
        try {
            requireNotNull(userName)
            requireNotNull(password)
            ssoLogin(
                resultData,
                userName,
                password
            )
        } catch (e: Exception) {
            return Result.failure(e)
        }
    } else {
        resultData
    }

    // A null username is stored as an empty string in the credentials, the database setup and the
    // account.
    val savedUserName = userName ?: ""

    // Save core credentials and tokens
    with(credentialsService) {
        saveCredentials(
            userId = successAuthResults.userId,
            username = savedUserName
        )
        saveTokens(
            securityToken = successAuthResults.securityToken,
            refreshToken = successAuthResults.refreshToken,
            offlineToken = successAuthResults.offlineToken,
            jwt = successAuthResults.jwt ?: ""
        )
        clearProjectInfo()
    }


    initializeUserDatabase(accountName.orEmpty(), savedUserName)
    updateLastLoggedInUser(accountName.orEmpty(), savedUserName)
    credentialsService.saveSessionId()

    val userAccount: UserAccount

    // When the response carries an accountId, the response's own MFA and timeout values are used.
    // Otherwise they come from the account list, matched against the accountId argument.
    if (successAuthResults.accountId != null) {
        credentialsService.setAccountId(successAuthResults.accountId)

        userAccount = createUserAccount(
            successAuthResults.userId,
            savedUserName,
            successAuthResults.userId,
            successAuthResults.isMfaRequired,
            successAuthResults.securityTokenExpiration.minutes.inWholeSeconds,
            successAuthResults.hasPendingAgreements,
            successAuthResults.isMfaSetupRequired
        )
    } else {
        // A null account list becomes empty, so it fails the same way as a list with no match.
        val accounts = accountService.getAccounts().orEmpty()
        // Matching ignores case; with no match, first throws, and the login returns that as a
        // Result.failure.
        val account = try {
            accounts.first { account -> account.id.equals(accountId, ignoreCase = true) }
        } catch (e: NoSuchElementException) {
            return Result.failure(e)
        }

        credentialsService.setAccountId(account.id)
        userAccount = createUserAccount(
            successAuthResults.userId,
            savedUserName,
            successAuthResults.userId,
            account.mfaRequired,
            account.sessionTimeout.minutes.inWholeSeconds,
            account.hasPendingAgreements,
            account.mfaSetupRequired
        )
    }

    // The account row is inserted before analytics runs, so the row is saved even if the identify
    // call throws.
    configDatabase.userAccountQueries.insertInto(userAccount)
    analytics.identifyUser(mapOf("UserId" to userAccount._id, "UserName" to userAccount.username))


    info("Successfully logged in")
    return Result.success(userAccount)
}
