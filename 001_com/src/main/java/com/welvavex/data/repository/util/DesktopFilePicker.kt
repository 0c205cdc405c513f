/*
 * Lets the desktop user pick one file through a modal AWT dialog, copies it into the app's files
 * directory under a timestamped name, and reports it to a callback. handleOnFileSelected must run
 * first to register that callback. openFilePicker then stores the target, does the pick and copy
 * on an IO coroutine, and passes the target back in the DocumentResult. The callback, the target
 * and the last file name are kept in mutable fields that are shared across calls.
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

/**
 * Desktop implementation of [PlatformFilePicker] using `java.awt.FileDialog`.
 */
class DesktopFilePicker(
    private val fileDependenciesHelper: FileDependenciesHelperInterface
) : PlatformFilePicker {

    /**
     * Defaults to a no-op, so a file picked before a callback is registered is still copied but is
     * reported to nobody.
     */
    private var onCompletion: ((DocumentResult) -> Unit) = {}
    private var file: String = ""
    private var documentActionTarget: DocumentActionTarget? = null

    @Composable
    override fun handleOnFileSelected(onCompletion: (DocumentResult) -> Unit) {
        this.onCompletion = onCompletion
    }

    override fun openFilePicker(documentActionTarget: DocumentActionTarget?) {
        this.documentActionTarget = documentActionTarget
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.IO) {
            }
            val dialog = FileDialog(Frame(), "Select a file", FileDialog.LOAD)
            dialog.isMultipleMode = false
            dialog.isVisible = true
            try {
                // dialog.file is null when the user cancels. Assigning it to this non-null field
                // throws, the catch below handles it, and nothing is copied or reported.
                file = dialog.file
                val fileExtension: String? = getFileExtension(dialog.file)
                val nameWithoutExtension: String = excludeExtension(dialog.file)
                val filesDir = fileDependenciesHelper.fileStorage.getFilesDir()
                val selectedFilePath = dialog.directory + FILE_PATH_SEPARATOR + file
                // Appends epoch seconds to the name, so report.pdf picked at 1700000000 becomes
                // report-1700000000.pdf. copyTo without overwrite throws if that target already
                // exists.
                file = "$nameWithoutExtension-${Clock.System.now().epochSeconds}.$fileExtension"
                File(selectedFilePath).copyTo(File(filesDir + FILE_PATH_SEPARATOR + file))
                onCompletion.invoke(
                    DocumentResult(
                        listOf(
                            DocumentInfo(
                                fullPath = filesDir + FILE_PATH_SEPARATOR + file,
                                fileName = nameWithoutExtension,
                                fileExtension = fileExtension.orEmpty(),
                                description = null,
                            )
                        ),
                        null,
                        documentActionTarget
                    )
                )
            } catch (e: Exception) {
                errorLog("Exception at picking a file: ", e)
            }
        }
    }
}
