/*
 * Exchanges external OAuth tokens for Pelnetix tokens and looks up the TID integration name
 * through a PelnetixApiUtil. The util comes from MappingOf, keyed by the base URL, tenant and
 * username read from UnityApiConfiguration plus the session id. Each method treats a response
 * status of 0 as success and logs other statuses.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.MappingOf
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.ServiceMappingKey
import com.welvavex.kmp.pelnetix.api.ApiConfiguration
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.getErrorOrWarningMessages
import com.welvavex.kmp.pelnetix.api.models.authentication.AuthenticateGisTokenApiRequest
import com.welvavex.kmp.pelnetix.api.models.authentication.AuthenticateTIDTokenApiRequest
import com.welvavex.kmp.pelnetix.api.models.authentication.GISIntegrationRequest
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.unity.api.util.LoginPayload
import io.ktor.client.plugins.ClientRequestException

class PelnetixTokenService(
    private val credentialsService: CredentialsServiceInterface? = null,
) {
    /**
     * Read on every access, so the mapping key uses the configuration current at that moment.
     */
    val baseUrl: String
        get() = UnityApiConfiguration.pelnetixBaseURL

    private val credentials: LoginPayload
        get() = UnityApiConfiguration.loginPayload

    /**
     * The first lambda builds the mapping key and the second builds the util from it, using only
     * its baseUrl; a null credentialsService or session id leaves the session part empty.
     */
    private val pelnetixApiUtil: PelnetixApiUtil by MappingOf({
        ServiceMappingKey(
            baseUrl,
            credentials.tenant,
            credentials.username,
            credentialsService?.getSessionId() ?: "",
        )
    }, {
        PelnetixApiUtil(
            pelnetixApiConfiguration = ApiConfiguration(
                baseUrl = it.baseUrl,
            ),
        )
    })

    /**
     * Returns the token on status 0, or null on another status or a ClientRequestException; other
     * exceptions reach the caller.
     */
    suspend fun getTokenWithOAuthToken(
        userName: String,
        oAuthToken: String,
        gisBaseUrl: String,
    ): String? {
        return try {
            val result =
                pelnetixApiUtil.getTokenAuthentication().authenticateGisToken(
                    AuthenticateGisTokenApiRequest(
                        accessToken = oAuthToken,
                        baseUrl = gisBaseUrl,
                        username = userName,
                    ),
                )
            if (result.status == 0) {
                result.value?.token
            } else {
                errorLog("pelnetix token exchange for gis token failed $result $gisBaseUrl ---- $userName")
                null
            }
        } catch (e: ClientRequestException) {
            errorLog("exception in retrieving maintain token for gis token ${e.message}")
            null
        }
    }

    /**
     * Unlike the GIS variant, this catches every Exception and logs its stack trace, so these
     * failures come back as null.
     */
    suspend fun getTokenWithTIDOAuthToken(
        oAuthToken: String = "",
        idToken: String = "",
        tidBaseUrl: String,
    ): String? {
        return try {
            val result =
                pelnetixApiUtil.getTokenAuthentication().authenticateTidToken(
                    AuthenticateTIDTokenApiRequest(
                        accessToken = oAuthToken,
                        idToken = idToken,
                        baseUrl = tidBaseUrl.substringBeforeLast("/"),
                    ),
                )
            if (result.status == 0) {
                result.value?.token
            } else {
                errorLog("pelnetix token exchange for tid token failed $result $tidBaseUrl")
                null
            }
        } catch (e: Exception) {
            errorLog("exception in retrieving maintain token for tid token ${e.message}", e)
            null
        }
    }

    /**
     * On any failure the result has status 1 and no value.
     */
    suspend fun getTidIntegrationName(isStaging: Boolean, maintainToken: String): ApiResponse<String> {
        return try {
            val result = pelnetixApiUtil.getTidIntegration().fetchGisIntegrations(
                GISIntegrationRequest(isStaging),
                "Bearer $maintainToken",
            )
            when (result.status) {
                0 -> {
                    // Takes the integration with the lowest integrationAssignmentId, e.g. ids 7
                    // and 3 select 3; an empty or absent list leaves value null.
                    ApiResponse<String>().apply { value = result.value?.sortedBy { it.integrationAssignmentId }?.firstOrNull()?.gisIntegration }
                }
                else -> {
                    errorLog("getting TidIntegrationNames has failed. Error Code = ${result.errorMessages}")
                    // Caught by the Throwable handler below, which turns it into the status 1
                    // response.
                    throw ApiError(result.status, result.getErrorOrWarningMessages())
                }
            }
        } catch (e: Throwable) {
            errorLog("error getting TidIntegrationNames", e)
            ApiResponse<String>().apply { this.status = 1 }
        }
    }
}
