/*
 * Reads application rows from the session-scoped config database and turns an application's stored
 * values JSON into CustomFieldData. getFormAttributes and getApplicationMapGeometry both go
 * through getCustomFieldData, which looks up the attribute definition in the per-form cache.
 * getJsonValue and getValueForKey then convert the raw JSON value into a typed value through the
 * definition's base type. Image, location, project detail, instance detail and sync-stop calls are
 * passed straight to the injected project and workflow repositories. getApplicationFlow re-runs
 * the lookup on the IO dispatcher whenever the query is notified of a change, and emits null when
 * no row matches.
 */
package com.welvavex.data.repository.application

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.sync.ebuildersync.EBuilderProjectRepositoryInterface
import com.welvavex.data.sync.ebuildersync.EBuilderWorkflowRepositoryInterface
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.errorLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import tables.apps.Application

/**
 * This class will get applications from the config database
 */
class ApplicationRepository(
    private val configCache: ConfigCacheInterface,
    private val projectRepositoryInterface: EBuilderProjectRepositoryInterface,
    private val workflowRepositoryInterface: EBuilderWorkflowRepositoryInterface
) : ApplicationRepositoryInterface, DbClient {

    /**
     * The unqualified provider supplies the database, so the SESSION_SCOPE Koin scope must already
     * exist whenever a query here touches configDatabase.
     */
    private val configDatabase by Computed(
        ApplicationRepositoryConfigDatabaseProvider(this, null)
    )

    /**
     * Gets the application with the given id from the config database, or null if there is none
     */
    override suspend fun getApplication(
        applicationId: String
    ): Application? = configDatabase
        .applicationQueries
        .getApplicationsById(applicationId)
        .executeAsOneOrNull()

    /**
     * Load fields as CustomFieldData objects
     *
     * Assumes fields all have the same formdefinitionId
     */
    override suspend fun getFormAttributes(
        application: Application,
        attributeDefinitions: Collection<AttributeDefinitionData>
    ): Map<String, CustomFieldData>? {
        val attributes = mutableMapOf<String, CustomFieldData>()
        // An application without a form definition id or values JSON yields an empty map, never
        // null, even though the return type allows null.
        val formDefinitionId = application.formDefinitionId
            ?: return attributes
        val valuesJson = application.valuesJson
            ?: return attributes

        // only load attributes that have neither a parent nor a parentId
        attributeDefinitions
            .filter { it.parent == null && it.parentId == null }
            .forEach { attributeDefinition ->
            val fieldData = getCustomFieldData(attributeDefinition.columnName, formDefinitionId, valuesJson)
            // The caller's definitions supply only the column names. A column not cached for this
            // application's form is dropped, while a cached column missing from the JSON still
            // gets an entry with a null value.
            if (fieldData != null) {
                // Entries are keyed by column name, so if two top-level definitions share a column
                // name, only the later one is kept.
                attributes[attributeDefinition.columnName] =  fieldData
            }
        }
        return attributes
    }

    /**
     * Each step returns null on failure: no row, no form id or values JSON, no cached LOCATION
     * definition, a non-String value, or unparsable geometry.
     */
    override suspend fun getApplicationMapGeometry(applicationId: String): MapGeometry? {
        val application = getApplication(applicationId) ?: return null

        val formDefinitionId = application.formDefinitionId ?: return null
        val valuesJson = application.valuesJson ?: return null
        val columnName = "LOCATION"
        val customFieldData = getCustomFieldData(columnName, formDefinitionId, valuesJson)
            ?: return null

        // Only a value that is still a String after base-type conversion is parsed; any other
        // converted type gives null.
        val geometryRaw = customFieldData.value as? String
            ?: return null

        val geometry = MapGeometry.parseJsonGeometry(geometryRaw) ?: return null
        return geometry
    }

    /**
     * Loads application location and image from eBuilder to the device
     */
    override suspend fun loadApplicationImageAndLocation(applicationId: String) {
        projectRepositoryInterface.fetchProjectImageAndLocation(applicationId)
    }

    /**
     * Get a flow of application objects, allowing reactive rendering when the underlying
     * data changes.
     */
    override suspend fun getApplicationFlow(
        applicationId: String,
    ): Flow<Application?>? = configDatabase
        .applicationQueries
        .getApplicationsById(applicationId)
        .asFlow()
        .mapToOneOrNull(Dispatchers.IO)

    /**
     * Fetch additional details from ebuilder & store them
     */
    override suspend fun fetchProjectDetails(applicationId: String) {
        projectRepositoryInterface.fetchProjectDetails(applicationId)
    }

    /**
     * Update when the application was last opened
     */
    override suspend fun updateApplicationLastOpened(applicationId: String) {
        // The timestamp is stored as the text of Instant.toString, an ISO-8601 instant in UTC.
        configDatabase
            .applicationQueries
            .updateLastOpened(
                Clock.System.now().toString(),
                applicationId
            )
    }

    /**
     * Load instance details for the project from eBuilder
     */
    override suspend fun loadInstanceDetailsForApplication(applicationId: String) {
        workflowRepositoryInterface.loadInstanceDetailsForProject(applicationId)
    }

    override suspend fun stopApplicationSync(applicationId: String) {
        workflowRepositoryInterface.stopProjectSync(applicationId)
    }

    private fun getCustomFieldData(
        columnName: String,
        formDefinitionId: String,
        valuesJson: ValuesJson
    ): CustomFieldData? {
        // The definition comes from the cache for this form id rather than from any caller list. A
        // missing form entry or column gives null, and no value lookup happens.
        val attributeDefinition = configCache.formDefinitionAttributeDefinitionsCache.get(formDefinitionId)
            ?.get(columnName)
            ?: return null

        val rawValue = getJsonValue(attributeDefinition, valuesJson)
        // A key absent from the values JSON still yields CustomFieldData here, with a null value.
        return CustomFieldData(attributeDefinition, rawValue)
    }

    private fun getJsonValue(attributeDefinition: AttributeDefinitionData, valuesJson: ValuesJson): Any? {
        val key = attributeDefinition.columnName
        // getValueForKey has already turned JSON primitives into Long, Double, Boolean or String.
        // Only JSON null, objects and arrays stay as JsonElement.
        var value: Any? = getValueForKey(key, valuesJson)
        if (value is String) {
            // A JSON string such as "42" arrives as the String 42 and is parsed by the attribute's
            // base type.
            value = attributeDefinition.baseAbstractType.fromStringJsonField(attributeDefinition, value)
        } else if (value is JsonElement) {
            // JSON null, objects and arrays reach this branch and are converted by the base type,
            // with false passed as its third argument.
            value = attributeDefinition.baseAbstractType.getValueWithNullCheck(attributeDefinition, value, false)
        } else if (value != null) {
            // Numbers and booleans are returned unchanged. A type the base type rejects is only
            // logged, and the value is still returned.
            if (!attributeDefinition.baseAbstractType.valid(value)) {
                errorLog("Unexpected type for value of work order field: ${attributeDefinition.columnName} expected String (we store all values as Strings internally in sqlite) found type: $value")
            }
        }

        return value
    }

    // Converts a JSON primitive to its Kotlin value; other elements are returned as they are
    private fun getValueForKey(key: String, valuesJson: ValuesJson?): Any? {
        val values = valuesJson?.valuesMap
        // Examples: 42 gives Long 42. For 1.5, the long and int parses fail, so it gives Double
        // 1.5. true gives Boolean true. JSON null fails every parse and is returned as the element
        // itself.
        return when (val value = values?.get(key)) {
            is JsonPrimitive -> when {
                // A quoted value keeps its text, so "42" stays a String and is parsed later by the
                // attribute's base type.
                value.isString -> value.content
                else -> value.longOrNull ?: value.intOrNull ?: value.doubleOrNull
                ?: value.floatOrNull ?: value.booleanOrNull ?: value
            }
            else -> values?.get(key)
        }
    }
}
