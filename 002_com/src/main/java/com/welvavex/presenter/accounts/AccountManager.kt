/*
 * Fetches the accounts available to the signed-in user through the ebuilder REST API. The API
 * client is held by a MappingOf delegate. Its key combines the organisation's URL and tenant with
 * the user name and session id from the credentials service, and its factory resolves a client
 * from Koin for that key. getAccounts runs on the injected IO dispatcher and returns an empty list
 * instead of failing when any step yields nothing.
 */
package com.welvavex.presenter.accounts

import com.welvavex.data.MappingOf
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.di.ServiceMappingKey
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.ApiConfiguration
import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.models.account.Account
import com.welvavex.kmp.ebuilder.api.tryCallApi
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import tables.Organisation

/**
 * Provide access to account information within the current users  organisation
 */
class AccountManager(
    private val globalDataRepository: GlobalDataRepositoryInterface,
    private val credentialsService: CredentialsServiceInterface,
    private val ioDispatcher: CoroutineDispatcher
) : AccountManagerInterface, KoinComponent {

    /**
     * Missing organisation or credential values become empty strings, so a key is always built.
     * runBlocking blocks the calling thread while the organisation is fetched.
     */
    private val ebuilderApi: EbuilderApiInterface? by MappingOf(keySelector = {
        val organisation: Organisation? = runBlocking { globalDataRepository.organisationRepository.fetchOrganisation() }
        val url = organisation?.url ?: ""
        val tenant = organisation?.tenant ?: ""
        val userName = credentialsService.getUserName() ?: ""
        val sessionId = credentialsService.getSessionId() ?: ""
        ServiceMappingKey(url, tenant, userName, sessionId)
    }) { key ->
        val apiConfiguration = ApiConfiguration(baseUrl = "${key.baseUrl}/ws/ebRestAPI.svc/")
        // The client receives the configuration and the credentials service as Koin parameters.
        // Its base URL is the organisation URL followed by the ebRestAPI.svc path.
        get<EbuilderApiInterface>(parameters = { parametersOf(apiConfiguration, credentialsService) })
    }

    override suspend fun getAccounts(): List<Account> {
        return withContext(ioDispatcher) {
            // An empty list results when the client is null, there is no user id, the response is
            // unsuccessful, or its body is null.
            ebuilderApi?.let { api ->
                credentialsService.getUserId()?.let { userId ->
                    tryCallApi { api.getAccounts(userId) }.let { apiResponse ->
                        when (apiResponse.isSuccessful()) {
                            true -> apiResponse.body() ?: listOf()
                            else -> listOf()
                        }
                    }
                }
            } ?: listOf()
        }
    }

}
