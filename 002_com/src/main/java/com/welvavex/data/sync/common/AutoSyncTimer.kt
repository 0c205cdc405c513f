package com.welvavex.data.sync.common

import com.welvavex.kmp.util.info
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Auto sync timer class.
 * @param afterDelayInSeconds Delay in seconds between each execution of the task.
 * @param task Task to be executed.
 * @param periodic If true, the task will be executed periodically. If false, the task will be executed only once.
 * @param cancellationHandler Handler to be invoked when the timer is cancelled.
 * @param timerScope Scope in which the timer is run. (This is different from Koin scope)
 */

class AutoSyncTimer(private val afterDelayInSeconds: Long, val task: suspend () -> Unit, private val periodic: Boolean = true, private val cancellationHandler:suspend ()->Unit = {}, private val timerScope: CoroutineScope){
    private var timerState : TIMERSTATE = TIMERSTATE.STOPPED
    // The timer starts on construction; there is no separate start call.
    init {
        timerState = TIMERSTATE.STARTED
        // If the scope is already cancelled, nothing is launched, though the state still reads
        // STARTED.
        if(timerScope.isActive)
        {
            timerScope.launch{
                runTimer()
            }
        }
        else{
            info("SYNC: Timer scope is not active, not starting timer.")
        }
    }

    private suspend fun runTimer(){
        if(timerState == TIMERSTATE.STARTED){
            if(periodic){
                // The delay comes before each run, so the first run happens after
                // afterDelayInSeconds, e.g. 30 gives 30000 ms. Runs are sequential, so the real
                // interval is the delay plus the task time.
                while(timerState != TIMERSTATE.STOPPED && timerState != TIMERSTATE.CANCELLED){
                    delay(afterDelayInSeconds * ONE_SECOND_IN_MILLIS)
                    if(timerScope.isActive) {
                        info("Executing periodic task in AutoSyncTimer")
                        task()
                    }
                }
            }
            else{
                delay(afterDelayInSeconds * ONE_SECOND_IN_MILLIS)
                if(timerScope.isActive) {
                    info("Executing task in AutoSyncTimer")
                    task()
                }
            }
        }
    }

    public suspend fun cancelTimer(){
        timerState = TIMERSTATE.CANCELLED
        // This cancels the whole scope, so any other coroutines launched in it stop too and the
        // scope cannot be reused.
        timerScope.cancel()
        cancellationHandler()
    }
}
