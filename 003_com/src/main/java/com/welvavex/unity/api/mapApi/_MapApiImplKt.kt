/*
 * Creates a MapApi that sends its requests through this Ktorfit's base URL, client and converters.
 */
package com.welvavex.unity.api.mapApi

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

public fun Ktorfit.createMapApi(): MapApi = _MapApiImpl(baseUrl, httpClient,
        KtorfitConverterHelper(this))
