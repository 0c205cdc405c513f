/*
 * Defines a file storage contract covering where files live, saving from a byte stream, a byte
 * array or an ImageBitmap, and reading, sizing, checking, moving, copying and deleting files by
 * path. getFilesDir picks a directory from a FileType and an optional subdirectory.
 * getFileAbsolutePath turns a base directory and a name into a path string. The byte saves take a
 * directory and a file name, while the bitmap save takes a full path.
 */
package com.welvavex.storage

import androidx.compose.ui.graphics.ImageBitmap
import io.ktor.utils.io.ByteReadChannel

interface FileStorage {
    /**
     * The default getter gives 8192. An implementation may override it because it is an interface
     * property.
     */
    val DEFAULT_CHUNK_SIZE: Long
        get() = 8192
    val attachmentBaseDir: String

    /**
     * Each type carries its own directory name. getFilesDir takes one of these types and defaults
     * to ATTACHMENT.
     */
    enum class FileType(val directory: String) {
        ATTACHMENT("attachments"),
        PROJECT_IMAGE("project_images"),
        OTHER("miscellaneous")
    }

    /**
     * A call with no arguments asks for the ATTACHMENT type with a null subDirectory.
     */
    fun getFilesDir(subDirectory: String? = null, fileType: FileType = FileType.ATTACHMENT): String

    fun getFileAbsolutePath(baseDirectory: String, name: String): String

    /**
     * The save, delete and query methods return nullable values, so callers must treat null as an
     * outcome separate from true or false.
     */
    suspend fun saveFile(
        byteReadChannel: ByteReadChannel,
        attachmentDirectory: String,
        fileName: String
    ): Boolean?

    suspend fun saveFile(
        byteArray: ByteArray,
        attachmentDirectory: String,
        fileName: String
    ): Boolean?

    suspend fun saveFile(
        imageBitmap: ImageBitmap,
        filePath: String
    ): Boolean?

    suspend fun deleteFile(
        filePath: String
    ): Boolean?

    suspend fun deleteFiles(
        filePaths: List<String>
    )

    suspend fun getContentTypeForAttachment(
        filePath: String
    ): String?

    suspend fun getFileSize(
        filePath: String
    ): Long?

    suspend fun doesFileExist(
        filePath: String
    ): Boolean?

    suspend fun getFileByteArray(
        filePath: String
    ): ByteArray?

    fun getFileReadChannel(
        filePath: String
    ): ByteReadChannel

    /**
     * Moves [sourcePath] to [destinationPath].
     */
    suspend fun moveFile(sourcePath: String, destinationPath: String)

    /**
     * Copies [sourcePath] to [destinationPath]. Unlike [moveFile], the source is left
     * untouched on disk.
     */
    suspend fun copyFile(sourcePath: String, destinationPath: String)
}
