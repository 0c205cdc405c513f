/*
 * Converts between the stored AttributeDefinition row and the AttributeDefinitionData model,
 * builds new rows with defaults and checks, and classifies weather fields by their label. Reading
 * a row decodes the JSON config and may rewrite type to "CODED_VALUE" while keeping the stored
 * value in originalType. Writing back stores originalType and re-encodes config, so a read then
 * write keeps the original type string. For weather fields, isWeatherField tests the label prefix,
 * getSubWeatherType picks a WeatherFieldType from the label, and setupWeatherConstraints copies a
 * Config with that type's unit and value bounds.
 */
package com.welvavex.data.repository.attributedefinition

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData.WeatherFieldType
import com.welvavex.data.repository.util.json
import com.welvavex.kmp.util.errorLog
import java.util.Locale
import kotlinx.serialization.builtins.nullable
import tables.forms.AttributeDefinition

/**
 * A null aliasName becomes an empty string. A null or blank config becomes null, and so does the
 * JSON literal null because the serializer is nullable. A malformed config string is not caught
 * here, so the decoding error reaches the caller.
 */
fun AttributeDefinition.toAttributeDefinitionData(): AttributeDefinitionData {
    return this.run attributeDefinition@{
        AttributeDefinitionData(
            active = this@attributeDefinition.active,
            aliasName = this@attributeDefinition.aliasName.orEmpty(),
            allowMultiSelect = this@attributeDefinition.allowMultiSelect,
            attributeDisplayGroup = this@attributeDefinition.attributeDisplayGroup,
            cloneable = this@attributeDefinition.cloneable,
            columnName = this@attributeDefinition.columnName,
            config = this@attributeDefinition.config
                ?.takeUnless { it.isBlank() }
                ?.let { json.decodeFromString(AttributeDefinitionData.Config.serializer().nullable, it) },
            defaultValue = this@attributeDefinition.defaultValue,
            dependentChanged = this@attributeDefinition.dependentChanged,
            description = this@attributeDefinition.description,
            instructions = this@attributeDefinition.instructions,
            editable = this@attributeDefinition.editable,
            editableInEditMode = this@attributeDefinition.editableInEditMode,
            formdefinition = this@attributeDefinition.formdefinition,
            id = this@attributeDefinition.id,
            length = this@attributeDefinition.length,
            mandatory = this@attributeDefinition.mandatory,
            mapService = this@attributeDefinition.mapService,
            parentId = this@attributeDefinition.parent,
            parseValueRegex = this@attributeDefinition.parseValueRegex,
            referenceDataTable = this@attributeDefinition.referenceDataTable,
            serverControlled = this@attributeDefinition.serverControlled,
            sortOrder = this@attributeDefinition.sortOrder,
            standout = this@attributeDefinition.standout,
            supported = this@attributeDefinition.supported,
            type = when {
                // Fields backed by a reference data table are coded values, except signature and choice-with-input fields.
                this@attributeDefinition.type == "FieldTypeSignature" -> {
                    // Signature fields keep their type even when referenceDataTable is set. This
                    // is why this case must come before the reference-table check.
                    this@attributeDefinition.type
                }
                this@attributeDefinition.type == "FieldTypeChoiceWithInput" -> {
                    this@attributeDefinition.type
                }
                // Both null and "" count as no table. For example, "FieldTypeString" with table
                // "x" becomes "CODED_VALUE", while "FieldTypeChoiceWithInput" with table "x" stays
                // unchanged.
                !this@attributeDefinition.referenceDataTable.isNullOrEmpty() -> {
                    "CODED_VALUE"
                }
                else ->
                    this@attributeDefinition.type
            },
            originalType = this@attributeDefinition.type,
            version = this@attributeDefinition.version,
            visibility = this@attributeDefinition.visibility,
            weighting = this@attributeDefinition.weighting,
            script = this@attributeDefinition.script,
        )
    }
}

/**
 * Writes originalType rather than type, so "CODED_VALUE" is never stored. The parent object's id
 * takes priority over parentId. A null formdefinition is stored as "", and an empty aliasName
 * stays "" rather than going back to null.
 */
fun AttributeDefinitionData.toAttributeDefinition(): AttributeDefinition = AttributeDefinition(
    active = this.active,
    aliasName = this.aliasName,
    allowMultiSelect = this.allowMultiSelect,
    attributeDisplayGroup = this.attributeDisplayGroup,
    cloneable = this.cloneable,
    columnName = this.columnName,
    config = this.config?.let {
        // A null config gives a null column instead of the text "null", because the let block is
        // skipped.
        json.encodeToString(AttributeDefinitionData.Config.serializer().nullable, it)
    },
    defaultValue = this.defaultValue,
    dependentChanged = this.dependentChanged,
    description = this.description,
    editable = this.editable,
    editableInEditMode = this.editableInEditMode,
    formdefinition = this.formdefinition.orEmpty(),
    id = this.id,
    length = this.length,
    mandatory = this.mandatory,
    mapService = this.mapService,
    parent = this.parent?.id ?: this.parentId,
    parseValueRegex = this.parseValueRegex,
    referenceDataTable = this.referenceDataTable,
    serverControlled = this.serverControlled,
    sortOrder = this.sortOrder,
    supported = this.supported,
    type = this.originalType,
    version = this.version,
    visibility = this.visibility,
    weighting = this.weighting,
    instructions = this.instructions,
    standout = this.standout,
    script = this.script,
)

