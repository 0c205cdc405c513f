/*
 * Provides the JVM desktop versions of the backup helpers. Sharing a file opens its folder, zip
 * writes the listed files into an archive in the document root, and the backups directory under
 * the internal document root is created or emptied. Each file is added inside its own failure
 * handler, so one unreadable file is logged as a warning and skipped without aborting the archive.
 */
@file:JvmName("UploadUtilsJvm")

package com.welvavex.settings

import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import java.awt.Desktop
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javafx.application.Platform
import unnamed.documentRoot
import unnamed.internalDocumentRoot

fun sendFileByEmail(file: String, email: String, subject: String, body: String) {
    // Opens the folder containing the file.
    info("Opening folder containing: $file..")
    // Desktop.open is queued on the JavaFX application thread, so this function returns before the
    // folder opens.
    Platform.runLater {
        Desktop.getDesktop().open(File(file).parentFile)
    }
}

fun zip(files: List<String>, zipFile: String, databaseRootDirectory: String): String? {
    var result: String? = null
    val zip = File(documentRoot, zipFile)
    val output = Files.newOutputStream(
        zip.toPath(),
        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
    runCatching {
        ZipOutputStream(output).use { out ->
            files.forEach { file ->
                runCatching {
                    val inFile = File(file)
                    val data = Files.readAllBytes(inFile.toPath())
                    // Entry names become relative by stripping the zip's own directory, then the
                    // database root, then a leading separator. For example, with root "/data", the
                    // file "/data/u1/work.db" is stored as "u1/work.db".
                    val entry = inFile.toPath().toString()
                        .removePrefix(zip.parent)
                        .removePrefix(databaseRootDirectory)
                        .removePrefix("/")
                        .removePrefix("\\")
                    out.putNextEntry(ZipEntry(entry))
                    out.write(data)
                    out.closeEntry()
                }.fold(
                    onSuccess = {  },
                    onFailure = { warn("Failed to add $file to $zipFile: ${it.message}")}
                )
            }
            out.close()
        }
    }.fold(
        onSuccess = { },
        onFailure = { errorLog("Error while creating $zipFile", it)}
    )
    output.close()
    // A path can be returned even after an error, because newOutputStream created the file before
    // zipping started.
    if (zip.exists() && !zip.isDirectory) {
        result = zip.absolutePath
    }
    return result
}

fun initBackups() {
    val backup = File(internalDocumentRoot, BACKUPS_DIR)
    info("Initialising Backups directory: ${backup.path}")
    if (!backup.isDirectory) { backup.mkdirs() }
}

fun clearBackups() {
    val backup = File(internalDocumentRoot, BACKUPS_DIR)
    info("Clearing Backups Directory: ${backup.path}")
    if (backup.isDirectory) {
        backup.listFiles()?.forEach {
            val fileDeleted = it.delete()
            info("Removing ${it.name}: $fileDeleted")
        }
    }
}
