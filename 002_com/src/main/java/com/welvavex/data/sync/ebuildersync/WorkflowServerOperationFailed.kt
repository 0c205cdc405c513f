/*
 * A single shared exception instance for a failed workflow server operation, carrying a retry
 * message for the user.
 */
package com.welvavex.data.sync.ebuildersync

object WorkflowServerOperationFailed : Exception("Workflow server operation failed, please try again later.")
