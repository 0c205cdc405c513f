/*
 * Holds an empty serializable Config class and a weather field enum whose entries may carry a
 * display unit, read through getUnit.
 */
package com.welvavex.data.repository.attributedefinition

import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent

class AttributeDefinitionData : KoinComponent {

    @Serializable
    class Config

    /**
     * Units are not unique per entry: TemperatureF and TemperatureHighLowF both give "°F", and
     * unitless entries such as Condition default to null.
     */
    enum class WeatherFieldType(private val unit: String? = null) {
        LocationCityState,
        TemperatureF(unit = "°F"),
        TemperatureC(unit = "°C"),
        TemperatureHighLowF(unit = "°F"),
        TemperatureHighLowC(unit = "°C"),
        Condition,
        PrecipitationInches(unit = "In"),
        PrecipitationMM(unit = "mm"),
        PrecipitationPercent(unit = "%"),
        Humidity(unit = "%"),
        WindSpeedMPH(unit = "mph"),
        WindSpeedKPH(unit = "kph"),
        WindDirection,
        Unknown;

        /**
         * Returns null for unitless entries.
         */
        fun getUnit(): String? {
            return unit
        }
    }
}
