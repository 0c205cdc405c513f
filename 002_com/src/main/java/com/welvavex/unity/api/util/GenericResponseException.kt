/*
 * A ResponseException subtype shaped like ClientRequestResponseException, holding a failed
 * response and its cached body text.
 */
package com.welvavex.unity.api.util

import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.HttpResponse

class GenericResponseException(response: HttpResponse, cachedResponseText: String) :
    ResponseException(response, cachedResponseText)
