/*
 * Runs a suspending task after a delay given in seconds, once or repeatedly, in a coroutine
 * launched on the supplied scope at construction. If the scope is already inactive, nothing is
 * launched. In periodic mode each round waits the full delay before running the task, so the first
 * run comes one delay after creation. cancelTimer cancels the whole scope, which ends the waiting
 * coroutine, and then runs the cancellation handler.
 */
package com.welvavex.data.sync.common

import com.welvavex.kmp.util.info

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AutoSyncTimer(
    private val afterDelayInSeconds: Long,
    val task: suspend () -> Unit,
    private val periodic: Boolean = true,
    private val cancellationHandler: suspend () -> Unit = {},
    private val timerScope: CoroutineScope,
) {
    private var timerState: TIMERSTATE = TIMERSTATE.STOPPED

    init {
        // Set before the launch so that the STARTED check in runTimer passes.
        timerState = TIMERSTATE.STARTED
        if (timerScope.isActive) {
            timerScope.launch {
                runTimer()
            }
        } else {
            info("SYNC: Timer scope is not active, not starting timer.")
        }
    }

    private suspend fun runTimer() {
        if (timerState == TIMERSTATE.STARTED) {
            if (periodic) {
                while (true) {
                    if (timerState == TIMERSTATE.STOPPED && timerState == TIMERSTATE.CANCELLED) {
                        break
                    }
                    // Seconds become milliseconds, so 30 gives 30000. Each new delay starts only
                    // after the task returns, and this cancellable delay is where scope
                    // cancellation ends the loop.
                    delay(afterDelayInSeconds * 1000)
                    if (timerScope.isActive) {
                        info("Executing periodic task in AutoSyncTimer")
                        task()
                    } // else do nothing as the timer scope is no longer active

                }
            } else {
                delay(afterDelayInSeconds * 1000)
                if (timerScope.isActive) {
                    info("Executing task in AutoSyncTimer")
                    task()
                } // else do nothing as the timer scope is no longer active
            }
        }
    }

    suspend fun cancelTimer() {
        timerState = TIMERSTATE.CANCELLED
        timerScope.cancel()
        cancellationHandler()
    }
}
