/*
 * Lets Ktorfit obtain MapApi instances through its ClassProvider interface. Each create call
 * builds a new implementation from the given Ktorfit's base URL, HTTP client and a converter
 * helper tied to it.
 */
package com.welvavex.unity.api.mapApi

import androidx.compose.runtime.internal.StabilityInferred
import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.ClassProvider
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

@StabilityInferred(parameters = 1)
public class _MapApiProvider : ClassProvider<MapApi> {
    override fun create(_ktorfit: Ktorfit): MapApi = _MapApiImpl(_ktorfit.baseUrl, _ktorfit.httpClient,
            KtorfitConverterHelper(_ktorfit))
}
