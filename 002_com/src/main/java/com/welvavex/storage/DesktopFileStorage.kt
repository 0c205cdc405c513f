/*
 * Implements FileStorage on the desktop JVM, keeping attachment files under the folder given by
 * internalDocumentRoot. Callers first ask getFilesDir for a type folder, optionally with a
 * subfolder, which it creates on demand. They then pass that absolute path to the save, read,
 * move, copy or delete calls. A save counts as successful only when the file exists afterwards and
 * holds at least one byte. The class keeps no state of its own; every call works directly on the
 * file system.
 */
package com.welvavex.storage

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap

import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readRemaining
import io.ktor.utils.io.core.isEmpty
import io.ktor.utils.io.core.readBytes
import io.ktor.utils.io.jvm.javaio.toByteReadChannel

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import kotlin.io.FileSystemException
import kotlin.io.appendBytes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.jetbrains.skia.Data
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

import unnamed.internalDocumentRoot

class DesktopFileStorage : FileStorage {

    /**
     * Resolved on each read, so every path built below follows the current value of
     * internalDocumentRoot.
     */
    override val attachmentBaseDir: String
        get() {
            return internalDocumentRoot
        }

    /**
     * Builds base/fileType.directory, then a folder inside it when subDirectory is non-null; say
     * the type's directory is images and subDirectory is 42, the result is <root>/images/42. A
     * failed mkdirs only logs a warning, so the returned path may name a folder that does not
     * exist.
     */
    override fun getFilesDir(subDirectory: String?, fileType: FileStorage.FileType): String {
        val base = File(attachmentBaseDir)
        var result = File(base, fileType.directory)
        if (!result.exists()) { // Only attempt to create if it does not exist
            val success = result.mkdirs()
            if (!success) { // Only emit warning if creation failed and the folder does not exist
                warn("Error from mkdirs() on $result")
            }
        }
        subDirectory?.let {
            result = File(result, it)
            if (!result.exists()) { // Only attempt to create if it does not exist
                val success = result.mkdirs()
                if (!success) { // Only emit warning if creation failed and the folder does not exist
                    warn("Error from mkdirs() on $result")
                }
            }
        }
        return result.absolutePath
    }

    /**
     * Only joins the two parts; nothing is created or checked on disk.
     */
    override fun getFileAbsolutePath(baseDirectory: String, name: String): String {
        return File(baseDirectory, name).absolutePath
    }

    /**
     * Drains the channel packet by packet until it is closed for reading, appending each packet to
     * the target file.
     */
    override suspend fun saveFile(byteReadChannel: ByteReadChannel, attachmentDirectory: String, fileName: String): Boolean {
        val file = File(attachmentDirectory, fileName)
        // This also creates the file, so it exists even when the channel delivers no bytes; the
        // method then returns false because the length stays 0.
        file.writeBytes(ByteArray(0))
        while (!byteReadChannel.isClosedForRead) {
            // Each call returns at most 8192 bytes, so a 20000-byte upload takes rounds of 8192,
            // 8192 and 3616 bytes.
            val packet = byteReadChannel.readRemaining(8192L)
            while (!packet.isEmpty) {
                // Bytes are appended to the file, which was emptied before the loop began.
                file.appendBytes(packet.readBytes())
            }
        }
        info("Attachment File Saved - Bytes - ${file.length()} in $fileName")
        return file.exists() && file.length() > 0
    }

    override suspend fun saveFile(
        byteArray: ByteArray,
        attachmentDirectory: String,
        fileName: String
    ): Boolean {
        val file = File(attachmentDirectory, fileName)
        // Replaces any existing content. An empty array leaves a file at length 0 and returns false.
        file.writeBytes(byteArray)
        return file.exists() && file.length() > 0
    }

    override suspend fun saveFile(imageBitmap: ImageBitmap, filePath: String): Boolean {
        var toReturn = false
        // The text after the last dot picks the format, so photo.PNG gives png. A path with no dot
        // gives the whole path, which falls through to JPEG.
        val fileExtension = filePath.split(".").last().lowercase()
        try {
            // Blocks the calling thread until encoding and writing finish, so toReturn is set
            // before the method returns.
            runBlocking(Dispatchers.IO) {
                val targetFile = File(filePath)
                
                // Determine format based on extension
                val format = when (fileExtension) {
                    "png" -> EncodedImageFormat.PNG
                    "jpg", "jpeg" -> EncodedImageFormat.JPEG
                    else -> EncodedImageFormat.JPEG // fallback
                }

                // Convert ImageBitmap to Skia Image and encode
                val encodedData = Image.makeFromBitmap(imageBitmap.asSkiaBitmap())
                    .encodeToData(format, quality = 100)
                
                // Returning from the block here leaves toReturn false.
                if (encodedData == null) {
                    errorLog("Failed to encode image to data")
                    return@runBlocking
                }

                // Write to file
                encodedData.use { data: Data ->
                    FileOutputStream(targetFile).use { outputStream ->
                        outputStream.write(data.bytes)
                        outputStream.flush()
                    }
                }
                
                // Checked after use has closed the stream, so the length reflects everything
                // written.
                toReturn = targetFile.exists() && targetFile.length() > 0
            }
        } catch (e: Exception) {
            // Any exception from encoding or writing ends here, and the method returns false.
            errorLog("Failed to save image to $filePath", e)
        }
        return toReturn
    }

