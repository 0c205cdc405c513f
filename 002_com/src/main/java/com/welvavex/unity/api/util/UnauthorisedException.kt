/*
 * A ResponseException subtype holding the response and the body text already read from it, passed
 * as is to its parent.
 */
package com.welvavex.unity.api.util

import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.HttpResponse

class UnauthorisedException (response: HttpResponse, cachedResponseText: String): ResponseException(
    response, cachedResponseText)
