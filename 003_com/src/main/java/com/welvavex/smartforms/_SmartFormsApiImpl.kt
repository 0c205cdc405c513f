/*
 * Builds a SmartFormsApi from a Ktorfit instance's base URL, HTTP client and converters.
 */
package com.welvavex.smartforms

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

fun Ktorfit.createSmartFormsApi(): SmartFormsApi =
    _SmartFormsApiImpl(baseUrl, httpClient, KtorfitConverterHelper(this))
