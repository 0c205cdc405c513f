/*
 * A place given by name, region and coordinates.
 */
package com.welvavex.data.repository.weather

data class LocalWeatherLocation(
    val name: String = "",
    val region: String = "",
    val lat: Double,
    val lon: Double,
    val cityState: String? = null
) {
    /**
     * Set once at construction, e.g. lat 40.5 and lon -3.2 give "40.5,-3.2".
     */
    val coordinates: String = "$lat,$lon"
}
