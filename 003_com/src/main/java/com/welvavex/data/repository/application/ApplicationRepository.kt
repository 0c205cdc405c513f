/*
 * Reads application records from the config database and turns an application's stored values JSON
 * into typed custom field values. Field lookups go through getCustomFieldData, which finds the
 * attribute definition in the config cache by form definition id and column name. getJsonValue
 * then converts the raw JSON value using that definition's base type. getFormAttributes and
 * getApplicationMapGeometry both stop early when the application has no form definition id or no
 * values JSON. Fetching project details, images, locations and instance details, and stopping
 * sync, are passed on to the injected project and workflow repositories.
 */
package com.welvavex.data.repository.application

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.sync.ebuildersync.EBuilderProjectRepositoryInterface
import com.welvavex.data.sync.ebuildersync.EBuilderWorkflowRepositoryInterface
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.util.errorLog
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.JsonElement
import tables.apps.Application

class ApplicationRepository(
    private val configCache: ConfigCacheInterface,
    private val projectRepositoryInterface: EBuilderProjectRepositoryInterface,
    private val workflowRepositoryInterface: EBuilderWorkflowRepositoryInterface,
) : DbClient, ApplicationRepositoryInterface {

    /**
     * Obtained through the injectDB property delegate rather than passed to the constructor.
     */
    private val configDatabase: ConfigDatabase by injectDB()

    /**
     * Returns null when no row matches the id; executeAsOneOrNull throws if the query yields more
     * than one row.
     */
    override suspend fun getApplication(applicationId: ApplicationId): Application? =
        configDatabase.applicationQueries.getApplicationsById(applicationId).executeAsOneOrNull()

    override suspend fun getFormAttributes(
        application: Application,
        attributeDefinitions: Collection<AttributeDefinitionData>
    ): Map<ColumnName, CustomFieldData> {
        val formAttrs = mutableMapOf<ColumnName, CustomFieldData>()
        // An application without a form definition id or stored values yields an empty map rather
        // than null.
        val formDefinitionId = application.formDefinitionId ?: return formAttrs
        val valuesJson = application.valuesJson ?: return formAttrs
        // Only top-level definitions are used, meaning those with neither a parent nor a parentId;
        // a field is left out when the cache has no definition for its column under this form.
        attributeDefinitions.filter { it.parent == null && it.parentId == null }.forEach { field ->
            getCustomFieldData(columnName = field.columnName, formDefinitionId = formDefinitionId, valuesJson)?.let{ customFieldData ->
                formAttrs[field.columnName] = customFieldData
            }
        }
        return formAttrs
    }

    /**
     * Get the project's Map Geometry (location), if available
     */
    override suspend fun getApplicationMapGeometry(applicationId: ProjectId): MapGeometry? {
        val application = getApplication(applicationId) ?: return null
        val formDefinitionId = application.formDefinitionId ?: return null
        val valuesJson = application.valuesJson ?: return null
        // The location geometry is read from this fixed column of the application's form values.
        val columnName = "LOCATION"

        // Returns null if the cached definition is missing or the converted value is not a String;
        // the return inside the let exits the whole function, not just the lambda.
        return getCustomFieldData(
            columnName,
            formDefinitionId,
            valuesJson
        )?.let { customFieldData ->
            MapGeometry.parseJsonGeometry(
                geoJsonString = customFieldData.value as? String ?: return null,
            )
        }
    }

    /**
     * Loads the project image & location from E-Builder
     *
     * @param applicationId the id of the application to load them for
     */
    override suspend fun loadApplicationImageAndLocation(applicationId: ProjectId) {
        projectRepositoryInterface.fetchProjectImageAndLocation(applicationId)
    }

    /**
     * Return a flow of the [Application] for the given [ProjectId]
     */
    override suspend fun getApplicationFlow(
        applicationId: ProjectId
    ): kotlinx.coroutines.flow.Flow<Application?> =
        configDatabase.applicationQueries.getApplicationsById(applicationId).asFlow().mapToOneOrNull(Dispatchers.IO)

    /**
     * load additional details for the given [applicationId] from E-Builder
     */
    override suspend fun fetchProjectDetails(applicationId: ProjectId) {
        projectRepositoryInterface.fetchProjectDetails(applicationId)
    }

    /**
     * update the last-opened time of the application to now
     */
    override suspend fun updateApplicationLastOpened(applicationId: ProjectId) {
        // The timestamp is stored as the ISO-8601 text that Instant.toString produces.
        configDatabase.applicationQueries.updateLastOpened(
            Clock.System.now().toString(),
            applicationId
        )
    }

    override suspend fun loadInstanceDetailsForApplication(applicationId: ProjectId) {
        workflowRepositoryInterface.loadInstanceDetailsForProject(applicationId)
    }

    override suspend fun stopApplicationSync(applicationId: ApplicationId) {
        workflowRepositoryInterface.stopProjectSync(applicationId)
    }

    private fun getCustomFieldData(
        columnName: ColumnName,
        formDefinitionId: FormDefinitionId,
        valuesJson: ValuesJson,
    ): CustomFieldData? {
        // Two-level cache lookup, first by form definition id and then by column name; a miss at
        // either level gives null, so no CustomFieldData is built.
        return configCache.formDefinitionAttributeDefinitionsCache.get(formDefinitionId)
            ?.get(columnName)
            ?.let { attributeDefinition ->
                CustomFieldData(
                    attributeDefinition = attributeDefinition,
                    value = getJsonValue(attributeDefinition, valuesJson),
                )
            }
    }

    private fun getJsonValue(
        attributeDefinition: AttributeDefinitionData,
        valuesJson: ValuesJson,
    ): Any? {
        val key = attributeDefinition.columnName
        // The raw value is reassigned below, so the declared type stays Any?.
        var value = valuesJson.getValueForKey(key)
        when (value) {
            is String -> {
                // A stored string is parsed into the field's typed value by the definition's base
                // type.
                value =
                    attributeDefinition.baseAbstractType.fromStringJsonField(
                        attributeDefinition,
                        value as String
                    )
            }

            is JsonElement -> {
                // A JSON element is converted by the base type through its null-checking path,
                // with false passed as the final flag.
                value =
                    attributeDefinition.baseAbstractType.getValueWithNullCheck(
                        attributeDefinition,
                        value as JsonElement,
                        false
                    )
            }

            else -> value?.let {
                // Any other non-null value is returned unchanged; a value the base type does not
                // accept is only logged, not rejected or replaced.
                if (!attributeDefinition.baseAbstractType.valid(it)) {
                    errorLog("Unexpected type for value of work order field: ${attributeDefinition.columnName} expected String (we store all values as Strings internally in sqlite) found type: $value")
                }
            }
        }
        // Returns the converted value for strings and JSON elements, the original value for other
        // types, and null when the lookup gave null.
        return value
    }

}
