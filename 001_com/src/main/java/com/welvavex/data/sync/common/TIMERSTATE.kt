/*
 * Enumerates three timer states: started, stopped and cancelled.
 */
package com.welvavex.data.sync.common

enum class TIMERSTATE {
    STARTED,
    STOPPED,
    CANCELLED
}
