/*
 * Carries the outcome of a sync task as a status plus an optional payload, titles, messages and
 * flags. A result comes either from the secondary constructor, which requires a status, or from
 * one of the shared companion instances, which set only status. isError counts every status other
 * than SUCCESS as an error.
 */
package com.welvavex.data.sync.common

import com.welvavex.data.sync.common.WebServiceException.ErrorStatus
import kotlinx.datetime.LocalDateTime

class SimpleTaskResult() {
    private var timestamp: LocalDateTime? = null
    private var payload: String? = null
    private var errorTitle: Int? = null
    private var errorMessage: Int? = null
    private var title: String? = null
    private var notifyUser: Boolean = false
    private var refreshRequired: Boolean = false
    private var intentUri: String? = null
    var optional = false
    var message: String? = null
    /**
     * The no-argument constructor leaves status at FAILURE, so a bare instance reads as an error.
     */
    var status: ErrorStatus = ErrorStatus.FAILURE

    /**
     * CANCELLED and UNAUTHORIZED_ZENBEMEX also count as errors.
     */
    val isError: Boolean get() = status != ErrorStatus.SUCCESS

    constructor(
        timestamp: LocalDateTime? = null,
        status: ErrorStatus?,
        payload: String? = null,
        errorTitle: Int? = null,
        errorMessage: Int? = null,
        title: String? = null,
        message: String? = null,
        notifyUser: Boolean = false,
        refreshRequired: Boolean = false,
        showArtifactNotification: Boolean = false
    ) : this() {
        // status is nullable in the signature but is rejected at runtime with
        // IllegalArgumentException.
        if (status == null) throw IllegalArgumentException("Status must be provided")
        this.timestamp = timestamp
        this.status = status
        this.payload = payload
        this.errorTitle = errorTitle
        this.errorMessage = errorMessage
        this.title = title
        this.message = message
        this.notifyUser = notifyUser
        this.refreshRequired = refreshRequired
    }

    companion object {
        /**
         * Each of these is one shared object with mutable status, message and optional, so
         * changing a field affects every caller holding it.
         */
        val SUCCESS = SimpleTaskResult().also { it.status = ErrorStatus.SUCCESS }
        val FAILURE = SimpleTaskResult().also { it.status = ErrorStatus.FAILURE }
        val CANCELLED = SimpleTaskResult().also { it.status = ErrorStatus.CANCELLED }
        val UNAUTHORIZED_ZENBEMEX = SimpleTaskResult().also { it.status = ErrorStatus.UNAUTHORIZED_ZENBEMEX }

        val ERROR = "ERROR"
        val ERROR_SEPARATOR = "|"
    }
}