/**
 * Builds a new row whose defaults are a supported, visible, active "FieldTypeString" with
 * sortOrder 1 and version 1. The checks below run on the built row before it is returned.
 */
fun newAttributeDefinition(
    aliasName: String? = null,
    allowMultiSelect: Boolean = false,
    attributeDisplayGroup: String? = null,
    cloneable: Boolean = false,
    columnName: String,
    config: String? = null,
    defaultValue: String? = null,
    dependentChanged: String? = null,
    description: String? = null,
    editable: Boolean = false,
    editableInEditMode: Boolean = false,
    formdefinition: String,
    id: String,
    length: Long = 0L,
    mandatory: Boolean = false,
    mapService: String? = null,
    parent: String? = null,
    parseValueRegex: String? = null,
    referenceDataTable: String? = null,
    serverControlled: Boolean = false,
    sortOrder: Long = 1L,
    supported: Boolean = true,
    type: String = "FieldTypeString",
    version: Long? = 1L,
    visibility: Boolean = true,
    active: Boolean = true,
    weighting: Double? = null,
    instructions: String? = null,
    standout: Boolean = false,
    script: String? = null,
): AttributeDefinition {
    return AttributeDefinition(
        active = active,
        aliasName = aliasName,
        allowMultiSelect = allowMultiSelect,
        attributeDisplayGroup = attributeDisplayGroup,
        cloneable = cloneable,
        columnName = columnName,
        config = config,
        defaultValue = defaultValue,
        dependentChanged = dependentChanged,
        description = description,
        editable = editable,
        editableInEditMode = editableInEditMode,
        formdefinition = formdefinition,
        id = id,
        length = length,
        mandatory = mandatory,
        mapService = mapService,
        parent = parent,
        parseValueRegex = parseValueRegex,
        referenceDataTable = referenceDataTable,
        serverControlled = serverControlled,
        sortOrder = sortOrder,
        supported = supported,
        type = type,
        version = version,
        visibility = visibility,
        weighting = weighting,
        instructions = instructions,
        standout = standout,
        script = script,
    ).also {
        // Throws IllegalArgumentException when a display group is set together with a parent, so
        // an attribute with a display group must have no parent.
        if (it.attributeDisplayGroup != null) require(it.parent == null)
        // String array fields are expected to allow multi select; otherwise the configuration is logged as invalid.
        if (it.type == "FieldTypeStringArray" && it.allowMultiSelect == false) {
            // This only logs the problem: the row is still returned with multi select disabled.
            errorLog("${it.type} cannot have multi select disabled, invalid configuration")
        }
    }
}

fun isWeatherField(label: String): Boolean {
    // Lowercasing with Locale.ROOT keeps the match independent of the device locale. For example,
    // "Weather_Humidity" gives true.
    return label.lowercase(Locale.ROOT).startsWith("weather_")
}

fun getSubWeatherType(label: String): WeatherFieldType {
    val labelLC = label.lowercase(Locale.ROOT)
    // Matches a substring anywhere in the label, and the first branch that matches wins. The label
    // does not need to start with "weather_": "site_weather_humidity" gives Humidity even though
    // isWeatherField returns false for it. A label such as "weather_uv" falls through to Unknown.
    return when {
        labelLC.contains("weather_" + "location_city_state") ->
            WeatherFieldType.LocationCityState

        labelLC.contains("weather_" + "temp_f") ->
            WeatherFieldType.TemperatureF

        labelLC.contains("weather_" + "temp_c") ->
            WeatherFieldType.TemperatureC

        labelLC.contains("weather_" + "temp_lowhigh_f") ->
            WeatherFieldType.TemperatureHighLowF

        labelLC.contains("weather_" + "temp_lowhigh_c") ->
            WeatherFieldType.TemperatureHighLowC

        labelLC.contains("weather_" + "conditions") ->
            WeatherFieldType.Condition

        labelLC.contains("weather_" + "precipitation_inches") ->
            WeatherFieldType.PrecipitationInches

        labelLC.contains("weather_" + "precipitation_mm") ->
            WeatherFieldType.PrecipitationMM

        labelLC.contains("weather_" + "precipitation_percent") ->
            WeatherFieldType.PrecipitationPercent

        labelLC.contains("weather_" + "humidity") ->
            WeatherFieldType.Humidity

        labelLC.contains("weather_" + "windspeed_mph") ->
            WeatherFieldType.WindSpeedMPH

        labelLC.contains("weather_" + "windspeed_kph") ->
            WeatherFieldType.WindSpeedKPH

        labelLC.contains("weather_" + "winddirection") ->
            WeatherFieldType.WindDirection

        else ->
            WeatherFieldType.Unknown
    }
}

/**
 * Returns a copy, so the receiver is unchanged. The unit always comes from the enum. Only Humidity
 * and PrecipitationPercent get bounds, "0" to "100" as strings. Every other type sets both bounds
 * to null, which replaces any earlier values.
 */
fun AttributeDefinitionData.Config.setupWeatherConstraints(weatherFieldType: WeatherFieldType): AttributeDefinitionData.Config {
    val unit = weatherFieldType.unit

    val maxValue = when (weatherFieldType) {
        WeatherFieldType.Humidity -> "100"
        WeatherFieldType.PrecipitationPercent -> "100"
        else -> null
    }
    val minValue = when (weatherFieldType) {
        WeatherFieldType.Humidity -> "0"
        WeatherFieldType.PrecipitationPercent -> "0"
        else -> null
    }
    return this.copy(weatherFieldType = weatherFieldType, fieldUnit = unit, maxValue = maxValue, minValue = minValue)
}
