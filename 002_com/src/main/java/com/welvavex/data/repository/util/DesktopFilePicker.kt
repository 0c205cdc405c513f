/*
 * Lets the user pick one file through a modal AWT dialog, copies it into the app's files directory
 * under a timestamped name, and reports the copy through a stored callback. handleOnFileSelected
 * must run before openFilePicker, or the default no-op callback drops the result. openFilePicker
 * keeps the target, shows the dialog on an IO coroutine, and hands back a DocumentResult holding
 * one DocumentInfo. Any exception, including one from a cancelled dialog, is only logged, and then
 * the callback is not called.
 */
package com.welvavex.data.repository.util

import androidx.compose.runtime.Composable
import com.welvavex.kmp.util.errorLog
import com.welvavex.storage.FileDependenciesHelperInterface
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import unnamed.FILE_PATH_SEPARATOR

class DesktopFilePicker(
    private val fileDependenciesHelper: FileDependenciesHelperInterface,
) : PlatformFilePicker {

    /**
     * Holds the picked name first, then the timestamped copy name built from it.
     */
    private var file: String = ""
    private var onCompletion: (DocumentResult) -> Unit = {}
    private var documentActionTarget: DocumentActionTarget? = null

    @Composable
    override fun handleOnFileSelected(onCompletion: (DocumentResult) -> Unit) {
        this.onCompletion = onCompletion
    }

    override fun openFilePicker(documentActionTarget: DocumentActionTarget?) {
        this.documentActionTarget = documentActionTarget
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.IO) { }
            val dialog = java.awt.FileDialog(Frame(), "Select a file", java.awt.FileDialog.LOAD)
            dialog.isMultipleMode = false
            // Blocks this coroutine until the user closes the dialog.
            dialog.isVisible = true
            try {
                file = dialog.file
                val extension = getFileExtension(dialog.file)
                val fileNameWithExtension = checkNotNull(dialog.file)
                val fileName = excludeExtension(fileNameWithExtension)
                val fileStorage = fileDependenciesHelper.fileStorage
                val selectedFilePath = dialog.directory + FILE_PATH_SEPARATOR + file
                val directory = fileStorage.getFilesDir()
                // Store the copy under a timestamped name inside the app's files directory
                file = fileName.plus("-")
                    .plus(Clock.System.now().epochSeconds)
                    .plus(".")
                    .plus(extension)
                // For report.pdf picked at epoch second 100, the copy is named report-100.pdf.
                val sourceFile = File(selectedFilePath)
                val destinationFile = File(directory + FILE_PATH_SEPARATOR + file)
                // With overwrite off, an existing file of the same name, such as from a second
                // pick of that file within one second, throws and lands in the catch.
                sourceFile.copyTo(destinationFile, overwrite = false)
                val filePath = directory
                    .plus(FILE_PATH_SEPARATOR)
                    .plus(file)
                val documentInfoList = DocumentInfo(
                    filePath = filePath,
                    fileName = fileName,
                    fileExtension = extension ?: "",
                    null,
                )

                // Runs on the IO thread that showed the dialog, not on the UI thread.
                onCompletion.invoke(
                    DocumentResult(
                        fileDetailsList = listOf(documentInfoList),
                        null,
                        originatorTarget = documentActionTarget
                    )
                )
            } catch (e: Exception) {
                errorLog("Exception at picking a file: ", e)
            }
        }
    }
}
