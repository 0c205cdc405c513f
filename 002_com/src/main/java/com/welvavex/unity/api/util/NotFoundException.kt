/*
 * A distinct ResponseException subtype that passes the response and its already-read body text
 * upward.
 */
package com.welvavex.unity.api.util

import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.HttpResponse

class NotFoundException(response: HttpResponse, cachedResponseText: String):  ResponseException(response, cachedResponseText)
