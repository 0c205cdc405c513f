/*
 * Holds the current snackbar in a StateFlow: showSnackbar publishes the given state, and
 * hideSnackbar replaces it with an all-default, typeless state.
 */
package com.welvavex.data.repository.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SnackbarUtil {
    private val isSnackbarVisibleState =
        MutableStateFlow(SnackbarState(message = "", type = SnackbarType.SUCCESS))
    val isSnackbarVisible: StateFlow<SnackbarState> = isSnackbarVisibleState

    fun showSnackbar(data: SnackbarState) {
        isSnackbarVisibleState.value = data
    }

    fun hideSnackbar() {
        isSnackbarVisibleState.value = SnackbarState()
    }
}
