/*
 * Exception with a fixed message telling the user to retry later.
 */
package com.welvavex.data.sync.ebuildersync

class WorkflowServerOperationFailed : Exception("Workflow server operation failed, please try again later.")
