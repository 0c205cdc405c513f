package com.welvavex.data.sync.ebuildersync

/**
 * Exception class to communicate internal error
 */
object WorkflowServerOperationFailed :
    Exception("Workflow server operation failed, please try again later.")
