/*
 * Lets a desktop app capture photos or videos through the Windows camera app, or pick image and
 * video files, and reports them through a callback. On Windows, openCamera starts the camera app
 * with a shell command and shows a small always-on-top JavaFX window with a back button. Clicking
 * that button ends the camera process, refocuses the Compose window, finds the newest jpg or mp4
 * saved since launch under the home Pictures folders, and passes it to the callback. openGallery
 * shows an AWT file dialog, copies the chosen files into the app files directory, reads their EXIF
 * data and reports them. onMediaCaptureComplete must run in composition first, because it stores
 * both the window and the callback.
 */
package com.welvavex.data.repository.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposeWindow
import com.welvavex.kmp.util.errorLog
import com.welvavex.PlatformInteropContainer
import com.welvavex.presenter.settings.SettingsManagerInterface
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import com.welvavex.storage.FileDependenciesHelperInterface
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.IOException
import java.util.Date
import javafx.application.Platform
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.stage.Screen
import javafx.stage.Stage
import javafx.stage.StageStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import unnamed.FILE_PATH_SEPARATOR
import unnamed.isWindows

class MediaCaptureManager constructor(
    private val fileDependenciesHelper: FileDependenciesHelperInterface,
    private val settingsManager: SettingsManagerInterface,
) {
    /**
     * Set by each open call and read later when the result is built, so a second open before the
     * first finishes replaces the target reported for the first.
     */
    private var documentActionTarget: DocumentActionTarget? = null
    /**
     * Defaults to a no-op, so results are dropped until onMediaCaptureComplete stores a real
     * callback.
     */
    private var onCompletion: (DocumentResult) -> Unit = {}

    /**
     * Lower bound on file modification times in getPhotos, reset just before each camera launch so
     * older photos are ignored.
     */
    private var lastCameraLaunchTime: Long = Date().time

    /**
     * Holds the back-button stage so the click handler can hide it; it is cleared afterwards.
     */
    private var secondaryStage: Stage? = null

    private var window: ComposeWindow? = null

    @Composable
    fun onMediaCaptureComplete(onCompletion: (DocumentResult) -> Unit) {
        // The safe cast gives null when the current container is not a ComposeWindow, and then the
        // later requestFocus call is skipped.
        window = PlatformInteropContainer.current as? ComposeWindow
        this.onCompletion = onCompletion
    }

    fun openCamera(
        fileName: String,
        documentActionTarget: DocumentActionTarget?,
    ) {
        this.documentActionTarget = documentActionTarget
        // On other systems the call only records the target; nothing is launched or reported.
        if (isWindows()) {
            try {
                // Taken before the launch, so any file the camera writes afterwards has a
                // lastModified at or after this value.
                lastCameraLaunchTime = Date().time
                foregroundTransparentScreenWithBackBtn()
                Runtime.getRuntime().exec("cmd.exe /c start microsoft.windows.camera:")
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun foregroundTransparentScreenWithBackBtn() {
        // Stage creation must run on the JavaFX application thread; runLater queues it, so
        // secondaryStage is set only when that queued block runs.
        Platform.runLater {
            val stage = Stage(StageStyle.TRANSPARENT)
            stage.width = 100.0
            stage.height = 80.0
            // Puts the 100 by 80 stage 150 pixels left of the right edge of the primary screen's
            // visible area, for example x = 1770 on a 1920-wide area, and 50 pixels from the top.
            stage.x = Screen.getPrimary().visualBounds.width - 150.0
            stage.y = 50.0
            stage.isMaximized = false
            stage.isResizable = false
            stage.isAlwaysOnTop = true

            val button = Button(text(SharedRes.strings.back))
            button.setOnMouseClicked {
                // Ends the camera process before the newest file is looked up.
                Runtime.getRuntime().exec("cmd.exe /c taskkill /IM WindowsCamera.exe /F")
                secondaryStage?.scene?.window?.hide()
                secondaryStage = null
                window?.requestFocus()

                // Get the most recently modified photo or video taken by the camera app
                val photos = getPhotos(lastCameraLaunchTime, limit = 1)
                if (photos.isNotEmpty()) {
                    val file = photos.first()
                    // Only an exact lowercase mp4 extension counts as video; every other match
                    // from getPhotos is reported as a jpeg CAMERA document.
                    val ext = if (file.extension == "mp4") "mp4" else "jpeg"
                    val type = if (file.extension == "mp4") CameraDocumentType.VIDEO else CameraDocumentType.CAMERA
                    // A failed EXIF read is logged and gives null, but the copy in also still
                    // runs.
                    val exifData = if (type != CameraDocumentType.VIDEO) {
                        try {
                            ExifUtil.getExifData(file.path)
                        } catch (e: Exception) {
                            errorLog("Error reading EXIF data from file $file", e)
                            null
                        }.also {
                            // runBlocking holds the JavaFX thread until the setting is read and
                            // the copy is written.
                            runBlocking(Dispatchers.IO) {
                                saveExifData(file)
                            }
                        }
                    } else {
                        null
                    }
                    // Runs on the JavaFX thread, and only when a matching file was found.
                    onCompletion(
                        DocumentResult(
                            listOf(DocumentInfo(file.path, file.nameWithoutExtension, ext, null, exifData)),
                            type,
                            documentActionTarget,
                        ),
                    )
                }
            }
            val scene = Scene(button)
            stage.scene = scene
            stage.show()
            secondaryStage = stage
        }
    }

    /**
     * When the user keeps copies of photos on the device, the captured photo is also written to
     * the files folder as a jpeg with its EXIF data carried over.
     */
    private suspend fun saveExifData(file: File) {
        // Reads only the first emitted value of the setting; when it is false nothing is copied.
        if (!settingsManager.getCopyPhotosToDevice().first()) return
        // For example, IMG_1.jpg becomes filesDir, then the separator, then IMG_1.jpeg.
        val copyPath = "${fileDependenciesHelper.fileStorage.getFilesDir()}${FILE_PATH_SEPARATOR}${file.nameWithoutExtension}.jpeg"
        ExifUtil.setExifData(copyPath, ExifUtil.getExifData(file.path), file.path)
    }

    private fun getPhotos(cameraLaunchTime: Long, limit: Int): List<File> {
        // Candidate folder paths under the user's home directory; each component is a folder name regex
        val commonPathStructure = listOf(
            listOf("Pictures", "Camera Roll"),
            listOf("OneDrive.*", "Pictures", "Camera Roll"),
            listOf("OneDrive.*", "Pictures"),
            listOf("Pictures"),
        )

        // Attempt to find the photos using the common path structure (primary, OneDrive, and generic Pictures folder)
        val rootFile = File(System.getProperty("user.home"))
        for (pathStructure in commonPathStructure) {
            // Each regex step replaces the list with the direct subfolders whose whole name
            // matches. For example, OneDrive.* matches "OneDrive - Home", and then Pictures is
            // matched inside it. An empty list at any step leaves folderList empty.
            val folderList = pathStructure.fold(listOf(rootFile)) { currentList, folderNameRegex ->
                currentList.flatMap { file ->
                    file.walkTopDown().maxDepth(1).filter { it.isDirectory && it.name.matches(Regex(folderNameRegex)) }
                        .toList()
                }
            }

            // Structures and folders are tried in order, and the first folder with any match wins,
            // so a Camera Roll hit hides newer files in plain Pictures.
            for (initialFolder in folderList) {
                // Keeps only direct files with a jpg or mp4 extension, in any case, modified at or
                // after launch, sorted newest first and cut to limit.
                val photos = initialFolder.walkTopDown().maxDepth(1)
                    .filter { it.isFile && (it.extension.lowercase() == "jpg" || it.extension.lowercase() == "mp4") && it.lastModified() >= cameraLaunchTime }
                    .sortedByDescending { it.lastModified() }
                    .take(limit)
                    .toList()
                if (photos.isNotEmpty()) {
                    return photos
                }
            }
        }
        return emptyList()
    }

    fun openGallery(
        fileName: String,
        documentActionTarget: DocumentActionTarget?,
        selectionMode: GallerySelectionMode,
    ) {
        this.documentActionTarget = documentActionTarget
        // The dialog and the copying run on an IO coroutine in a new scope tied to no lifecycle,
        // so onCompletion is called from that background thread.
        CoroutineScope(Dispatchers.IO).launch {
            val dialog = FileDialog(Frame(), text(SharedRes.strings.documents_select_file), FileDialog.LOAD)
            dialog.setFilenameFilter { _, name ->
                name.lowercase().run {
                    endsWith(".png") ||
                            endsWith(".jpg") ||
                            endsWith(".jpeg") ||
                            endsWith(".mp4")
                }
            }
            dialog.isMultipleMode = selectionMode == GallerySelectionMode.MULTIPLE

            // For a LOAD dialog, making it visible blocks until the user closes it.
            dialog.isVisible = true

            // Cancelling leaves the files array empty, and no callback fires.
            if (dialog.files.isEmpty()) {
                //user cancelled the action.
                return@launch
            }

            try {
                val documentsInfo = mutableListOf<DocumentInfo>()
                dialog.files.forEach { selectedFile ->
                    val filePath = selectedFile.absolutePath
                    val filename = selectedFile.name
                    val storage = fileDependenciesHelper.fileStorage
                    val filesDir = storage.getFilesDir()
                    // With overwrite set, a file of the same name already in filesDir is replaced.
                    File(filePath).copyTo(
                        File("$filesDir${FILE_PATH_SEPARATOR}$filename"),
                        overwrite = true
                    )
                    // EXIF is read from the copy in filesDir, not from the source file.
                    val exifData = ExifUtil.getExifData("$filesDir${FILE_PATH_SEPARATOR}${selectedFile.name}")
                    documentsInfo.add(DocumentInfo("$filesDir${FILE_PATH_SEPARATOR}${selectedFile.name}", selectedFile.nameWithoutExtension, selectedFile.extension, null, exifData))
                }

                // The type comes only from the first selected file, so a mix of images and videos
                // is labelled by whichever comes first.
                val isVideo = dialog.files.firstOrNull()?.extension?.contains("mp4") == true

                onCompletion(
                    DocumentResult(
                        documentsInfo = documentsInfo,
                        cameraDocumentType = if (isVideo) {
                            CameraDocumentType.VIDEO
                        } else {
                            CameraDocumentType.GALLERY
                        },
                        documentActionTarget = documentActionTarget,
                        gallerySelectionMode = selectionMode
                    )
                )
            } catch (e: Exception) {
                // Any failure while copying or reading any file drops the whole batch, and no
                // callback fires.
                errorLog("Exception at picking a file: ", e)
            }
        }
    }

    fun openVideoCapture(
        fileName: String,
        documentActionTarget: DocumentActionTarget?,
    ) {
        // Video capture uses the same camera app flow, and the type then comes from the captured
        // file's extension.
        openCamera(fileName, documentActionTarget)
    }
}
