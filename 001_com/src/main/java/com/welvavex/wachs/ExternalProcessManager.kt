/*
 * Runs an external command through the operating system shell and reports success or failure to
 * optional callbacks on the JavaFX application thread. When the command type is
 * "WACHS_CONTROLLER", it also attaches a focus listener to the main Swing window before the
 * process runs. When the window regains focus, that listener looks for the controller's
 * trqchart.txt export and copies it into attachment storage. It then turns the export into a chart
 * model and PNG plot and emits a form-extras event. launchExternalProcess records
 * lastExternalProcessLaunchTime, and the listener later reads it to reject stale export files and
 * to fill the start-of-operation value; currentWachsListener tracks the attached listener so it
 * can be detached from either side.
 */
package com.welvavex.wachs

import com.welvavex.data.DesktopGlobalState
import com.welvavex.data.GlobalState
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.storage.FileStorage
import com.welvavex.wachs.models.ExternalProcessEvent
import com.welvavex.wachs.models.ExternalProcessEvents
import com.welvavex.wachs.models.ExternalProcessResult
import com.welvavex.wachs.models.FormExtras
import com.welvavex.wachs.models.WachsAttachmentInfo

import java.awt.EventQueue
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.io.File
import java.io.IOException

import javafx.application.Platform

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import unnamed.FILE_PATH_SEPARATOR
import unnamed.isMac
import unnamed.isWindows

/**
 * fileDependenciesHelper supplies the FileStorage that the focus listener uses to copy, size and
 * type the attachment files.
 */
