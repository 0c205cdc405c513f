/*
 * Converts form attribute definitions between the stored table row and the data model, and builds
 * new rows with defaults. Reading a row decodes its JSON config and may swap the visible type to
 * "CODED_VALUE", but it keeps the stored type in originalType so that writing back restores the
 * row's own type. The weather helpers work in order: isWeatherField checks a label,
 * getSubWeatherType turns it into a WeatherFieldType, and setupWeatherConstraints applies that
 * type's limits and unit to a Config.
 */
package com.welvavex.data.repository.attributedefinition

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData.Config
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData.WeatherFieldType
import com.welvavex.data.repository.util.json
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import tables.forms.AttributeDefinition

/**
 * Builds the data model from a stored row. A null aliasName becomes "", so it is written back as
 * "" rather than null.
 */
fun AttributeDefinition.toAttributeDefinitionData() = AttributeDefinitionData(
    active = active,
    aliasName = aliasName.orEmpty(),
    allowMultiSelect = allowMultiSelect,
    attributeDisplayGroup = attributeDisplayGroup,
    cloneable = cloneable,
    columnName = columnName,
    config = if (config.isNullOrBlank()) {
        // Both null and whitespace-only config strings are treated as having no config. This
        // avoids handing the decoder text it cannot parse.
        null
    } else {
        // Decoding uses the shared json instance. Malformed config text throws the serializer's
        // exception, so the conversion fails instead of returning a partial object.
        json.decodeFromString<Config?>(config!!)
    },
    defaultValue = defaultValue,
    dependentChanged = dependentChanged,
    description = description,
    editable = editable,
    editableInEditMode = editableInEditMode,
    formdefinitionId = formdefinition,
    id = id,
    length = length,
    mandatory = mandatory,
    mapService = mapService,
    parentId = parent,
    parseValueRegex = parseValueRegex,
    referenceDataTable = referenceDataTable,
    serverControlled = serverControlled,
    sortOrder = sortOrder,
    supported = supported,
    // Attributes backed by a reference table become coded values, except these types
    type = if (!referenceDataTable.isNullOrEmpty()) {
        // Worked case: type "FieldTypeString" with referenceDataTable "colors" becomes
        // "CODED_VALUE". The same table with type "FieldTypeSignature" keeps "FieldTypeSignature".
        // Both null and "" tables keep the type as it is.
        val noCodedValueTypes = listOf(
            "FieldTypeSignature",
            "FieldTypeStockItemList"
        )
        // The check is an exact, case-sensitive string match against the two listed names.
        if (type in noCodedValueTypes) type
        else "CODED_VALUE"
    } else type,
    originalType = type,
    version = version,
    visibility = visibility,
    weighting = weighting,
    instructions = instructions,
    standout = standout,
    script = script
)

/**
 * Writes the data model back as a row. The type comes from originalType, which undoes any
 * "CODED_VALUE" remap. The parent is taken from the parent object's id when that object is
 * present, and from parentId otherwise. A null formdefinition is stored as "".
 */
fun AttributeDefinitionData.toAttributeDefinition() = AttributeDefinition(
    active = active,
    aliasName = aliasName,
    allowMultiSelect = allowMultiSelect,
    attributeDisplayGroup = attributeDisplayGroup,
    cloneable = cloneable,
    columnName = columnName,
    config = config?.let {
        // A null config stays null and is not encoded as the text "null". A config read from blank
        // text therefore comes back as null, not as its original blank string.
        json.encodeToString<Config?>(
            it
        )
    },
    defaultValue = defaultValue,
    dependentChanged = dependentChanged,
    description = description,
    editable = editable,
    editableInEditMode = editableInEditMode,
    formdefinition = formdefinition.orEmpty(),
    id = id,
    length = length,
    mandatory = mandatory,
    mapService = mapService,
    parent = parent?.id ?: parentId,
    parseValueRegex = parseValueRegex,
    referenceDataTable = referenceDataTable,
    serverControlled = serverControlled,
    sortOrder = sortOrder,
    supported = supported,
    type = originalType,
    version = version,
    visibility = visibility,
    weighting = weighting,
    instructions = instructions,
    standout = standout,
    script = script
)

