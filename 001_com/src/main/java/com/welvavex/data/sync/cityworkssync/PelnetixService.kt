package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.MappingOf
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.di.ServiceMappingKey
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.models.authorization.LicensedFeature
import com.welvavex.kmp.pelnetix.api.models.authorization.LicensedFeatureCheckApiRequest
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.ValueUtils
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.unity.api.util.LoginPayload
import tables.user.UserAccount_LicensedFeature

class PelnetixService(
    private val pelnetixTokenRepository: PelnetixTokenRepository,
    private val credentialsService: CredentialsServiceInterface? = null
) : PelnetixServiceInterface, DbClient {
    private val configDatabase: ConfigDatabase by injectDB()

    /**
     * Read from configuration on every access, so the mapping key follows the current login.
     */
    val baseUrl: String
        get() = UnityApiConfiguration.pelnetixBaseURL

    private val credentials: LoginPayload
        get() = UnityApiConfiguration.loginPayload

    /**
     * The mapping key is rebuilt from the current base URL, tenant, username and session id on
     * each access. A change to any of them makes MappingOf resolve against a different key.
     */
    val pelnetixApi: PelnetixApiUtil by MappingOf(
        keyProvider = {
            ServiceMappingKey(baseUrl, credentials.tenant, credentials.username, credentialsService?.sessionId ?:"")
        },
        mappedInstanceProvider = {
            pelnetixApiUtil
        }
    )

    /**
     * Returns true only when View Inspections, Edit Inspections, View WorkOrder, Edit WorkOrders
     * and Welvavex Unity Mobile all come back true. Storeroom and Permit are recorded but never
     * affect the result. Any exception, including one from a database insert, yields false, and
     * rows already written stay written.
     */
    override suspend fun performLicenseFeatureCheck(): Boolean {
        try {
            // Fetch if the view inspections licence is available
            var result =
                pelnetixApi.authorization.licensedFeatureCheck(
                    LicensedFeatureCheckApiRequest(
                        LicensedFeature.ViewInspections.value
                    )
                )
            var viewInspectionsLicenced = false
            // A false value is handled like a failed request: the method returns at once, no row
            // is written for this feature, and no later feature is checked or stored.
            if (result.value == null || result.value == false) {
                errorLog("LicensedFeatureCheck Request for View Inspections has failed. Error Message = $result")
                return false
            } else {
                // Here value is non-null and not false, so this flag is always true.
                viewInspectionsLicenced = result.value == true
                insertLicencedDetail(
                    LicensedFeature.ViewInspections.value.toString(),
                    "FEATURE",
                    viewInspectionsLicenced
                )
                info("Pelnetix user licenced for 'View Inspections': $viewInspectionsLicenced")
            }

            // Fetch if the edit inspections licence is available
            result =
                pelnetixApi.authorization.licensedFeatureCheck(
                    LicensedFeatureCheckApiRequest(
                        LicensedFeature.EditInspections.value
                    )
                )
            var editInspectionsLicenced = false
            if (result.value == null || result.value == false) {
                errorLog("LicensedFeatureCheck Request for Edit Inspections has failed. Error Message = " + result.errorMessages)
                return false
            } else {
                editInspectionsLicenced = result.value == true
                insertLicencedDetail(
                    LicensedFeature.EditInspections.value.toString(),
                    "FEATURE",
                    editInspectionsLicenced
                )
                info("Pelnetix user licenced for 'Edit Inspections': $editInspectionsLicenced")
            }
            result =
                pelnetixApi.authorization.licensedFeatureCheck(
                    LicensedFeatureCheckApiRequest(
                        LicensedFeature.ViewWorkOrder.value
                    )
                )
            var viewWorkOrdersLicenced = false
            if (result.value == null || result.value == false) {
                errorLog("LicensedFeatureCheck Request for View WorkOrder has failed. Error Message = " + result.errorMessages)
                return false
            } else {
                viewWorkOrdersLicenced = result.value == true
                insertLicencedDetail(
                    LicensedFeature.ViewWorkOrder.value.toString(),
                    "FEATURE",
                    viewWorkOrdersLicenced
                )
                info("Pelnetix user licenced for 'View WorkOrder': $viewWorkOrdersLicenced")
            }

            // Fetch if the edit work orders licence is available
            result =
                pelnetixApi.authorization.licensedFeatureCheck(
                    LicensedFeatureCheckApiRequest(
                        LicensedFeature.EditWorkOrder.value
                    )
                )
            var editWorkOrdersLicenced = false
            if (result.value == null || result.value == false) {
                errorLog("LicensedFeatureCheck Request for Edit WorkOrders has failed. Error Message = " + result.errorMessages)
                return false
            } else {
                editWorkOrdersLicenced = result.value == true
                insertLicencedDetail(
                    LicensedFeature.EditWorkOrder.value.toString(),
                    "FEATURE",
                    editWorkOrdersLicenced
                )
                info("Pelnetix user licenced for 'Edit WorkOrders': $editWorkOrdersLicenced")
            }

            // Fetch Welvavex Unity Mobile licence
            result =
                pelnetixApi.authorization.licensedFeatureCheck(
                    LicensedFeatureCheckApiRequest(
                        LicensedFeature.WelvavexUnityMobile.value
                    )
                )

          var welvavexUnityMobileLicenced = false
            if (result.value == null || result.value == false) {
                errorLog("LicensedFeatureCheck Request for Welvavex Unity Mobile has failed. Error Message = " + result.errorMessages)
                return false
            } else {
                welvavexUnityMobileLicenced = result.value == true
                insertLicencedDetail(
                    LicensedFeature.WelvavexUnityMobile.value.toString(),
                    "FEATURE",
                    welvavexUnityMobileLicenced
                )
                info("Pelnetix user licenced for 'Welvavex Unity Mobile': $welvavexUnityMobileLicenced")
            }

            result =
                pelnetixApi.authorization.licensedFeatureCheck(
                    LicensedFeatureCheckApiRequest(
                        LicensedFeature.Storeroom.value
                    )
                )

            // A failed Storeroom check is only logged and does not stop the remaining checks
            var storeroomLicenced = false
            if (result.value == null || result.value == false) {
                errorLog("LicensedFeatureCheck Request for Storeroom has failed. Error Message = " + result.errorMessages)
            }
            // Unlike the first five checks, a row is written even when Storeroom is false or null.
            storeroomLicenced = result.value == true
            insertLicencedDetail(
                LicensedFeature.Storeroom.value.toString(),
                "FEATURE",
                storeroomLicenced
            )
            info("Pelnetix user licenced for 'Storeroom': $storeroomLicenced")


            result =
                pelnetixApi.authorization.licensedFeatureCheck(
                    LicensedFeatureCheckApiRequest(
                        LicensedFeature.PLL.value
                    )
                )

            var pllLicenced = false
            // Permit judges failure by status rather than by value, and logs error or warning
            // messages. A null value takes the ValueUtils default.
            if (result.status != 0) {
                errorLog("LicensedFeatureCheck Request for Permit has failed. Error Message = " + getErrorOrWarningMessages(result))
            }
             pllLicenced = ValueUtils.getBooleanOrDefault(result.value)

            // Permit needs both a Pelnetix org id and a Pelnetix user id
            if (ValueUtils.getLongOrDefault(credentialsService?.pelnetixOrgId) != 0L) {
                if (ValueUtils.getLongOrDefault(credentialsService?.pelnetixUserId) == 0L) {
                    pllLicenced = false
                }
            } else {
                pllLicenced = false
            }
            insertLicencedDetail(LicensedFeature.PLL.value.toString(), "FEATURE", pllLicenced)
            info("Pelnetix user licenced for 'Permit': $pllLicenced")
            // Storeroom and Permit are left out on purpose. Their state lives only in the stored
            // rows.
            return viewInspectionsLicenced && editInspectionsLicenced && viewWorkOrdersLicenced 
                    && editWorkOrdersLicenced && welvavexUnityMobileLicenced
        } catch (exception: Exception) {
            errorLog("Exception fetching license from pelnetix", exception)
            return false
        }

    }

    private fun insertLicencedDetail(
        licensedFeatureId: String,
        licensedType: String,
        isLicensed: Boolean
    ) {

        // Without a credentials service the row is stored under user id 0. A non-numeric userId
        // makes toLong throw, which performLicenseFeatureCheck turns into false.
        val userId: String = credentialsService?.userId ?: "0"
        val userAccountLicensedFeature = UserAccount_LicensedFeature(
            userId.toLong(), licensedFeatureId, licensedType, isLicensed
        )
        configDatabase.userAccount_LicensedFeatureQueries.insertInto(userAccountLicensedFeature)
    }

    /**
     * Each read builds a new client. It is reached only through the mappedInstanceProvider of
     * pelnetixApi.
     */
    private val pelnetixApiUtil
        get() = PelnetixApiUtil(
            httpClient = httpClient(
                baseUrl,
                PelnetixTokenStorage(credentialsService),
                refreshTokenStorage = {
                    pelnetixTokenRepository.getPelnetixRefreshToken()?.let {
                        // Copies the repository's refresh token into the credentials service.
                        // Nothing happens when either one is null.
                        credentialsService?.setPelnetixToken(it)
                    }
                },
                logLevel = pelnetixLogLevel()
            )
        )

}
