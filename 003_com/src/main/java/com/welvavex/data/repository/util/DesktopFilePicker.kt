/*
 * Lets the user pick one file through an AWT dialog on a background coroutine, copies it into the
 * app's files directory under a time-stamped name, and reports that copy to a stored callback.
 * handleOnFileSelected must run before openFilePicker, because until then the callback does
 * nothing. The action target given to openFilePicker is passed back unchanged in the result.
 */
package com.welvavex.data.repository.util

import androidx.compose.runtime.Composable
import com.welvavex.kmp.util.errorLog
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.storage.FileStorage
import java.awt.FileDialog
import java.awt.Frame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import unnamed.FILE_PATH_SEPARATOR

class DesktopFilePicker(
    private val fileDependenciesHelper: FileDependenciesHelperInterface
) : PlatformFilePicker {
    private var file: String = ""
    /**
     * Each handleOnFileSelected call replaces this, so a later pick reports to the most recent
     * callback.
     */
    private var onCompletion: (result: DocumentResult) -> Unit = {}
    private var documentActionTarget: DocumentActionTarget? = null

    @Composable
    override fun handleOnFileSelected(onCompletion: (result: DocumentResult) -> Unit) {
        this.onCompletion = onCompletion
    }

    override fun openFilePicker(documentActionTarget: DocumentActionTarget?) {
        this.documentActionTarget = documentActionTarget
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.IO) {
            }

            val dialogFile = FileDialog(
                Frame(), "Select a file",
                FileDialog.LOAD
            )
            dialogFile.isMultipleMode = false
            // The dialog is modal, so this IO thread blocks here until the user picks a file or
            // cancels.
            dialogFile.isVisible = true
            try {
                // On cancel the file is null, so this assignment throws; the catch below logs it
                // and onCompletion is not called.
                file = dialogFile.file
                val doc: String = dialogFile.file
                val type = getFileExtension(doc)
                val fileNameWithExtension = dialogFile.file!!
                val name = fileNameWithExtension.excludeExtension()
                val fileStorage: FileStorage = fileDependenciesHelper.fileStorage
                val fileDir = "${dialogFile.directory}$FILE_PATH_SEPARATOR$file"
                val filePath = fileStorage.getFilesDir()
                // Adds epoch seconds so a file of the same name picked again gets its own copy,
                // e.g. report.pdf becomes report-1700000000.pdf.
                file = "$name-${Clock.System.now().epochSeconds}.$type"
                // copyTo without overwrite throws if the target exists, for example when the same
                // name is picked twice within one second.
                java.io.File(fileDir).copyTo(java.io.File("${filePath}$FILE_PATH_SEPARATOR$file"))
                // uri points at the copy, while fileName keeps the name the user picked, without
                // its extension.
                onCompletion(
                    DocumentResult(
                        documents = listOf(
                            DocumentInfo(
                                uri = "${filePath}$FILE_PATH_SEPARATOR$file",
                                fileName = fileNameWithExtension.excludeExtension(),
                                fileExtension = type ?: "",
                                null
                            )
                        ),
                        null,
                        documentActionTarget = documentActionTarget
                    )
                )
            } catch (e: Exception) {
                errorLog("Exception at picking a file: ", e)
            }
        }
    }
}
