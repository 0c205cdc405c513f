/*
 * Holds the current snackbar state in a StateFlow for observers; showSnackbar replaces it, and
 * hideSnackbar resets it to a hidden default.
 */
package com.welvavex.data.repository.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Global state for the snackbar.
 */
class SnackbarUtil {

    /**
     * Starts hidden, since showPrompt defaults to false.
     */
    private val isSnackbarVisibleState = MutableStateFlow(
        SnackbarState(
            message = "",
            type = SnackbarType.SUCCESS,
        )
    )
    val isSnackbarVisible: StateFlow<SnackbarState> get() = isSnackbarVisibleState

    fun showSnackbar(data: SnackbarState) {
        isSnackbarVisibleState.value = data
    }

    fun hideSnackbar() {
        // The fresh nonce keeps the new state unequal to earlier ones, so the StateFlow emits it.
        isSnackbarVisibleState.value = SnackbarState()
    }
}
