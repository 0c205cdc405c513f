/*
 * Builds a new XweatherApi implementation from a Ktorfit instance's base URL and HTTP client.
 */
@file:JvmName("_XweatherApiImplKt")

package com.welvavex.weather

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

public fun Ktorfit.createXweatherApi(): XweatherApi {
    return _XweatherApiImpl(baseUrl, httpClient, KtorfitConverterHelper(this))
}