/**
 * Creates a row from named arguments. Only columnName, formdefinition and id have no default. The
 * config string is stored exactly as given, without being checked.
 */
internal fun newAttributeDefinition(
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
    sortOrder: Long = 1,
    supported: Boolean = true,
    type: String = "FieldTypeString",
    version : Long? = 1,
    visibility: Boolean = true,
    active: Boolean = true,
    weighting: Double? = null,
    instructions: String? = null,
    standout: Boolean = false,
    script: String? = null
): AttributeDefinition {
    // An attribute may have a parent or a display group, but not both. Passing both throws
    // IllegalArgumentException before any row is built.
    require(parent == null || attributeDisplayGroup == null)
    return AttributeDefinition(
        active = active,
        aliasName = aliasName,
        allowMultiSelect = allowMultiSelect,
        attributeDisplayGroup = attributeDisplayGroup,
        cloneable = cloneable,
        id = id,
        type = type,
        columnName = columnName,
        config = config,
        defaultValue = defaultValue,
        description = description,
        editable = editable,
        editableInEditMode = editableInEditMode,
        formdefinition = formdefinition,
        length = length,
        mandatory = mandatory,
        parent = parent,
        serverControlled = serverControlled,
        sortOrder = sortOrder,
        supported = supported,
        version = version,
        visibility = visibility,
        weighting = weighting,
        instructions = instructions,
        mapService = mapService,
        dependentChanged = dependentChanged,
        standout = standout,
        parseValueRegex = parseValueRegex,
        referenceDataTable = referenceDataTable,
        script = script
    )
}

/**
 * The prefix check ignores case, so "Weather_Temp_F" passes. "site_weather_temp_f" does not pass,
 * because the text must start the label.
 */
fun isWeatherField(label: String): Boolean =
    label.lowercase().startsWith("weather_")

fun getSubWeatherType(label: String): WeatherFieldType =
    with(label.lowercase()) {
        // Matching looks for a substring anywhere in the lowercased label, and the first branch
        // that matches wins. For example, "site_weather_humidity_2" gives Humidity. A "weather_"
        // label that matches no branch gives Unknown.
        when {
            contains("weather_location_city_state") -> WeatherFieldType.LocationCityState
            contains("weather_temp_f") -> WeatherFieldType.TemperatureF
            contains("weather_temp_c") -> WeatherFieldType.TemperatureC
            contains("weather_temp_lowhigh_f") -> WeatherFieldType.TemperatureHighLowF
            contains("weather_temp_lowhigh_c") -> WeatherFieldType.TemperatureHighLowC
            contains("weather_conditions") -> WeatherFieldType.Condition
            contains("weather_precipitation_inches") -> WeatherFieldType.PrecipitationInches
            contains("weather_precipitation_mm") -> WeatherFieldType.PrecipitationMM
            contains("weather_precipitation_percent") -> WeatherFieldType.PrecipitationPercent
            contains("weather_humidity") -> WeatherFieldType.Humidity
            contains("weather_windspeed_mph") -> WeatherFieldType.WindSpeedMPH
            contains("weather_windspeed_kph") -> WeatherFieldType.WindSpeedKPH
            contains("weather_winddirection") -> WeatherFieldType.WindDirection
            else -> WeatherFieldType.Unknown
        }
    }

/**
 * Returns a changed copy and leaves the receiver as it was. Only PrecipitationPercent and Humidity
 * get the range min "0" to max "100". Every other type gets null for both, which clears any min
 * and max the config already had.
 */
fun Config.setupWeatherConstraints(weatherFieldType: WeatherFieldType) = copy(
    min = "0".takeIf {
        weatherFieldType in listOf(
            WeatherFieldType.PrecipitationPercent,
            WeatherFieldType.Humidity
        )
    },
    max = "100".takeIf {
        weatherFieldType in listOf(
            WeatherFieldType.PrecipitationPercent,
            WeatherFieldType.Humidity
        )
    },
    unitOfMeasurement = weatherFieldType.unit,
    fieldType = weatherFieldType
)
