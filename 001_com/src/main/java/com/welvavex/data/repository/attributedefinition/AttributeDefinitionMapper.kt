/*
 * Converts stored AttributeDefinition rows to and from the AttributeDefinitionData model, builds
 * new rows with defaults, and classifies weather fields by their label. Reading a row decodes its
 * JSON config with the shared json instance, turns a null alias into an empty string and reports
 * reference-data-backed fields as CODED_VALUE, while the raw type is kept in originalType. Writing
 * reverses this: config is encoded again and type comes back from originalType, so the CODED_VALUE
 * rewrite is never stored. The weather helpers are used as a chain: isWeatherField checks the
 * label, getSubWeatherType picks the kind and setupWeatherConstraints applies that kind's unit and
 * bounds to a config.
 */
package com.welvavex.data.repository.attributedefinition

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData.WeatherFieldType
import com.welvavex.data.repository.util.json
import tables.forms.AttributeDefinition

/**
 * A null or blank config gives a null config instead of being passed to the decoder. Any other
 * text is decoded as JSON, and text that is not valid JSON makes the decode fail.
 */
fun AttributeDefinition.toAttributeDefinitionData(): AttributeDefinitionData {
    return AttributeDefinitionData(
        active = this.active,
        aliasName = this.aliasName ?: "",
        allowMultiSelect = this.allowMultiSelect,
        attributeDisplayGroup = this.attributeDisplayGroup,
        cloneable = this.cloneable,
        columnName = this.columnName,
        config = this.config?.takeUnless { it.isBlank() }?.let { json.decodeFromString(it) },
        defaultValue = this.defaultValue,
        dependentChanged = this.dependentChanged,
        description = this.description,
        instructions = this.instructions,
        editable = this.editable,
        editableInEditMode = this.editableInEditMode,
        formdefinition = this.formdefinition,
        id = this.id,
        length = this.length,
        mandatory = this.mandatory,
        mapService = this.mapService,
        parentId = this.parent,
        parseValueRegex = this.parseValueRegex,
        referenceDataTable = this.referenceDataTable,
        serverControlled = this.serverControlled,
        sortOrder = this.sortOrder,
        standout = this.standout,
        supported = this.supported,
        // Fields backed by a reference data table are treated as coded values,
        // except signature and stock item list fields.
        valueType = when {
            // orEmpty lets a null table count as empty. For example, table "colors" with type
            // "FieldTypeList" becomes CODED_VALUE, table "stock" with type
            // "FieldTypeStockItemList" keeps its type, and a null table keeps "FieldTypeList".
            this.referenceDataTable.orEmpty().isNotEmpty() &&
                    this.type != "FieldTypeSignature" &&
                    this.type != "FieldTypeStockItemList" ->
                "CODED_VALUE"

            else -> this.type
        },
        originalType = this.type,
        version = this.version,
        visibility = this.visibility,
        weighting = this.weighting,
        script = this.script
    )
}

/**
 * The parent is taken from the loaded parent object's id when there is one, and from parentId
 * otherwise. A null formdefinition is stored as an empty string. An alias that was null in the row
 * comes back as an empty string after a round trip.
 */
fun AttributeDefinitionData.toAttributeDefinition() = AttributeDefinition(
    active = this.active,
    aliasName = this.aliasName,
    allowMultiSelect = this.allowMultiSelect,
    attributeDisplayGroup = this.attributeDisplayGroup,
    cloneable = this.cloneable,
    columnName = this.columnName,
    config = config?.let { json.encodeToString(it) },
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
    script = this.script
)


/**
 * Only columnName, formdefinition and id have no default. The config is stored exactly as given,
 * so the caller must pass JSON text that toAttributeDefinitionData can decode later. Passing both
 * parent and attributeDisplayGroup makes the require call throw IllegalArgumentException.
 */
@Suppress("LongParameterList")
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
    length: Long = 0,
    mandatory: Boolean = false,
    mapService: String? = null,
    parent: String? = null,
    parseValueRegex: String? = null,
    referenceDataTable: String? = null,
    serverControlled: Boolean = false,
    sortOrder: Long = 1,
    supported: Boolean = true,
    type: String = "FieldTypeString",
    version: Long? = 1,
    visibility: Boolean = true,
    active: Boolean = true,
    weighting: Double? = null,
    instructions: String? = null,
    standout: Boolean = false,
    script: String? = null
): AttributeDefinition {
    // A definition cannot have both a parent and a display group.
    require(parent == null || attributeDisplayGroup == null)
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
        script = script
    )
}

/**
 * The check ignores case and looks only at the start of the label: "Weather_Temp_F" passes, but
 * "temp_weather" does not.
 */
fun isWeatherField(label: String): Boolean {
    return label.lowercase().startsWith("weather_")
}

/**
 * The first matching substring wins, and the match can be anywhere in the lowercased label.
 * "WEATHER_WINDSPEED_KPH_2" gives WindSpeedKPH, "x_weather_humidity" gives Humidity even though
 * isWeatherField rejects it, and a label with no match gives Unknown.
 */
fun getSubWeatherType(label: String): WeatherFieldType {
    val columnName = label.lowercase()
    return when {
        columnName.contains("weather_location_city_state") -> WeatherFieldType.LocationCityState
        columnName.contains("weather_temp_f") -> WeatherFieldType.TemperatureF
        columnName.contains("weather_temp_c") -> WeatherFieldType.TemperatureC
        // "weather_temp_lowhigh_f" does not contain "weather_temp_f", so the earlier TemperatureF
        // check cannot catch these labels.
        columnName.contains("weather_temp_lowhigh_f") -> WeatherFieldType.TemperatureHighLowF
        columnName.contains("weather_temp_lowhigh_c") -> WeatherFieldType.TemperatureHighLowC
        columnName.contains("weather_conditions") -> WeatherFieldType.Condition
        columnName.contains("weather_precipitation_inches") -> WeatherFieldType.PrecipitationInches
        columnName.contains("weather_precipitation_mm") -> WeatherFieldType.PrecipitationMM
        columnName.contains("weather_precipitation_percent") -> WeatherFieldType.PrecipitationPercent
        columnName.contains("weather_humidity") -> WeatherFieldType.Humidity
        columnName.contains("weather_windspeed_mph") -> WeatherFieldType.WindSpeedMPH
        columnName.contains("weather_windspeed_kph") -> WeatherFieldType.WindSpeedKPH
        columnName.contains("weather_winddirection") -> WeatherFieldType.WindDirection
        else -> WeatherFieldType.Unknown
    }
}

/**
 * The function returns a modified copy and leaves the receiver unchanged. The unit always comes
 * from the weather type itself.
 */
fun AttributeDefinitionData.Config.setupWeatherConstraints(weatherFieldType: WeatherFieldType): AttributeDefinitionData.Config {
    return this.copy(
        weatherFieldType = weatherFieldType,
        weatherFieldUnit = weatherFieldType.unit,
        maxValue = when (weatherFieldType) {
            WeatherFieldType.PrecipitationPercent -> "100"
            WeatherFieldType.Humidity -> "100"
            else -> null
        },
        minValue = when (weatherFieldType) {
            WeatherFieldType.PrecipitationPercent -> "0"
            WeatherFieldType.Humidity -> "0"
            else -> null
        }
    )
}
