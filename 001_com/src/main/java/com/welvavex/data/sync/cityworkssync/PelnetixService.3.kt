package com.welvavex.data.sync.cityworkssync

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

/**
 * Suspend calls that fetch configuration, inspection template, preference and status
 * data from Pelnetix, and turn each API response into its result or an error.
 */
class PelnetixService(
    private val authBusinessLogicInterface: AuthBusinessLogicInterface
) : PelnetixServiceInterface, DbClient {
    /**
     * Fetches entity configuration for the given request. Throws when the call fails or the status
     * is nonzero. Otherwise returns the value list, or an empty list when the value is absent.
     */
    override suspend fun fetchConfiguration(configuration: Configuration): List<EntityConfiguration> {
        val result = try {
            val entityService = getPelnetixApi().getEntity()
            entityService.configuration(configuration)
        } catch (e: Exception) {
            errorLog("Exception fetching Entity Configuration services from pelnetix", e)
            throw e
        }
        return try {
            // A status of 0 is the only success case. Any other value fails the call even when
            // value is present.
            if (result.status != 0) {
                errorLog("Entity Configuration Request has failed. Error Code = ${result.errorMessages}")
                // The ApiError thrown here is caught by the catch below, logged a second time and
                // rethrown unchanged, so callers receive the ApiError itself, carrying the nonzero
                // status.
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Entity Configuration Request returned null value. Warning: ${result.warningMessages}")
            }
            // A successful response with a null value yields an empty list, so callers cannot tell
            // null from an empty result. Only the warning above records the difference.
            result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Entity Configuration services from pelnetix", e)
            throw e
        }
    }

    /**
     * Follows the same pattern as fetchConfiguration for templates of the given entity types. The
     * list is sent as given, with withEntityProperties set.
     */
    override suspend fun fetchInspectionTemplatesByEntityTypes(entityTypes: List<String>): List<InspTemplateBase> {
        val result = try {
            val inspectionTemplateService = getPelnetixApi().getInspectionTemplate()
            val templatesApiRequest = TemplatesApiRequest(
                withEntityProperties = true,
                entityTypes = entityTypes
            )
            inspectionTemplateService.templates(templatesApiRequest)
        } catch (e: Exception) {
            errorLog("Exception fetching Inspection Templates By EntityTypes services from pelnetix", e)
            throw e
        }
        return try {
            if (result.status != 0) {
                errorLog("Inspection Templates By EntityTypes Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Inspection Templates By EntityTypes Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog(
                "Exception fetching Inspection Templates By EntityTypes services from pelnetix",
                e
            )
            throw e
        }
    }

    /**
     * Follows the same pattern for the entity types of the given template ids, which are sent as
     * given.
     */
    override suspend fun fetchInspectionTemplatesEntityTypes(inspectionTemplateIds: List<Int>): List<InspTempEntityBase> {
        val result = try {
            val inspectionTemplateService = getPelnetixApi().getInspectionTemplate()
            val entityTypesApiRequest = EntityTypesApiRequest(tempIds = inspectionTemplateIds)
            inspectionTemplateService.entityTypes(entityTypesApiRequest)
        } catch (e: Exception) {
            errorLog("Exception fetching Inspection Templates EntityTypes services from pelnetix", e)
            throw e
        }
        return try {
            if (result.status != 0) {
                errorLog("Inspection Templates EntityTypes Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Inspection Templates EntityTypes Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog(
                "Exception fetching Inspection Templates EntityTypes services from pelnetix",
                e
            )
            throw e
        }
    }

    /**
     * Follows the same pattern, and takes no request arguments.
     */
    override suspend fun fetchDesignerPreferences(): List<PreferenceDomain> {
        val result = try {
            val designerService = getPelnetixApi().getDesigner()
            designerService.preferences()
        } catch (e: Exception) {
            errorLog("Exception fetching Designer Preferences services from pelnetix", e)
            throw e
        }
        return try {
            if (result.status != 0) {
                errorLog("Designer Preferences Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Designer Preferences Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value ?: emptyList()

        } catch (e: Exception) {
            errorLog("Exception fetching Designer Preferences services from pelnetix", e)
            throw e
        }
    }

    /**
     * Follows the same pattern, and sends the global request with its default arguments.
     */
    override suspend fun fetchGlobalPreferences(): List<Preference> {
        val result = try {
            val preferencesService = getPelnetixApi().getPreferences()
            val globalPreferencesApiRequest = GlobalPreferencesApiRequest()
            preferencesService.global(globalPreferencesApiRequest)
        } catch (e: Exception) {
            errorLog("Exception fetching Global Preferences services from pelnetix", e)
            throw e
        }
        return try {
            if (result.status != 0) {
                errorLog("Global Preferences Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Global Preferences Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value ?: emptyList()

        } catch (e: Exception) {
            errorLog("Exception fetching Global Preferences services from pelnetix", e)
            throw e
        }
    }

    /**
     * Follows the same pattern for inspection statuses, and takes no request arguments.
     */
    override suspend fun fetchInspectionStatuses(): List<CodeDesc> {
        val result = try {
            val inspectionService = getPelnetixApi().getInspection()
            inspectionService.statuses()
        } catch (e: Exception) {
            errorLog("Exception fetching Inspection Statuses services from pelnetix", e)
            throw e
        }
        return try {
            if (result.status != 0) {
                errorLog("Inspection Statuses Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Inspection Statuses Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Inspection Statuses services from pelnetix", e)
            throw e
        }
    }

}
