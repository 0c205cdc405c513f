/*
 * Checks which Pelnetix licensed features the signed-in user holds and saves each answer in the
 * local config database as a user-account licensed-feature row. One suspend method calls the
 * authorization API's licensed-feature check once per feature in a fixed order. Each answer is
 * written through a private helper that adds the user id from the credentials service. The first
 * five checks stop the run on any answer that is not true, while Storeroom and Permit are saved
 * whatever their answer, and Permit also depends on stored organization and user id preferences.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.authorization.LicensedFeature
import com.welvavex.kmp.pelnetix.api.models.authorization.LicensedFeatureCheckApiRequest
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.ValueUtils
import tables.user.UserAccount_LicensedFeature

/**
 * The credentials service may be null; rows are then saved under user id 0, and nothing else in
 * the class reads it.
 */
class PelnetixService(private val credentialsService: CredentialsServiceInterface?) :
    PelnetixServiceInterface, DbClient {

    // Queries each licensed feature from Pelnetix in turn and records the result locally.
    // Returns whether the inspection, work order and Welvavex Unity Mobile features are all licensed.
    override suspend fun performLicenseFeatureCheck(): Boolean {
        try {
            val licensedFeatureCheckApiRequest =
                LicensedFeatureCheckApiRequest(licensedFeatureId = LicensedFeature.ViewInspections.value)
            // Each feature gets its own request object, while `result` is one var reused for all
            // seven calls, so each branch reads only the latest response.
            var result = getPelnetixApi().authorization.licensedFeatureCheck(licensedFeatureCheckApiRequest)
            val isViewInspections: Boolean
            // Only a true value passes, because false and null both take the else branch. Inside
            // the branch the elvis default can never apply, so the saved flag is always true.
            if (result.value != null && result.value != false) {
                isViewInspections = result.value ?: false
                insertLicencedDetail(
                    LicensedFeature.ViewInspections.value.toString(),
                    "FEATURE",
                    isViewInspections
                )
                info("Pelnetix user licenced for 'View Inspections': $isViewInspections")
            } else {
                errorLog("LicensedFeatureCheck Request for View Inspections has failed. Error Message = $result")
                // Returning here skips every later feature, including Storeroom and Permit, so
                // their rows are not written on this run.
                return false
            }
            val licensedFeatureCheckEditInspectionApiRequest =
                LicensedFeatureCheckApiRequest(licensedFeatureId = LicensedFeature.EditInspections.value)
            result =
                getPelnetixApi().authorization.licensedFeatureCheck(licensedFeatureCheckEditInspectionApiRequest)
            val isEditInspections: Boolean
            if (result.value != null && result.value != false) {
                isEditInspections = result.value ?: false
                insertLicencedDetail(
                    LicensedFeature.EditInspections.value.toString(),
                    "FEATURE",
                    isEditInspections
                )
                info("Pelnetix user licenced for 'Edit Inspections': $isEditInspections")
            } else {
                errorLog("LicensedFeatureCheck Request for Edit Inspections has failed. Error Message = ${result.errorMessages}")
                // View Inspections has already been saved as true before this return, so a partial
                // set of rows stays in the database.
                return false
            }
            val licensedFeatureCheckViewWorkOrderApiRequest =
                LicensedFeatureCheckApiRequest(licensedFeatureId = LicensedFeature.ViewWorkOrder.value)
            result =
                getPelnetixApi().authorization.licensedFeatureCheck(licensedFeatureCheckViewWorkOrderApiRequest)
            val isViewWorkOrder: Boolean
            if (result.value != null && result.value != false) {
                isViewWorkOrder = result.value ?: false
                insertLicencedDetail(
                    LicensedFeature.ViewWorkOrder.value.toString(),
                    "FEATURE",
                    isViewWorkOrder
                )
                info("Pelnetix user licenced for 'View WorkOrder': $isViewWorkOrder")
            } else {
                errorLog("LicensedFeatureCheck Request for View WorkOrder has failed. Error Message = ${result.errorMessages}")
                return false
            }
            // check to see if wo is licensed.
            val licensedFeatureCheckEditWoApiRequest =
                LicensedFeatureCheckApiRequest(licensedFeatureId = LicensedFeature.EditWorkOrder.value)
            result = getPelnetixApi().authorization.licensedFeatureCheck(licensedFeatureCheckEditWoApiRequest)
            val isEditWorkOrder: Boolean
            if (result.value != null && result.value != false) {
                isEditWorkOrder = result.value ?: false
                insertLicencedDetail(
                    LicensedFeature.EditWorkOrder.value.toString(),
                    "FEATURE",
                    isEditWorkOrder
                )
                info("Pelnetix user licenced for 'Edit WorkOrder': $isEditWorkOrder")
            } else {
                errorLog("LicensedFeatureCheck Request for Edit WorkOrders has failed. Error Message = ${result.errorMessages}")
                // Failing here leaves the three earlier features saved and the remaining ones
                // untouched.
                return false
            }
            // check to see if welvavex unity mobile is licensed.
            val licensedFeatureCheckTumApiRequest =
                LicensedFeatureCheckApiRequest(licensedFeatureId = LicensedFeature.WelvavexUnityMobile.value)
            result = getPelnetixApi().authorization.licensedFeatureCheck(licensedFeatureCheckTumApiRequest)
            val isWelvavexUnityMobile: Boolean
            if (result.value != null && result.value != false) {
                isWelvavexUnityMobile = result.value ?: false
                insertLicencedDetail(
                    LicensedFeature.WelvavexUnityMobile.value.toString(),
                    "FEATURE",
                    isWelvavexUnityMobile
                )
                info("Pelnetix user licenced for 'Welvavex Unity Mobile': $isWelvavexUnityMobile")
            } else {
                errorLog("LicensedFeatureCheck Request for Welvavex Unity Mobile has failed. Error Message = ${result.errorMessages}")
                return false
            }

            val licensedFeatureCheckSRApiRequest =
                LicensedFeatureCheckApiRequest(licensedFeatureId = LicensedFeature.Storeroom.value)
            result = getPelnetixApi().authorization.licensedFeatureCheck(licensedFeatureCheckSRApiRequest)
            // A failed Storeroom check is logged but does not stop the remaining checks.
            var isStoreroom = false
            if (result.value != null && result.value != false) {
                isStoreroom = result.value ?: false
            } else {
                errorLog("LicensedFeatureCheck Request for Storeroom has failed. Error Message = ${result.errorMessages}")
            }
            // The row is written after the if, so a failed Storeroom check saves false instead of
            // skipping the row.
            insertLicencedDetail(
                LicensedFeature.Storeroom.value.toString(),
                "FEATURE",
                isStoreroom
            )
            info("Pelnetix user licenced for 'Storeroom': $isStoreroom")

            // Check if user has 'Permit' feature
            val licensedFeatureSScheckRequest =
                LicensedFeatureCheckApiRequest(licensedFeatureId = LicensedFeature.PLL.value)
            result = getPelnetixApi().authorization.licensedFeatureCheck(licensedFeatureSScheckRequest)
            // A non-zero status is only logged. The value below is still read from this same
            // result, so a response with an error status can still enable Permit.
            if (result.status != 0
            ) {
                errorLog("LicensedFeatureCheck Request for Permit has failed. Error Message = ${getErrorOrWarningMessages(result)}")
            }
            var isPermitEnabled = ValueUtils.getBooleanOrDefault(result.value)
            // Permit needs both a Pelnetix organization id and user id.
            if (ValueUtils.getLongOrDefault(getUserPreferences().getStringPref("pk_cw_org_id")) == 0L ||
                ValueUtils.getLongOrDefault(getUserPreferences().getStringPref("pk_cw_user_id")) == 0L
            ) {
                // For example, an organization id of "42" and a user id of "0" parse to 42 and 0,
                // so Permit is saved as false even if the API said true.
                isPermitEnabled = false
            }

            insertLicencedDetail(
                LicensedFeature.PLL.value.toString(),
                "FEATURE",
                isPermitEnabled
            )
            info("Pelnetix user licenced for 'Permit': $isPermitEnabled")
            // Storeroom and Permit are saved but do not affect this result. For example, the five
            // core checks all true with Storeroom false still returns true.
            return isViewInspections && isEditInspections && isViewWorkOrder && isEditWorkOrder && isWelvavexUnityMobile
        } catch (exp: Exception) {
            // Exceptions from an API call, a database insert or the user id conversion all end
            // here with false, and rows saved before the failure stay in place.
            errorLog("Exception fetching license from pelnetix", exp)
            return false
        }
    }

    private fun insertLicencedDetail(licensedFeatureId: String, licensedType: String, isLicensed: Boolean) {
        // With no credentials service, or a null user id from it, the row is saved under "0",
        // which converts to 0.
        val userId = credentialsService?.userId ?: "0"
        // `toLong` throws NumberFormatException for a non-numeric id such as "abc". The helper
        // does not catch it, so it reaches the caller's catch and makes the whole check return
        // false.
        val userAccountLicensedFeature = UserAccount_LicensedFeature(
            userId.toLong(),
            licensedFeatureId,
            licensedType,
            isLicensed
        )
        // The caller invokes this once per feature, and every row uses the fixed type "FEATURE".
        getConfigDatabase().userAccount_LicensedFeatureQueries.insertInto(userAccountLicensedFeature)
    }
}
