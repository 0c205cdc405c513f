/*
 * Reads application rows from the session-scoped config database and turns the form values stored
 * as JSON on an application into typed custom field data. Both getFormAttributes and
 * getApplicationMapGeometry go through getCustomFieldData, which looks up the attribute definition
 * for a form definition id and column name in the config cache. getJsonValue then reads the raw
 * value with getValueForKey and converts it through the definition's base type. Loading project
 * image, location and details is passed on to the project repository. The scope named
 * SESSION_SCOPE must be open by the time the database is first needed.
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
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.errorLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.float
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

import tables.apps.Application

class ApplicationRepository(
    private val configCache: ConfigCacheInterface,
    private val projectRepositoryInterface: EBuilderProjectRepositoryInterface
) : ApplicationRepositoryInterface, DbClient {
    // Resolved lazily from the session scope
    private val configDatabase: ConfigDatabase by Computed {
        getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>()
    }
    override suspend fun getApplication(applicationId: String): Application? {
        // executeAsOneOrNull gives null when no row matches the id.
        return configDatabase.applicationQueries.getApplicationsById(applicationId).executeAsOneOrNull()
    }

    override suspend fun getFormAttributes(
        application: Application,
        attributeDefinitions: Collection<AttributeDefinitionData>
    ): Map<String, CustomFieldData> {
        val workOrderFieldData = mutableMapOf<String, CustomFieldData>()
        // An application with no form definition or no stored values yields an empty map, not
        // null.
        val formDefinitionId = application.formDefinitionId ?: return workOrderFieldData
        val valuesJson = application.valuesJson ?: return workOrderFieldData

        attributeDefinitions.filter {
            // Only top-level definitions are used, meaning those with neither a parent object nor
            // a parent id.
            it.parent == null && it.parentId == null
        }.forEach { field ->
            val data = getCustomFieldData(field.columnName, formDefinitionId, valuesJson)
            // A column with no definition cached for this form is skipped, so the map can hold
            // fewer entries than the definitions passed in. Results are keyed by column name, so a
            // repeated column name keeps the last value.
            data?.let {
                workOrderFieldData[field.columnName] = it
            }
        }
        return workOrderFieldData
    }

    override suspend fun getApplicationMapGeometry(applicationId: String): MapGeometry? {
        val application = getApplication(applicationId) ?: return null
        val formDefinitionId = application.formDefinitionId ?: return null
        val valuesJson = application.valuesJson ?: return null
        val columnName = "LOCATION"
        return getCustomFieldData(columnName, formDefinitionId.toString(), valuesJson)?.let {
            // Only a String value is parsed as geometry; a null or non-string value makes the
            // whole method return null.
            val geometry = it.value as? String ?: return null
            MapGeometry.parseJsonGeometry(geometry)
        }
    }

    override suspend fun loadApplicationImageAndLocation(applicationId: String) {
        projectRepositoryInterface.fetchProjectImageAndLocation(applicationId)
    }

    override suspend fun getApplicationFlow(applicationId: String): Flow<Application?> {
        // The flow emits again whenever the queried table changes, and each emission's row is read
        // on Dispatchers.IO.
        return configDatabase.applicationQueries.getApplicationsById(applicationId).asFlow().mapToOneOrNull(Dispatchers.IO)
    }

    override suspend fun fetchProjectDetails(applicationId: String) {
        projectRepositoryInterface.fetchProjectDetails(applicationId)
    }

    private fun getCustomFieldData(columnName: String?, formDefinitionId: String, valuesJson: ValuesJson): CustomFieldData? {
        // A form missing from the cache is treated like one with no definitions, so the result is
        // null.
        val attributeDefinitionsMap = configCache.getFormDefinitionAttributeDefinitionsCache().get(formDefinitionId) ?: mapOf()
        val attributeDefinition: AttributeDefinitionData = attributeDefinitionsMap[columnName] ?: return null
        val value: Any? = getJsonValue(attributeDefinition, valuesJson)
        return CustomFieldData(attributeDefinition, value)
    }

    private fun getJsonValue(
        attributeDefinition: AttributeDefinitionData,
        valuesJson: ValuesJson
    ): Any? {
        // Strings are converted with fromStringJsonField, and JSON elements with
        // getValueWithNullCheck. Any other non-null value, such as a number or boolean, is
        // returned unchanged; a type the definition rejects is only logged.
        var value: Any? = getValueForKey(attributeDefinition.columnName, valuesJson)
        if (value is String) {
            value = attributeDefinition.baseAbstractType.fromStringJsonField(attributeDefinition, value)
        } else if (value is JsonElement) {
            value = attributeDefinition.baseAbstractType.getValueWithNullCheck(
                attributeDefinition,
                value,
                false
            )
        } else if (value != null) {
            if (!attributeDefinition.baseAbstractType.valid(value)) {
                errorLog("Unexpected type for value of work order field: " +attributeDefinition.columnName+" expected String (we store all values as Strings internally in sqlite) found type: " + value)
            }
        }
        return value
    }

    private fun getValueForKey(key: String?, valuesJson: ValuesJson?): Any? {
        val result = valuesJson?.valuesMap?.get(key)

        // The branch order decides the Kotlin type. An unquoted 42 passes the long check first and
        // becomes 42L, and 3.5 fails the long check and becomes a Double. A quoted "42" is a
        // string and stays the text "42". A JSON null matches no branch and is returned as the
        // element itself. An array or object is returned as is, and a missing key gives null.
        return if (result is JsonPrimitive) {
            when {
                result.isString -> result.content
                result.longOrNull != null -> result.long
                result.intOrNull != null -> result.int
                result.doubleOrNull != null -> result.double
                result.floatOrNull != null -> result.float
                result.booleanOrNull != null -> result.boolean
                else -> result
            }
        } else {
            result
        }
    }
}
