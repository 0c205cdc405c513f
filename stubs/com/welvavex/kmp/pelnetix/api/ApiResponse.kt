// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api): the
// configuration of the client, the envelope every call answers with (status 0 is success, the
// value, error and warning messages), and the helpers that read its messages.
package com.welvavex.kmp.pelnetix.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Where the client sends its calls: the pelnetix server's base address. */
data class ApiConfiguration(val baseUrl: String)

/** One message the server sent with a response. */
@Serializable
data class ResponseMessage(val code: String? = null, val name: String? = null, val displayText: String? = null)

/** The envelope of a response without a value. */
@Serializable
open class BaseApiResponse {
    var status: Int = 0
    var errorMessages: List<ResponseMessage>? = null
    var warningMessages: List<ResponseMessage>? = null
    var message: String? = null

    override fun toString(): String =
        "${this::class.simpleName}(status=$status, errorMessages=$errorMessages, warningMessages=$warningMessages)"
}

/** The envelope of a response that carries a value. */
@Serializable
open class ApiResponse<T> : BaseApiResponse() {
    var value: T? = null

    override fun toString(): String = "ApiResponse(status=$status, value=$value, errorMessages=$errorMessages, warningMessages=$warningMessages)"
}

/** The error texts one per line, or the warning texts when there are no error texts. */
fun BaseApiResponse.getErrorOrWarningMessages(): String? {
    val errors = errorMessages?.mapNotNull { it.displayText }?.joinToString("\n")
    return if (errors.isNullOrEmpty()) warningMessages?.mapNotNull { it.displayText }?.joinToString("\n") else errors
}

@get:JvmName("errorOrWarningMessagesValue")
val BaseApiResponse.errorOrWarningMessages: String?
    get() = getErrorOrWarningMessages()

/** The JSON format of the pelnetix server: unknown fields are skipped, absent ones keep their defaults. */
val PelnetixJson: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
    explicitNulls = false
    encodeDefaults = true
}
