/*
 * Opens a platform file picker and reports the chosen document through a composable callback.
 */
package com.welvavex.data.repository.util

import androidx.compose.runtime.Composable

interface PlatformFilePicker {
    fun openFilePicker(documentActionTarget: DocumentActionTarget?)

    @Composable
    fun handleOnFileSelected(onFileSelected: (DocumentResult) -> Unit)
}
