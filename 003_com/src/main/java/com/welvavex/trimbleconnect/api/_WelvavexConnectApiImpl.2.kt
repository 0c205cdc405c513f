package com.welvavex.trimbleconnect.api

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

/**
 * Builds the API from this Ktorfit's base URL, HTTP client and converters.
 */
internal fun Ktorfit.createWelvavexConnectApi(): WelvavexConnectApi {
    return _WelvavexConnectApiImpl(this.baseUrl, this.httpClient, KtorfitConverterHelper(this))
}
