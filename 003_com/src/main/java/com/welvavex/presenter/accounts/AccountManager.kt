/*
 * Fetches the signed-in user's accounts from the remote API on an IO dispatcher. The API client is
 * obtained through MappingOf, keyed by a ServiceMappingKey built from the stored organisation and
 * the credentials service. The client itself is resolved from Koin with a base URL and the
 * credentials service.
 */
package com.welvavex.presenter.accounts

import com.welvavex.data.MappingOf
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.di.ServiceMappingKey
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.ApiConfiguration
import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.tryCallApi
import com.welvavex.kmp.ebuilder.api.models.account.Account
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import tables.Organisation

class AccountManager(
    private val globalDataRepository: GlobalDataRepositoryInterface,
    private val credentialsService: CredentialsServiceInterface,
    private val ioDispatcher: CoroutineDispatcher
) : KoinComponent, AccountManagerInterface {

    /**
     * The key lambda blocks its calling thread with runBlocking while it queries the organisation.
     * Missing values become empty strings.
     */
    private val ebuilderApi: EbuilderApiInterface? by MappingOf({
        val organisation: Organisation? = runBlocking { globalDataRepository.queryOrganisation() }
        ServiceMappingKey(
            baseUrl = organisation?.url ?: "",
            tenant = organisation?.tenant ?: "",
            username = credentialsService.getUserName() ?: "",
            sessionId = credentialsService.getSessionId() ?: ""
        )
    }) { serviceMappingKey ->
        get<EbuilderApiInterface>(parameters = {
            parametersOf(
                ApiConfiguration(
                    baseUrl = "${serviceMappingKey.baseUrl}/ws/ebRestAPI.svc/"
                ),
                credentialsService
            )
        })
    }

    /**
     * Returns an empty list when there is no API client or no saved user id, when the response is
     * unsuccessful, or when the body is null. Otherwise it returns the body's accounts copied into
     * a new list.
     */
    override suspend fun getAccounts(): List<Account> {
        return withContext(ioDispatcher) {
            val accounts: MutableList<Account> = mutableListOf()
            val ebuilderApiResponse = ebuilderApi ?: return@withContext accounts

            val userIdSaved = credentialsService.getUserId() ?: return@withContext accounts
            val accountsResponses = tryCallApi { ebuilderApiResponse.getAccountsResponse(userIdSaved) }
            if (!accountsResponses.isSuccessful()) return@withContext emptyList<Account>()
            val accountsResponse = accountsResponses.body() ?: return@withContext emptyList<Account>()
            accounts.addAll(
                accountsResponse
            )

            return@withContext accounts
        }
    }
}
