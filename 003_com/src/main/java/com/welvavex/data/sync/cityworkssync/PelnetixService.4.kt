/*
 * Wraps several read-only remote calls, each fetching one list from the API returned by
 * getPelnetixApi() and turning the response envelope into either a plain list or an exception.
 * Every method follows the same path: it calls the endpoint and treats any non-zero status as
 * failure, logging it and throwing ApiError built from the status and getErrorOrWarningMessages.
 * Otherwise it warns when the value is null and returns the value or an empty list. Any exception
 * along that path is logged and rethrown, so callers get either data or an exception. No state is
 * shared between calls, so they can run in any order.
 */
package com.welvavex.data.sync.cityworkssync

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.InspTempEntityBase
import com.welvavex.kmp.pelnetix.api.models.InspTemplateBase
import com.welvavex.kmp.pelnetix.api.models.Preference
import com.welvavex.kmp.pelnetix.api.models.PreferenceDomain
import com.welvavex.kmp.pelnetix.api.models.entity.Configuration
import com.welvavex.kmp.pelnetix.api.models.entity.EntityConfiguration
import com.welvavex.kmp.pelnetix.api.models.inspectiontemplate.EntityTypesApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspectiontemplate.TemplatesApiRequest
import com.welvavex.kmp.pelnetix.api.models.preferences.GlobalPreferencesApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

@StabilityInferred(parameters = 0)
class PelnetixService : DbClient, PelnetixServiceInterface {

    /**
     * Returns the entity configurations for the given request. A successful response with a null
     * value also gives an empty list, so an empty result does not tell the caller whether the
     * server sent nothing or an empty list.
     */
    override suspend fun fetchConfiguration(configuration: Configuration): List<EntityConfiguration> {
        try {
            val result = getPelnetixApi().entity.configuration(configuration)

            // Status 0 is the only success code. Any other value, positive or negative, aborts
            // here even if a value was also returned.
            if (result.status != 0) {
                errorLog("Entity Configuration Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Entity Configuration Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: listOf()
        } catch (ex: Exception) {
            // This catch also receives the ApiError thrown above, so a failed status is logged
            // twice before it propagates. Coroutine cancellation likewise passes through here and
            // is logged, then rethrown unchanged.
            errorLog("Exception fetching Entity Configuration services from pelnetix", ex)
            throw ex
        }
    }

    override suspend fun fetchInspectionTemplatesByEntityTypes(entityTypes: List<String>): List<InspTemplateBase> {
        try {
            // The first request argument is true on every call, and entityTypes is forwarded as
            // given, even when it is empty.
            val result = getPelnetixApi().inspectionTemplate.templates(TemplatesApiRequest(
                true,
                entityTypes
            ))
            if (result.status != 0) {
                errorLog("Inspection Templates By EntityTypes Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Inspection Templates By EntityTypes Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: listOf()
        } catch (ex: Exception) {
            errorLog("Exception fetching Inspection Templates By EntityTypes services from pelnetix", ex)
            throw ex
        }
    }

    override suspend fun fetchInspectionTemplatesEntityTypes(inspectionTemplateIds: List<Int>): List<InspTempEntityBase> {
        try {
            // The ids are forwarded unchanged, so an empty or repeated list reaches the server as
            // it is.
            val result = getPelnetixApi().inspectionTemplate.entityTypes(EntityTypesApiRequest(
                inspectionTemplateIds
            ))
            if (result.status != 0) {
                errorLog("Inspection Templates EntityTypes Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Inspection Templates EntityTypes Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: listOf()
        } catch (ex: Exception) {
            errorLog("Exception fetching Inspection Templates EntityTypes services from pelnetix", ex)
            throw ex
        }
    }

    override suspend fun fetchDesignerPreferences(): List<PreferenceDomain> {
        try {
            val result = getPelnetixApi().designer.preferences()
            if (result.status != 0) {
                errorLog("Designer Preferences Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Designer Preferences Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: listOf()
        } catch (ex: Exception) {
            errorLog("Exception fetching Designer Preferences services from pelnetix", ex)
            throw ex
        }
    }

    override suspend fun fetchGlobalPreferences(): List<Preference> {
        try {
            // The request is built with no arguments, so every call sends the same request.
            val result = getPelnetixApi().preferences.global(GlobalPreferencesApiRequest())
            if (result.status != 0) {
                errorLog("Global Preferences Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Global Preferences Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: listOf()
        } catch (ex: Exception) {
            errorLog("Exception fetching Global Preferences services from pelnetix", ex)
            throw ex
        }
    }

    /**
     * Statuses whose isActive is false or null are dropped. For example, three statuses with
     * isActive true, false and null give a list of one. A null value still gives an empty list.
     */
    override suspend fun fetchInspectionStatuses(): List<CodeDesc> {
        try {
            val result = getPelnetixApi().inspection.statuses()
            if (result.status != 0) {
                errorLog("Inspection Statuses Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Inspection Statuses Request returned null value. Warning: ${result.warningMessages}")
            }

            // Only active statuses are returned
            return result.value?.filter {inspectionStatus ->
                inspectionStatus.isActive == true
            } ?: listOf()
        } catch (ex: Exception) {
            errorLog("Exception fetching Inspection Statuses services from pelnetix", ex)
            throw ex
        }
    }

}
