/*
 * Publishes sync progress through one flow held in the companion object, so every SyncProgress
 * instance writes to the same stream that observers collect. Each method reads the status and
 * silent flag from the injected SyncState and writes them into a SyncEventStatus on
 * Dispatchers.Default. Progress text and percent are only published while the status is
 * INPROGRESS. Completion sets COMPLETE itself, while failure and cancel report whatever status
 * SyncState already holds and clear the message and percent.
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
         * Being a StateFlow, it keeps only the latest value, so a slow collector may skip
         * intermediate progress, and an update equal to the current value is not re-emitted.
         */
        val syncEventFlow: MutableStateFlow<SyncEventStatus> = MutableStateFlow(SyncEventStatus())
    }


    private suspend fun emitSyncProgress(progressMessage: String) {
        info("SyncProgress: [$progressMessage] silent: ${syncState.isRunSilently()}")
        // Messages arriving in any other state are dropped, but silent runs still publish, with
        // the flag passed along for observers to decide.
        if (syncState.syncStatus.value == SyncStatus.INPROGRESS) {
            withContext(Dispatchers.Default) {
                syncEventFlow.update {
                    it.copy(
                        status = syncState.syncStatus.value,
                        message = progressMessage,
                        isRunSilently = syncState.isRunSilently()
                    )
                }
            }
        }
    }

    suspend fun syncFailed() {
        info("SyncProgress: syncFailed")
        withContext(Dispatchers.Default) {

            syncEventFlow.update {
                it.copy(
                    status = syncState.syncStatus.value,
                    message = "",
                    percentComplete = 0.0f,
                    isRunSilently = syncState.isRunSilently()
                )
            }
        }
    }

    suspend fun completeSync() {
        info("SyncProgress: completeSync")
        withContext(Dispatchers.Default) {
            // The status is set before the update so the copied event carries COMPLETE rather than
            // the previous state.
            syncState.syncStatus.value = SyncStatus.COMPLETE
            syncEventFlow.update {
                it.copy(
                    status = syncState.syncStatus.value,
                    message = "",
                    percentComplete = 0.0f,
                    isRunSilently = syncState.isRunSilently()
                )
            }
        }
    }


    suspend fun cancelSync() {
        info("SyncProgress: cancelSync")
        withContext(Dispatchers.Default) {

            syncEventFlow.update {
                it.copy(
                    status = syncState.syncStatus.value,
                    message = "",
                    percentComplete = 0.0f,
                    isRunSilently = syncState.isRunSilently()
                )
            }
        }
    }

    suspend fun showSyncProgress(progressMessage: String) {
        emitSyncProgress(progressMessage)
    }

    suspend fun updatePercentComplete(percent: Float) {
        // Unlike progress messages, percent updates are skipped entirely during silent runs.
        if (!syncState.isRunSilently() && syncState.syncStatus.value == SyncStatus.INPROGRESS) {
            withContext(Dispatchers.Default) {
                syncEventFlow.update {
                    // The message is not touched, so the last progress text stays paired with the
                    // new percent.
                    it.copy(
                        status = syncState.syncStatus.value,
                        percentComplete = percent,
                        isRunSilently = syncState.isRunSilently()
                    )
                }
            }
        }
    }

    suspend fun emitOptionalFailureMessage(message: String) {
        info("SyncProgress: emitOptionalFailureMessage $message silent: ${syncState.isRunSilently()}")
        if (!syncState.isRunSilently()) {
            withContext(Dispatchers.Default) {
                warn("Emitting the error Message on an Sync exception")
                // Builds a fresh event instead of copying, so message and percent revert to the
                // SyncEventStatus defaults rather than keeping earlier progress.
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
