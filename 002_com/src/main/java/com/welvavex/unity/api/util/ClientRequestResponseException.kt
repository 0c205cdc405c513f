/*
 * Wraps a failed Ktor HTTP response and its already-read body text as a ResponseException subtype.
 */
package com.welvavex.unity.api.util

import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.HttpResponse

class ClientRequestResponseException(response: HttpResponse, cachedResponseText: String) :
    ResponseException(response, cachedResponseText)
