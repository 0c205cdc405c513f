/*
 * Lets Ktorfit obtain XweatherApi through its ClassProvider interface, returning a fresh
 * implementation bound to that Ktorfit's base URL, client and converter helper.
 */
package com.welvavex.weather

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.ClassProvider
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

public class _XweatherApiProvider : ClassProvider<XweatherApi> {
    public override fun create(_ktorfit: Ktorfit): XweatherApi =
            _XweatherApiImpl(_ktorfit.baseUrl, _ktorfit.httpClient, KtorfitConverterHelper(_ktorfit))
}
