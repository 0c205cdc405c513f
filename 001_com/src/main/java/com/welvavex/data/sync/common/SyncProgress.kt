/*
 * Publishes sync progress to one process-wide state flow that observers can collect, reading the
 * status and silent flag from the given SyncState. Text and percent updates take effect only while
 * the status is INPROGRESS. They merge into the current event, so its other fields carry over. The
 * fail, complete and cancel calls replace the whole event with an empty message and zero percent.
 * Only completeSync changes the status itself; the others report whatever status SyncState already
 * holds, so callers set it first.
 */
package com.welvavex.data.sync.common

import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class SyncProgress(private val syncState: SyncState) {

    companion object {
        /**
         * Shared by every SyncProgress instance, so each instance overwrites the same latest event
         * and it outlives any single sync.
         */
        val syncEventFlow = MutableStateFlow(SyncEventStatus())
    }

    /**
     * Unlike the percent path, this does not skip silent runs; it copies isRunSilently into the
     * event instead. It is ignored unless the status is INPROGRESS.
     */
    private suspend fun emitSyncProgress(progressMessage: String) {
        info("SyncProgress: [$progressMessage] silent: ${syncState.isRunSilently}")
        if (syncState.syncStatus.value == SyncStatus.INPROGRESS) {
            withContext(Dispatchers.Default) {

                syncEventFlow.update { currentState ->
                    currentState.copy(syncState.syncStatus.value, progressMessage, currentState.percentComplete, currentState.optionalFailureMessage, syncState.isRunSilently)
                }
            }
        }
    }

    suspend fun syncFailed() {
        info("SyncProgress: syncFailed")
        withContext(Dispatchers.Default) {
            syncEventFlow.emit(
                    SyncEventStatus(
                            syncState.syncStatus.value,
                            "",
                            0f,
                            isRunSilently = syncState.isRunSilently
                    )
            )
        }
    }

    suspend fun completeSync() {
        info("SyncProgress: completeSync")
        withContext(Dispatchers.Default) {
            // Set before the event is built so that the emitted status reads COMPLETE.
            syncState.syncStatus.value = SyncStatus.COMPLETE
            syncEventFlow.emit(
                    SyncEventStatus(
                            syncState.syncStatus.value,
                            "",
                            0f,
                            isRunSilently = syncState.isRunSilently
                    )
            )
        }
    }

    suspend fun cancelSync() {
        info("SyncProgress: cancelSync")
        withContext(Dispatchers.Default) {
            syncEventFlow.emit(
                    SyncEventStatus(
                            syncState.syncStatus.value,
                            "",
                            0f,
                            isRunSilently = syncState.isRunSilently
                    )
            )
        }
    }

    suspend fun showSyncProgress(progressMessage: String) {
        emitSyncProgress(progressMessage)
    }

    suspend fun updatePercentComplete(percent: Float) {
        if (!syncState.isRunSilently) {
            if (syncState.syncStatus.value == SyncStatus.INPROGRESS) {
                withContext(Dispatchers.Default) {
                    syncEventFlow.update { currentState ->
                        currentState.copy(syncState.syncStatus.value, currentState.message, percent, currentState.optionalFailureMessage, syncState.isRunSilently)
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh event, so message and percent take the SyncEventStatus defaults rather than
     * carrying over. Nothing is emitted in silent mode.
     */
    suspend fun emitOptionalFailureMessage(message : String) {
        info("SyncProgress: emitOptionalFailureMessage $message silent: ${syncState.isRunSilently}")
        if (!syncState.isRunSilently) {
            withContext(Dispatchers.Default) {
                warn("Emitting the error Message on an Sync exception")
                syncEventFlow.emit(
                        SyncEventStatus(
                                syncState.syncStatus.value,
                                optionalFailureMessage = message
                        )
                )
            }
        }
    }
}
