/*
 * Lets each platform open a file picker and deliver the picked documents to a composable callback.
 */
package com.welvavex.data.repository.util

import androidx.compose.runtime.Composable

interface PlatformFilePicker {
    fun openFilePicker(
        documentActionTarget: DocumentActionTarget?,
    )

    @Composable
    fun handleOnFileSelected(onFileSelected: (result: DocumentResult) -> Unit)
}
