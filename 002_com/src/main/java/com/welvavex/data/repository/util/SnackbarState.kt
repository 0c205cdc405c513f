package com.welvavex.data.repository.util

import dev.icerock.moko.resources.StringResource
import kotlinx.datetime.Clock

/**
 * Represents the state of the snackbar.
 * @param showPrompt Determines if the snackbar should be shown
 * @param messageResource Resource of the message
 * @param message Message content
 * @param type Snackbar type (e.g. success, error)
 * @param showIcon Determines if icon should be shown
 * @param nonce Creation timestamp that distinguishes otherwise equal snackbar states
 * @param duration Determines the duration of the snackbar
 */
data class SnackbarState(
    val showPrompt: Boolean = false,
    val messageResource: StringResource? = null,
    val message: String? = null,
    val type: SnackbarType? = null,
    val showIcon: Boolean = false,
    val nonce: Long = Clock.System.now().toEpochMilliseconds(),
    val duration: Duration = Duration.SHORT,
)
