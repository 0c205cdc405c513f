/*
 * Lists the lifecycle states that an operation's running hook reports.
 */
package com.welvavex.data.repository.util

enum class OperationStatus {
    PENDING, RUNNING, SUCCESS, FAILURE
}
