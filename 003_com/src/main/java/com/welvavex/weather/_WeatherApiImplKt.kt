/*
 * Adds an extension on Ktorfit that builds WeatherApi from the instance's own base URL and client.
 */
@file:JvmName("_WeatherApiImplKt")

package com.welvavex.weather

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

public fun Ktorfit.createWeatherApi(): WeatherApi = _WeatherApiImpl(baseUrl, httpClient,
    KtorfitConverterHelper(this))
