package com.welvavex.storage

import androidx.compose.ui.graphics.ImageBitmap
import io.ktor.utils.io.ByteReadChannel

/**
 * An interface for performing common file operations.
 */
interface FileStorage {
    /**
     * Base directory for storing and retrieving attachments.
     */
    val attachmentBaseDir: String

    /**
     * Saves a file from a [ByteReadChannel] to the specified file path.
     * @param byteReadChannel The file content as a [ByteReadChannel].
     * @param attachmentDirectory The directory in which the file should be saved.
     * @param fileName The name of the file to be saved.
     * @return Returns true if the file was saved successfully, otherwise false.
     */
    suspend fun saveFile(byteReadChannel: ByteReadChannel, attachmentDirectory: String, fileName: String): Boolean

    /**
     * Saves a file from a [ByteArray] to the specified file path.
     * @param byteArray The file content as a [ByteArray].
     * @param attachmentDirectory The directory in which the file should be saved.
     * @param fileName The name of the file to be saved.
     * @return Returns true if the file was saved successfully, otherwise false.
     */
    suspend fun saveFile(byteArray: ByteArray, attachmentDirectory: String, fileName: String): Boolean

    /**
     * Saves an [ImageBitmap] to the specified file path.
     * @param imageBitmap The [ImageBitmap] to be saved.
     * @param filePath The absolute file path where the image will be saved.
     * @return Returns true if the file was saved successfully, otherwise false.
     */
    suspend fun saveFile(imageBitmap: ImageBitmap, filePath: String): Boolean

    /**
     * Deletes a file from the given file path.
     * @param filePath The absolute file path of the file to be deleted.
     * @return Returns true if the file was deleted successfully, otherwise false.
     */
    suspend fun deleteFile(filePath: String): Boolean

    /**
     * Deletes multiple files from the given file paths.
     * @param filePaths A list of absolute file paths of the files to be deleted.
     */
    suspend fun deleteFiles(filePaths: List<String>)

    /**
     * Retrieves the content type of a file.
     * @param filePath The absolute file path of the file.
     * @return Returns the content type as a [String] (e.g., "image/jpeg").
     */
    suspend fun getContentTypeForAttachment(filePath: String): String

    /**
     * Gets the size of a file.
     * @param filePath The absolute file path of the file.
     * @return Returns the file size in bytes as a [Long].
     */
    suspend fun getFileSize(filePath: String): Long

    /**
     * Checks if a file exists at the given path.
     * @param filePath The absolute file path of the file.
     * @return Returns true if the file exists, otherwise false.
     */
    suspend fun doesFileExist(filePath: String): Boolean

    /**
     * Retrieves a file’s content as a [ByteArray].
     * @param filePath The absolute file path of the file.
     * @return Returns the file content as a [ByteArray], or null if the file does not exist.
     */
    suspend fun getFileByteArray(filePath: String): ByteArray?

    fun getFileReadChannel(filePath: String): ByteReadChannel

    /**
     * Moves a file to the destination path.
     * @param sourcePath The absolute file path of the file to be moved.
     * @param destinationPath The target file path where the file will be moved.
     */
    suspend fun moveFile(sourcePath: String, destinationPath: String)

    /**
     * Copies a file to the destination path.
     * @param sourcePath The absolute file path of the file to be copied.
     * @param destinationPath The target file path where the file will be copied.
     */
    suspend fun copyFile(sourcePath: String, destinationPath: String)

    /**
     * Retrieves the absolute file path by joining the base directory with the file/directory name.
     * @param baseDirectory The base directory.
     * @param name The file or sub-directory name.
     * @return Returns the absolute file path as a [String].
     */
    fun getFileAbsolutePath(baseDirectory: String, name: String): String

    /**
     * Retrieves the files directory path.
     * @param subDirectory Optional sub-directory.
     * @param fileType The [FileType] of the directory (e.g., attachment, image, other).
     * @return Returns the files directory path as a [String].
     */
    fun getFilesDir(subDirectory: String? = null, fileType: FileType = FileType.ATTACHMENT): String

    /**
     * Enum representing file types and their corresponding directories.
     */
    enum class FileType(val directory: String) {
        /** Directory for storing attachments. */
        ATTACHMENT(ATTACHMENT_RELATIVE_DIR),

        /** Directory for storing project images. */
        PROJECT_IMAGE(PROJECT_IMAGES_RELATIVE_DIR),

        /** Directory for miscellaneous files. */
        OTHER(MISCELLANEOUS_RELATIVE_DIR)
    }
}
