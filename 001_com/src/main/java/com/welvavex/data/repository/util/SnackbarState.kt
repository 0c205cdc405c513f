/*
 * Data for one snackbar; nonce defaults to creation time in milliseconds, so identical states made
 * at different moments compare unequal.
 */
package com.welvavex.data.repository.util

import dev.icerock.moko.resources.StringResource
import kotlinx.datetime.Clock

data class SnackbarState(
    val messageResource: StringResource? = null,
    val message: String? = null,
    val type: SnackbarType? = null,
    val showIcon: Boolean = false,
    val nonce: Long = Clock.System.now().toEpochMilliseconds()
)