class ExternalProcessManager(
    val fileDependenciesHelper: FileDependenciesHelperInterface,
    val configCache: ConfigCacheInterface
) {

    /**
     * Stays at epoch zero until the first launch overwrites it; the focus listener reads it
     * afterwards both as the freshness bound for the result file and as the start-of-operation
     * value.
     */
    var lastExternalProcessLaunchTime: Instant = Instant.fromEpochMilliseconds(0)
    /**
     * Set as soon as a listener is built, which is before it is actually added on the event
     * dispatch thread; cleared by this method or by the listener's own removal after processing.
     */
    private var currentWachsListener: WindowFocusListener? = null

    /**
     * Does nothing when no listener is recorded. The field is cleared in finally right away, even
     * when there is no main window, while the actual removal is queued for the event dispatch
     * thread, because Swing listeners are changed there.
     */
    fun removeWachsListenerIfActive() {
        currentWachsListener?.let { listener ->
            try {
                DesktopGlobalState.mainAppWindow?.let { window ->
                    EventQueue.invokeLater {
                        // Remove listener
                        window.removeWindowFocusListener(listener)
                        info("Wachs listener removed")
                    }
                }
            } catch (e: Exception) {
                errorLog("Error removing Wachs listener", e)
            } finally {
                currentWachsListener = null
            }
        }
    }

    /**
     * Escapes quotes, runs the command on the IO dispatcher, waits for it to exit and maps exit
     * code zero to Success and any IOException to Failure. Only IOException is caught here. For
     * "WACHS_CONTROLLER" a success calls no callbacks, because its real outcome arrives later as
     * an event from the focus listener.
     */
    suspend fun launchExternalProcess(
        command: String,
        type: String,
        onShowProgress: (() -> Unit)?,
        onHideProgress: (() -> Unit)?,
        onResult: ((result: ExternalProcessResult) -> Unit)?
    ): ExternalProcessResult {
        return try {
            // Record launch time just before starting the process
            lastExternalProcessLaunchTime = Clock.System.now()

            info("Attempting to launch the external process")

            // Escape every double quote in the command
            val sanitizedCommand = command.replace("\"", "\\\"")

            // The blocking exec and waitFor calls run on the IO dispatcher, so the suspended
            // caller's thread is not held while the process runs. With the escaping above, a
            // command `a "b"` becomes `a \"b\"`.
            withContext(Dispatchers.IO) {
                // The listener is queued before the process starts, so it is already in place when
                // focus leaves for the controller and later comes back.
                if ("WACHS_CONTROLLER" == type) {
                    EventQueue.invokeLater(::addDetectWachsControllerReturnFocusListener)
                }

                info("Executing the the command: $sanitizedCommand")

                // Execute the command based on the operating system
                val process = when {
                    // On macOS the escaped command is wrapped in quotes and handed to `open`; on
                    // Windows it goes to `cmd /c`; on other systems it is executed as given. For
                    // example, `tool.exe` on Windows runs as `cmd /c "tool.exe"`.
                    isMac() -> Runtime.getRuntime().exec("open \"$sanitizedCommand\"")
                    isWindows() -> Runtime.getRuntime().exec("cmd /c \"$sanitizedCommand\"")
                    else -> Runtime.getRuntime().exec(sanitizedCommand)
                }

                // waitFor blocks until the process exits; a null process maps to -1 and so counts
                // as a failure.
                val exitCode = process?.waitFor() ?: -1

                // Any nonzero code, for example 1, becomes an IOException that the catch below
                // turns into a Failure.
                if (exitCode != 0) {
                    throw IOException("Running external process exited with code: $exitCode")
                }

                info("External process was successfully executed")
            }

            val res = ExternalProcessResult.Success()
            // Progress is hidden and the result delivered on the JavaFX application thread,
            // because the callbacks are UI code and this point may be reached off that thread.
            if (type != "WACHS_CONTROLLER") {
                Platform.runLater {
                    onHideProgress?.invoke()
                    onResult?.invoke(res)
                }
            }

            res
        } catch (e: IOException) {
            // The log names the controller, or else the raw command before escaping.
            val processName = if (type == "WACHS_CONTROLLER") "Wachs Controller" else command
            errorLog("Failed to launch external process: $processName", e)

            // Unlike the success path, the failure callbacks run for every type, including the
            // controller.
            ExternalProcessResult.Failure(e, e.message).also { res ->
                Platform.runLater {
                    onHideProgress?.invoke()
                    onResult?.invoke(res)
                }
            }
        }
    }

    /**
     * Adds a focus listener to the main application window to detect when the user
     * returns from the external Wachs Controller process.
     *
     * When the main application window gains focus again, it assumes the external process has completed.
     * It then attempts to locate the resulting 'trqchart.txt' file, processes it,
     * and emits a WachsTrqChartModifiedEvent.
     */
    private fun addDetectWachsControllerReturnFocusListener() {
        info("Adding focus property listener to detect return to Unity Mobile from external Wachs Contoller process.")

        try {
            // With no main window, the method returns before recording any listener, so
            // removeWachsListenerIfActive then has nothing to remove.
            val focusWindow = DesktopGlobalState.mainAppWindow ?: run {
                errorLog("Failed to add focus listener: GlobalState.mainAppWindow is null")
                return
            }

            // Inside this object, `this` is the listener itself, which is what removeListener
            // detaches.
            val listener = object : WindowFocusListener {
                override fun windowGainedFocus(e: WindowEvent?) {
                    info("Unity Field regained focus. Processing Wachs result.")

                    // Called only after processing succeeds or throws. The early returns below (no
                    // file, stale file, unconvertible text) leave the listener attached, so the
                    // next focus gain retries. Each focus gain starts its own coroutine.
                    val removeListener = {
                        EventQueue.invokeLater {
                            focusWindow.removeWindowFocusListener(this)
                            currentWachsListener = null
                            info("Wachs listener removed")
                        }
                    }

                    // A fresh scope is built on every focus gain, so file work stays off the event
                    // dispatch thread, and this work is not tied to any lifecycle that could
                    // cancel it.
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            // The launch time is captured for the form values; the end of
                            // operation is taken as the moment focus returned.
                            val startOfOperation = lastExternalProcessLaunchTime
                            val endOfOperation = Clock.System.now()

                            val result = findWachsControllerResultFile(
                                externalProcessLaunchTime = lastExternalProcessLaunchTime.epochSeconds
                            )

                            // Returns without removing the listener, so a later focus gain can
                            // still pick up the file.
                            if (result.isEmpty()) {
                                info("No Wachs result file found. wachsResultFiles - $result")
                                return@launch
                            }

                            // The search returns at most one file, the newest match.
                            val wachsControllerResultFile = result[0]
                            info("Found Wachs result file: ${wachsControllerResultFile.absolutePath}")

                            val launchTimeMillis = lastExternalProcessLaunchTime.toEpochMilliseconds()
                            // A millisecond check on top of the search filter: with a launch at
                            // 1000000 ms, a file modified at 999800 ms is rejected here.
                            if (wachsControllerResultFile.lastModified() < launchTimeMillis) {
                                info("File ${wachsControllerResultFile.name} was found, but its modification time (${wachsControllerResultFile.lastModified()}) is before the launch time ($launchTimeMillis).")

                                return@launch
                            }

                            val fileStorage = fileDependenciesHelper.fileStorage
                            val wachsAttachmentDir = fileStorage.getFilesDir(fileType = FileStorage.FileType.ATTACHMENT)

                            // One timestamp names both files, so the text and the graphic share a
                            // suffix, such as wachs_text_12345.txt and wachs_graphic_12345.png.
                            val timestamp = System.currentTimeMillis()

                            // Process text file
                            val filenameNoExtension = "wachs_text_$timestamp"
                            val targetTextFileName = "$filenameNoExtension.txt"
                            val txtFilePath =
                                fileStorage.getFileAbsolutePath(wachsAttachmentDir, targetTextFileName)
                            // The copy is judged by whether the target exists afterwards. A
                            // missing target throws into the catch below, which emits an event
                            // with null extras.
                            fileStorage.copyFile(wachsControllerResultFile.absolutePath, txtFilePath)

                            if (fileStorage.doesFileExist(txtFilePath)) {
                                info("Success: Copied Wachs Controller text file to $txtFilePath")
                            } else {
                                errorLog("Error: Unable to copy Wachs Controller result file: $wachsControllerResultFile to $txtFilePath")
                                throw IOException("Failed to copy Wachs text file to $txtFilePath")
                            }

                            // A null model emits only a generic localized message, not the chart
                            // event, and the listener stays attached.
                            val chartPlotModel = ExternalProcessUtils.convertWachsOutputToChartModel(txtFilePath) ?: run {
                                errorLog(SharedRes.strings.wachs_unable_to_process_error.text())
                                ExternalProcessEvents.emitEvent(
                                    ExternalProcessEvent.GenericEvent(
                                        SharedRes.strings.wachs_unable_to_process_error.text()
                                    )
                                )
                                return@launch
                            }

                            // Process chart graphic
                            val filenameNoExtGraphic = "wachs_graphic_$timestamp"
                            val pngFileName = "$filenameNoExtGraphic.png"
                            val pngFilePath = fileStorage.getFileAbsolutePath(
                                wachsAttachmentDir,
                                pngFileName
                            )
                            val pngFile = File(pngFilePath)
                            val resultingGraphic = ExternalProcessUtils.plotWachsTorqueChart(
                                chartPlotModel,
                                pngFile,
                                false
                            )

                            // The plot call reports success as 0; a nonzero return or a missing
                            // PNG both count as failure.
                            if (!pngFile.exists() || resultingGraphic != 0) {
                                throw IOException("Unable to create Wachs Controller chart file: $pngFilePath")
                            }

                            info("Created chart file at $pngFilePath")

                            // Create attachments list
                            val attachments = mutableListOf<WachsAttachmentInfo>()

                            // Add PNG attachment info
                            val pngContentType = fileStorage.getContentTypeForAttachment(pngFilePath)
                            // The PNG is always attached, in the "photo" category.
                            val pngSize = fileStorage.getFileSize(pngFilePath)
                            attachments.add(
                                WachsAttachmentInfo(
                                    filePath = pngFilePath,
                                    filenameWithoutExtension = filenameNoExtGraphic,
                                    extension = "png",
                                    contentType = pngContentType,
                                    size = pngSize,
                                    category = "photo"
                                )
                            )

                            // Add TXT attachment info
                            // Include text file for Maintenance Inspection classification
                            val isInspectionClassification = GlobalState.currentClassificationId == InspectionConfigurations.inspectionClassificationId
                            // The text export is attached, as "doc", only when the current
                            // classification is the inspection classification; the same flag
                            // selects the form keys below.
                            if (isInspectionClassification) {
                                val txtContentType = fileStorage.getContentTypeForAttachment(txtFilePath)
                                val txtSize = fileStorage.getFileSize(txtFilePath)
                                attachments.add(
                                    WachsAttachmentInfo(
                                        filePath = txtFilePath,
                                        filenameWithoutExtension = filenameNoExtension,
                                        extension = "txt",
                                        contentType = txtContentType,
                                        size = txtSize,
                                        category = "doc"
                                    )
                                )
                            }

                            /* Build initialValues for form */
                            val initialValues = buildInitialValues(
                                chartPlotModel = chartPlotModel,
                                startDate = startOfOperation,
                                endDate = endOfOperation,
                                isInspectionClassification = isInspectionClassification
                            )

                            /* Emit FormExtras object containing data for forms to use. */
                            ExternalProcessEvents.emitEvent(
                                event = ExternalProcessEvent.WachsTrqChartModifiedEvent(
                                    FormExtras(
                                        attachments = attachments,
                                        initialValues = initialValues
                                    )
                                )
                            )

                            // Detaching after a successful emit keeps later focus gains from
                            // reprocessing the same export.
                            removeListener()
                        } catch (t: Throwable) {
                            // Every failure, including copy and plot errors, emits the chart event
                            // with null extras so receivers can tell it failed, and then detaches
                            // the listener.
                            errorLog("Failed to process Wachs result file", t)

                            ExternalProcessEvents.emitEvent(
                                ExternalProcessEvent.WachsTrqChartModifiedEvent(
                                    formExtras = null,
                                )
                            )

                            removeListener()
                        }
                    }
                }

                override fun windowLostFocus(e: WindowEvent?) {
                    info("UnityField: Focus lost")
                }
            }

            // The field is set at once, while the add itself is queued on the event dispatch
            // thread like every other listener change in this class.
            currentWachsListener = listener
            EventQueue.invokeLater {
                focusWindow.addWindowFocusListener(listener)
            }
        } catch (t: Throwable) {
            errorLog("Failed to add focus listener for Wachs Controller detection", t)
        }
    }

    /**
     * Builds one of two key sets. Inspection keys carry an "ob_" prefix and store turns as a
     * Double; the other set stores turns as an Int and adds two flags set to true. Missing chart
     * values default to zero; for example, 12 turns gives 12.0 under
     * ob_main_valve__number_of_turns, or 12 under main_valve__number_of_turns. Dates are stored as
     * Instant values.
     */
    private fun buildInitialValues(
        chartPlotModel: ChartPlotModel,
        startDate: Instant,
        endDate: Instant,
        isInspectionClassification: Boolean
    ): Map<String, Any> {
        return if (isInspectionClassification) {
            mutableMapOf<String, Any>(
                "ob_datetime_start_of_operation" to startDate,
                "ob_datetime_end_of_operation" to endDate,
                "ob_main_valve_max_torque_lbft" to (chartPlotModel.maxTorqueValue ?: 0.0),
                "ob_main_valve_final_torque_lbft" to (chartPlotModel.finalTorqueValue ?: 0.0),
                "ob_main_valve__number_of_turns" to (chartPlotModel.numberOfTurns?.toDouble() ?: 0.0)
            )
        } else {
            mutableMapOf<String, Any>(
                "datetime_start_of_operation" to startDate,
                "datetime_end_of_operation" to endDate,
                "main_valve_max_torque_lbft" to (chartPlotModel.maxTorqueValue ?: 0.0),
                "main_valve_final_torque_lbft" to (chartPlotModel.finalTorqueValue ?: 0.0),
                "main_valve__number_of_turns" to (chartPlotModel.numberOfTurns?.toInt() ?: 0)
            ).also {
                // Valve is always marked as accessible and exercised
                it["is_valve_accessible_"] = true
                it["main_valve_exercised_"] = true
            }
        }
    }

    /**
     * Returns the fixed directory path for the Wachs Controller result files:
     * {user.home}\AppData\Local\Temp
     */
    private fun getWachsControllerResultDirectory(): String {
        val userHome = System.getProperty("user.home")
        // With user.home `C:\Users\x` and a backslash separator, the result is
        // `C:\Users\x\AppData\Local\Temp`.
        return "$userHome${FILE_PATH_SEPARATOR}AppData${FILE_PATH_SEPARATOR}Local${FILE_PATH_SEPARATOR}Temp"
    }

    /**
     * Searches the Wachs Controller result directory for a file named 'trqchart.txt'
     * that was modified no earlier than 500 ms before [externalProcessLaunchTime],
     * so that an old export file is not processed in place of the current results.
     *
     * Returns a list holding at most the most recently modified matching file.
     */
    private fun findWachsControllerResultFile(externalProcessLaunchTime: Long): List<File> {
        val targetName = "trqchart"
        val targetExt = "txt"

        // The walk starts at the file path itself. A plain file yields only itself, and the isFile
        // check rejects a missing path, so the list is then empty.
        val fullPath = "${getWachsControllerResultDirectory()}$FILE_PATH_SEPARATOR$targetName.$targetExt"

        // Allow a 500 ms margin before the launch time
        val searchStartTime = externalProcessLaunchTime - 500L

        // The bound is the passed value minus 500; passing 10000 gives 9500, so a file with
        // lastModified 9600 is accepted and one with 9400 is rejected.
        info("Wachs Controller result file search path: $fullPath")
        info("Searching for files modified after: $externalProcessLaunchTime")

        return File(fullPath)
            .walkTopDown()
            .maxDepth(1)
            .filter { file ->
                val matches = file.isFile &&
                        file.nameWithoutExtension.equals(targetName, ignoreCase = true) &&
                        file.extension.equals(targetExt, ignoreCase = true) &&
                        file.lastModified() >= searchStartTime

                // Each candidate is logged with its time and the decision, so a rejected export
                // can be traced in the logs.
                info("Filtering [${file.name}]: lastModified=${file.lastModified()} vs searchStartTime=$searchStartTime. ${if (matches) "ACCEPTED" else "REJECTED"}")

                matches
            }
            .sortedByDescending { it.lastModified() }
            .take(1)
            .toList()
    }
}
