/*
 * Checks the weather and weather-search commands against the server's weather data by comparing
 * the printed data classes.
 */
package com.welvavex.device

import com.welvavex.ProgramTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The weather at a place, and the search for places by name or postal code. */
class WeatherTest : ProgramTest() {

    @Test
    fun `the weather at a position is the nearest place's conditions with the day's highs and lows`() {
        val weather = run("weather 45.4,-75.7").single()

        // Worked: -8 °C is 17.6 °F, the low of -12 °C is 10.4 °F and the high of -4 °C is 24.8 °F.
        // 0.4 mm rounds to 0.02 inches, and 18 km/h rounds to 11 mph.
        assertEquals("LocalWeatherData(locationCityState=Ottawa, ON, CA, temperatureF=17.6, temperatureC=-8.0, " +
            "temperatureHighLowF=10.4°L / 24.8°H, temperatureHighLowC=-12.0°L / -4.0°H, condition=Light Snow, " +
            "precipitationInches=0.02, precipitationMM=0.4, precipitationPercent=40.0, humidity=78.0, windSpeedMPH=11.0, " +
            "windSpeedKPH=18.0, windDirection=W)", weather)
    }

    @Test
    fun `places are found by the start of their name, and by a US or Canadian postal code`() {
        val ottawa = "[LocalWeatherLocation(name=ottawa, region=ca, lat=45.42153, lon=-75.69719, cityState=Ottawa, ON, CA)]"
        assertEquals(listOf(ottawa), run("weather-search Ott"))
        // A Canadian postal code, space included, finds the same place as the name prefix Ott.
        assertEquals(listOf(ottawa), run("weather-search K1A 0B1"))
        assertTrue(run("weather-search 80301").single().contains("cityState=Boulder, CO, US"))
    }

    @Test
    fun `a place the weather service does not know has no weather, and a name or postal code that matches nothing finds no place`() {
        // An unknown place still yields a weather object, with a null place and zero values.
        assertTrue(run("weather Atlantis").single().startsWith("LocalWeatherData(locationCityState=null, temperatureF=0.0"))
        assertEquals(listOf("[]"), run("weather-search Atlantis"))
        assertEquals(listOf("[]"), run("weather-search 99999"))
    }
}
