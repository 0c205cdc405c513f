/*
 * Lets Ktorfit obtain a WeatherApi through ClassProvider; each create call returns a new
 * _WeatherApiImpl bound to the given instance.
 */
package com.welvavex.weather

import androidx.compose.runtime.internal.StabilityInferred
import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.ClassProvider

@StabilityInferred(parameters = 1)
class _WeatherApiProvider : ClassProvider<WeatherApi> {
	override fun create(_ktorfit: Ktorfit): WeatherApi = _WeatherApiImpl(_ktorfit)
}