    override suspend fun deleteFile(filePath: String): Boolean {
        var toReturn = false
        runBlocking(Dispatchers.IO) {
            val file = File(filePath)
            // File.delete reports a missing or undeletable file by returning false rather than
            // throwing.
            toReturn = file.delete()
        }
        return toReturn
    }

    override suspend fun deleteFiles(filePaths: List<String>) {
        // Each path is tried on its own, so one exception is logged and the remaining paths are
        // still processed; a false from delete is skipped without a log.
        filePaths.forEach { path ->
            try {
                val file = File(path)
                val delete = file.delete()
                if (delete) info("File Deleted at path - $path")
            } catch (e: Throwable) {
                errorLog("Unable to delete the file at $path", e)
            }
        }
    }

    override suspend fun getContentTypeForAttachment(filePath: String): String {
        var contentType = ""
        val file = File(filePath)
        try {
            // Goes through a file URL connection, which picks the type from the file; an
            // IOException is logged and the initial value is returned.
            contentType = file.toURI().toURL().openConnection().contentType
        } catch (e: IOException) {
            errorLog("Couldn't get the content type for the file: $file", e)
        }
        return contentType
    }

    override suspend fun getFileSize(filePath: String): Long {
        val file = File(filePath)
        // File.length gives 0 for a missing file, so 0 does not by itself mean the file is empty.
        return file.length()
    }

    override suspend fun doesFileExist(filePath: String): Boolean {
        return File(filePath).exists()
    }

    override suspend fun getFileByteArray(filePath: String): ByteArray? {
        var byteArray: ByteArray? = null
        // Reads the whole file into memory on the IO dispatcher; if FileInputStream cannot open
        // the path, its exception propagates to the caller.
        runBlocking {
            val file = File(filePath)
            withContext(Dispatchers.IO) {
                val stream = FileInputStream(file)
                byteArray = stream.readBytes()
                stream.close()
            }
        }
        return byteArray
    }

    override fun getFileReadChannel(filePath: String): ByteReadChannel {
        val file = File(filePath)
        val inputStream = FileInputStream(file)
        // The channel wraps the open stream, so whoever reads the channel holds the underlying
        // file handle.
        return inputStream.toByteReadChannel()
    }

    override suspend fun moveFile(sourcePath: String, destinationPath: String) {
        runBlocking(Dispatchers.IO) {

            val sourceFile = File(sourcePath)
            val destinationFile = File(destinationPath)

            try {
                // A move is a copy followed by a delete, replacing any existing destination. If
                // the copy throws, the delete never runs and the source stays in place.
                java.nio.file.Files.copy(
                    sourceFile.toPath(),
                    destinationFile.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING
                )
                java.nio.file.Files.delete(sourceFile.toPath())
            } catch(fileSystemException: FileSystemException) {
                // This catches kotlin.io's FileSystemException. The java.nio calls throw their own
                // IOException subclasses, which the next clause catches.
                errorLog(
                    "FileSystemException - Unable to move file to specified path ",
                    fileSystemException
                )
            } catch (ex: IOException) {
                errorLog("IOException Unable to move file to specified path ", ex)
            }
        }
    }

    override suspend fun copyFile(sourcePath: String, destinationPath: String) {
        runBlocking(Dispatchers.IO) {

            val sourceFile = File(sourcePath)
            val destinationFile = File(destinationPath)

            try {
                // Works like moveFile without the delete: the source is kept and any existing
                // destination is overwritten.
                java.nio.file.Files.copy(
                    sourceFile.toPath(),
                    destinationFile.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING
                )
            } catch(fileSystemException: FileSystemException) {
                errorLog(
                    "FileSystemException - Unable to copy file to specified path ",
                    fileSystemException
                )
            } catch (ex: IOException) {
                errorLog("IOException Unable to copy file to specified path ", ex)
            }
        }
    }
}
