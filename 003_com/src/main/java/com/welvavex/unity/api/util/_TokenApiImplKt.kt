package com.welvavex.unity.api.util

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

/**
 * The TokenApi Api implementation factory.
 */
fun Ktorfit.createTokenApi(): TokenApi = _TokenApiImpl(baseUrl,
this.httpClient,
KtorfitConverterHelper(this))
