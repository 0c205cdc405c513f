/*
 * Fetches the current user's accounts through an ebuilder API client that is built from the stored
 * organisation and credentials. MappingOf takes a ServiceMappingKey computed from those sources
 * and a factory that resolves the client from Koin using that key. getAccounts runs on
 * ioDispatcher and returns an empty list when the client, the user id or a successful response is
 * missing.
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

class AccountManager(
    private val globalDataRepository : GlobalDataRepositoryInterface,
    private val credentialsService: CredentialsServiceInterface,
    private val ioDispatcher : CoroutineDispatcher
) : AccountManagerInterface, KoinComponent {

    // the API is recreated whenever the organisation or the credentials change
    private val ebuilderApi: EbuilderApiInterface? by MappingOf({
        val organisation = runBlocking {
            globalDataRepository.queryOrganisation()
        }
        val baseUrl = organisation?.url ?: ""
        val tenant = organisation?.tenant ?: ""
        val userName = credentialsService.getUserName() ?: ""
        val sessionId = credentialsService.getSessionId() ?: ""

        ServiceMappingKey(baseUrl, tenant, userName, sessionId)
    }) { key ->
        val apiConfig = ApiConfiguration("${key.baseUrl}/ws/ebRestAPI.svc/")
        get<EbuilderApiInterface> { parametersOf(apiConfig, credentialsService) }
    }

    override suspend fun getAccounts(): List<Account> = withContext(ioDispatcher) {
        ebuilderApi?.let { api ->
            credentialsService.getUserId()?.let { userId ->
                val response = tryCallApi { api.getAccountApi().getAccounts(userId, "", 0) }
                // The labelled return leaves the whole withContext block, so the final emptyList
                // is reached only when the client or the user id is null; an unsuccessful response
                // or a null body also yields an empty list.
                return@withContext if (response.isSuccessful()) {
                    response.body() ?: emptyList()
                } else {
                    emptyList()
                }
            }
        }

        return@withContext emptyList()
    }
}
