package com.welvavex.data.sync.common

import com.welvavex.data.sync.unitysync.SyncTaskParams

/**
 * This class is to identify the status of the task result
 * @param status [WebServiceException.ErrorStatus] status of the result
 * @param optional boolean value indicates if the task is optional
 * @param message [String] or null
 * @param followOnTasks [List]<[SyncTaskParams]> or null
 */
data class SimpleTaskResult(
    val status: WebServiceException.ErrorStatus,
    val optional: Boolean = false,
    val message: String? = null,
    val followOnTasks: List<SyncTaskParams>? = null
) {
    /**
     * Shared results that carry only a status, with no message or follow-on tasks, and are not
     * optional.
     */
    companion object {
        val SUCCESS = SimpleTaskResult(WebServiceException.ErrorStatus.SUCCESS)
        val FAILURE = SimpleTaskResult(WebServiceException.ErrorStatus.FAILURE)
        val CANCELLED = SimpleTaskResult(WebServiceException.ErrorStatus.CANCELLED)
        val ERROR = "ERROR"
        val ERROR_SEPARATOR = "|"
    }

    /**
     * Any status other than SUCCESS counts as an error, including CANCELLED.
     */
    fun isError(): Boolean {
        return status != WebServiceException.ErrorStatus.SUCCESS
    }
}
