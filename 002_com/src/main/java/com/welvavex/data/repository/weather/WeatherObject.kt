/*
 * Holds a deserialized weather response with location, current conditions and forecast, and
 * flattens it into a LocalWeatherData. currentHour picks the hour of the first forecast day whose
 * epoch is nearest the current reading's last update. toLocalWeatherData takes most fields from
 * that hour and the high/low strings from the first day's summary.
 */
package com.welvavex.data.repository.weather

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.math.abs

@Serializable
data class WeatherObject(
    val location: WeatherLocation? = null,
    @SerialName("current")
    val weatherData: CurrentWeatherData? = null,
    val forecast: Forecast? = null,
) {

    /** Hour of the first forecast day whose time is closest to the last update of the current weather. */
    fun currentHour(): Hour? {
        // An empty or missing hour list returns null here, so the get(0) below always has an
        // element.
        if (this.forecast?.forecastDay?.firstOrNull()?.hours.isNullOrEmpty()) return null
        val local = this.weatherData?.lastUpdatedEpoch ?: return null
        val timeStamp = this.forecast?.forecastDay?.firstOrNull()?.hours?.get(0)?.timeEpoch ?: return null
        var closestTimestamp: Long? = timeStamp
        var minDiff = abs(local - timeStamp)
        // Linear scan where only a strictly smaller gap replaces the best, so ties keep the
        // earlier hour; e.g. update 1000 with hours at 0 and 3600 gives gaps 1000 and 2600,
        // choosing 0.
        for (i in 1 until (this.forecast?.forecastDay?.firstOrNull()?.hours?.size ?: 0)) {
            val diff =
                abs(local - (this.forecast?.forecastDay?.firstOrNull()?.hours?.get(i)?.timeEpoch ?: return null))
            if (diff < minDiff) {
                minDiff = diff
                closestTimestamp = this.forecast?.forecastDay?.firstOrNull()?.hours?.get(i)?.timeEpoch
            }
        }
        val time = closestTimestamp ?: return null
        // Finds the hour by the chosen epoch, so if two hours share it the first one is returned.
        return this.forecast?.forecastDay?.firstOrNull()?.hours?.firstOrNull { it.timeEpoch == time }
    }

    fun temperatureHighLowF(): String? {
        val data = this.forecast?.forecastDay?.firstOrNull()?.day ?: return null
        // The low comes before the high.
        return "${data.mintempF}°L / ${data.maxtempF}°H"
    }

    fun temperatureHighLowC(): String? {
        val data = this.forecast?.forecastDay?.firstOrNull()?.day ?: return null
        return "${data.mintempC}°L / ${data.maxtempC}°H"
    }

    fun toLocalWeatherData(): LocalWeatherData {
        // If no current hour is found, both temperatures fall back to 0.0 while the other hour
        // fields stay null.
        return LocalWeatherData(
            locationCityState = this.location?.cityState,
            temperatureF = this.currentHour()?.tempF ?: 0.0,
            temperatureC = this.currentHour()?.tempC ?: 0.0,
            temperatureHighLowF = this.temperatureHighLowF(),
            temperatureHighLowC = this.temperatureHighLowC(),
            condition = this.currentHour()?.condition?.text,
            precipitationInches = this.currentHour()?.precipIn,
            precipitationMM = this.currentHour()?.precipMm,
            precipitationPercent = this.currentHour()?.chanceOfRain,
            humidity = this.currentHour()?.humidity,
            windSpeedMPH = this.currentHour()?.windMph,
            windSpeedKPH = this.currentHour()?.windKph,
            windDirection = this.currentHour()?.windDir);
    }
}
