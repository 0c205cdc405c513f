/*
 * Reports a web service failure as an IOException, tagged with an ErrorStatus category and an
 * optional message meant for the user. Callers can check errorStatus.isUnauthorized to tell
 * authorization failures apart from others. Both shorter constructors delegate to the first one
 * and leave uiMessage null.
 */
package com.welvavex.data.sync.common

import java.io.IOException

class WebServiceException : IOException {
    val errorStatus: ErrorStatus
    /**
     * Stays 0 unless the five-argument constructor sets it, and the private setter keeps it fixed
     * after that.
     */
    var responseCode = 0
        private set
    val uiMessage: String?

    constructor(errorStatus: ErrorStatus, uiMessage: String?, message: String?, cause: Throwable?) : super(
        message.toString(), cause) {
        this.errorStatus = errorStatus
        this.uiMessage = uiMessage
    }

    constructor(errorStatus: ErrorStatus, message: String?) : this(errorStatus, null, message, null)

    constructor(errorStatus: ErrorStatus, message: String?, cause: Throwable?) : this(
        errorStatus, null, message, cause)

    constructor(errorStatus: ErrorStatus, responseCode: Int, uiMessage: String?, message: String?, cause: Throwable?)
            : super(message.toString(), cause) {
        this.responseCode = responseCode
        this.errorStatus = errorStatus
        this.uiMessage = uiMessage
    }

    /**
     * isUnauthorized is true only for the UNAUTHORIZED_* entries and FORBIDDEN, except
     * UNAUTHORIZED_ZENBEMEX, which keeps the default false.
     */
    enum class ErrorStatus(val isUnauthorized: Boolean = false) {
        SUCCESS,
        FAILURE,
        UNAUTHORIZED_UNKNOWN(true),
        UNAUTHORIZED_INVALID_CREDENTIALS(true),
        UNAUTHORIZED_DISABLED(true),
        UNAUTHORIZED_LOCKED(true),
        UNAUTHORIZED_PASSWORD_EXPIRED(true),
        UNAUTHORIZED_URL(true),
        FORBIDDEN(true),
        TIMEOUT,
        ERROR_TRANSIENT,
        ERROR_PERMANENT,
        CANCELLED,
        UNAUTHORIZED_ZENBEMEX,
        UNKNOWN,
        NOT_FOUND,
        LICENSE_NOT_ACCEPTED,
        FILE_ALREADY_OPENED,
        RM_ESSENTIAL_ERROR,
        SSO_CONFIG_IDP_REMOVED
    }
}
