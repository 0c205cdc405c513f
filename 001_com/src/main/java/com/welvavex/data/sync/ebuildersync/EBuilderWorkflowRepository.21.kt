package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import tables.Organisation

class EBuilderWorkflowRepository(
    private val credentialsService: CredentialsServiceInterface,
    private val globalDataRepository: GlobalDataRepositoryInterface
) : EBuilderWorkflowRepositoryInterface, DbClient {
    // Builds the construct-complete redirect URL from the stored account, JWT, user name and organisation URL.
    private suspend fun makeConstructCompleteRedirectUrl(redirectUrl: String): String? {
        // Any missing credential returns null before the organisation is queried.
        val account = credentialsService.getAccountId() ?: return null
        val jwt = credentialsService.getJwt() ?: return null
        val userName = credentialsService.getUserName() ?: return null
        val org: Organisation? = globalDataRepository.queryOrganisation()
        // The path is appended with no separator, so the organisation URL must end in a slash.
        // Redirect "a+b&c" becomes "a%20b%26c", staying one query parameter.
        return org?.url?.let { organisationUrl ->
            "${organisationUrl}public/sso/MobileLanding.aspx?account=${account}&JWT=${jwt}&userName=${userName}&redirectUrl=${redirectUrl.replace("+", "%20").replace("&", "%26")}"
        }
    }
}
