/*
 * Implements FileStorage on the desktop JVM with java.io.File: it resolves directories under the
 * internal document root, saves streamed bytes, byte arrays and Compose images, and deletes,
 * moves, copies and inspects files. Several suspend methods run their blocking work inside
 * runBlocking on Dispatchers.IO. Some failures are logged and turned into false or an empty
 * string, while others (missing files in reads, copies and stream saves) propagate as exceptions.
 */
package com.welvavex.storage

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toAwtImage
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.isEmpty
import io.ktor.utils.io.core.readBytes
import io.ktor.utils.io.jvm.javaio.toByteReadChannelWithArrayPool
import io.ktor.utils.io.readRemaining
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import javax.imageio.ImageIO
import kotlin.io.appendBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import unnamed.getInternalDocumentRoot

@StabilityInferred(parameters = 1)
class DesktopFileStorage : FileStorage {
    /**
     * A getter with no backing field, so the root is fetched again on every access.
     */
    override val attachmentBaseDir: String
        get() = getInternalDocumentRoot()

    /**
     * Builds root/fileType.directory and, when given, root/fileType.directory/subDirectory,
     * creating each missing level; e.g. subDirectory "abc" yields <root>/<directory>/abc. A failed
     * mkdirs is only logged, so the returned path may not exist.
     */
    override fun getFilesDir(subDirectory: String?, fileType: FileStorage.FileType): String {
        var dir = File(File(attachmentBaseDir), fileType.directory)
        if (!dir.exists()) {
            var created = dir.mkdirs()
            if (!created) warn("Error from mkdirs() on ${dir}") // swallow
        }
        // With a null subDirectory the file-type directory itself is returned.
        if (subDirectory != null) {
            dir = File(dir, subDirectory)
            if (!dir.exists()) {
                var created = dir.mkdirs()
                if (!created) warn("Error from mkdirs() on ${dir}") // swallow
            }
        }
        return dir.absolutePath
    }

    /**
     * Only joins the two parts into an absolute path; nothing on disk is checked or created.
     */
    override fun getFileAbsolutePath(baseDirectory: String, name: String): String {
        return File(baseDirectory, name).absolutePath
    }

    override suspend fun saveFile(
        byteReadChannel: ByteReadChannel,
        attachmentDirectory: String,
        fileName: String,
    ): Boolean {
        val file = File(attachmentDirectory, fileName)
        // Truncates any existing file so the appends below start from empty.
        file.writeBytes(ByteArray(0))

        // Reads in 8 KiB (8192-byte) chunks and appends each one to the file, which was emptied
        // first.
        while (!byteReadChannel.isClosedForRead) {
            val remaining = byteReadChannel.readRemaining(8 * 1024L)
            while (!remaining.isEmpty) {
                val bytes = remaining.readBytes()
                file.appendBytes(bytes)
            }
        }
        // The logged size is the file's final length on disk after all chunks.
        info("Attachment File Saved - Bytes - ${file.length()} in $fileName")
        // True whenever the file is non-empty.
        return file.exists() && file.length() > 0
    }

    override suspend fun saveFile(
        byteArray: ByteArray,
        attachmentDirectory: String,
        fileName: String
    ): Boolean {
        val file = File(attachmentDirectory, fileName)
        // Replaces any existing content.
        file.writeBytes(byteArray)
        return file.exists() && file.length() > 0
    }

    override suspend fun saveFile(imageBitmap: ImageBitmap, filePath: String): Boolean {
        var toReturn = false
        // The format is the text after the last dot, lowercased, so "scan.PNG" gives "png"; a path
        // with no dot passes the whole path as the format.
        val fileExtension = filePath.split(".").last().lowercase()
        try {
            runBlocking(Dispatchers.IO) {
                // ImageIO.write returns false when no writer exists for the format; exceptions are
                // logged below and also leave false.
                toReturn = ImageIO.write(imageBitmap.toAwtImage(), fileExtension, File(filePath))
            }
        } catch (e: Exception) {
            errorLog("Failed to save image to $filePath", e)
        }
        return toReturn
    }

    override suspend fun deleteFile(filePath: String): Boolean {
        var isDeleted = false
        // False when the file is missing or could not be removed.
        runBlocking(Dispatchers.IO) { isDeleted = File(filePath).delete() }
        return isDeleted
    }

    /**
     * Each path is tried on its own, so a failure on one does not stop the rest; a delete that
     * returns false is not logged.
     */
    override suspend fun deleteFiles(filePaths: List<String>) {
        filePaths.forEach { filePath ->
            try {
                val fileTbd = File(filePath)
                val fileTbdDeleted = fileTbd.delete()
                if (fileTbdDeleted) info("File Deleted at path - $filePath")
            } catch (e: Throwable) {
                errorLog("Unable to delete the file at $filePath", e)
            }
        }
    }

    override suspend fun getContentTypeForAttachment(filePath: String): String {
        var fileType = ""
        val file = File(filePath)
        try {
            // Asks a file: URL connection for the type; on IOException the empty initial value is
            // returned.
            fileType = file.toURI().toURL().openConnection().contentType
        } catch (e: IOException) {
            errorLog("Couldn't get the content type for the file: $file", e)
        }
        return fileType
    }

    override suspend fun getFileSize(filePath: String): Long {
        val file = File(filePath)
        // File.length gives 0 for a missing file, so 0 does not prove the file exists.
        return file.length()
    }

    override suspend fun doesFileExist(filePath: String): Boolean {
        val file = File(filePath)
        return file.exists()
    }

    override suspend fun getFileByteArray(filePath: String): ByteArray? {
        var byteArray: ByteArray? = null
        runBlocking {
            // Reads the whole file into memory; a missing file raises an exception from readBytes
            // instead of returning null.
            byteArray = File(filePath).readBytes()
        }
        return byteArray
    }

    override fun getFileReadChannel(filePath: String): ByteReadChannel {
        val file = File(filePath)
        // The stream opens immediately, so a missing file throws FileNotFoundException here rather
        // than on first read.
        val inputStream = FileInputStream(file)
        return inputStream.toByteReadChannelWithArrayPool()
    }

    override suspend fun moveFile(sourcePath: String, destinationPath: String) {
        runBlocking(Dispatchers.IO) {
            // The result of renameTo is dropped, so callers learn nothing of success;
            // doesFileExist on destinationPath can confirm it.
            File(sourcePath).renameTo(File(destinationPath))
        }
    }

    override suspend fun copyFile(sourcePath: String, destinationPath: String) {
        runBlocking(Dispatchers.IO) {
            // overwrite = true replaces an existing destination; a missing source throws
            // NoSuchFileException.
            File(sourcePath).copyTo(File(destinationPath), overwrite = true)
        }
    }
}
