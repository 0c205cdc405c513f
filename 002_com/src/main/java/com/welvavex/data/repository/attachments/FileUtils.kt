package com.welvavex.data.repository.attachments

import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import com.welvavex.storage.FileStorage
import unnamed.PlatformName
import unnamed.FILE_PATH_SEPARATOR
import unnamed.PLATFORM_NAME
import unnamed.externalDocumentRoot
import unnamed.internalDocumentRoot

object FileUtils {
    /**
     * Returns the filename that should be stored in the local DB
     */
    fun getFileNameForDB(fileName: String): String? {
        // Blank names yield null rather than a marker path.
        if (fileName.isBlank()) {
            return null
        }
        var localFileName = fileName
        var internalPrefix = internalDocumentRoot
        var externalPrefix = externalDocumentRoot
        var relativeName: String? = null
        // On desktop, separators are normalised to "/" so the prefix tests match regardless of
        // which separator each string uses. The result is converted back before returning.
        if (PLATFORM_NAME == PlatformName.DESKTOP) {
            localFileName = localFileName.replace(FILE_PATH_SEPARATOR, "/")
            internalPrefix = internalPrefix.replace(FILE_PATH_SEPARATOR, "/")
            externalPrefix = externalPrefix.replace(FILE_PATH_SEPARATOR, "/")
        }

        // If the fileName starts with the path then this is a file from the specified path, otherwise it is an
        // explicit filename that represents the file path we wish to use.
        if (localFileName.startsWith(internalPrefix)) {
            // The internal root is tested before the external one, so a path under both roots gets
            // __INTERNAL__. Only the first occurrence is replaced.
            relativeName = localFileName.replaceFirst(internalPrefix, "__INTERNAL__")
        } else if(localFileName.startsWith(externalPrefix)) {
            relativeName = localFileName.replaceFirst(externalPrefix, "__EXTERNAL__")
        } else {
            // Not sure how we got here. Just try setting it as-is and hope it works
            warn("filename didn't start with internal or external prefix, don't know how to convert this: $localFileName")
            relativeName = localFileName
        }
        info("Converted to relative path: $relativeName from  $localFileName")
        if (PLATFORM_NAME == PlatformName.DESKTOP) {
            relativeName = relativeName.replace("/", FILE_PATH_SEPARATOR)
        }
        return relativeName;
    }

    fun getFilePathFromDB(relativeFileName: String, fileStorage: FileStorage, extension: String?, serverId: String?): String? {
        var absolutePath:String? = null
        // A blank name returns null.
        if (!relativeFileName.isBlank()) {
            // If the filename starts with a designated prefix then prepend the root path, otherwise we just use the fileName as-is
            if (relativeFileName.startsWith("__INTERNAL__")) {
                val docRoot = toForwardSlash(internalDocumentRoot)
                // The root is inserted with forward slashes and the whole path is converted back
                // afterwards, so on desktop the result uses FILE_PATH_SEPARATOR throughout.
                val replaced = relativeFileName.replaceFirst("__INTERNAL__", docRoot)
                absolutePath = toBackwardSlash(replaced)
            } else if (relativeFileName.startsWith("__EXTERNAL__")) {
                val docRoot = toForwardSlash(externalDocumentRoot)
                val replaced = relativeFileName.replaceFirst("__EXTERNAL__", docRoot)
                absolutePath = toBackwardSlash(replaced)
            } else {
                // Not sure where it is stored - old data, or in the case of attachments created by us then we store only a filename and return the full path requested
                if (serverId == "EB") {
                    val baseDir = fileStorage.getFilesDir()
                    val ext = extension?.let { ".$it" } ?: ""
                    val fileNameWithExtension = "$relativeFileName${ext}"
                    return baseDir + FILE_PATH_SEPARATOR + fileNameWithExtension
                } else {
                    // assume this is using old attachmentBaseDir
                    warn("Old data with no prefix, assume it is using attachments base dir: $relativeFileName")
                    // No separator is inserted between the base directory and the stored name.
                    absolutePath = if (PLATFORM_NAME == PlatformName.IOS) {
                        // On iOS, it is using files/ path
                        fileStorage.getFilesDir() + relativeFileName
                    } else {
                        // otherwise it is using the attachments base dir
                        fileStorage.attachmentBaseDir + relativeFileName
                    }
                }
            }
            debug("Converted from relative path: $relativeFileName to $absolutePath")
        }
        return absolutePath
    }

    private fun toForwardSlash(s: String): String {
        return if (PLATFORM_NAME == PlatformName.DESKTOP) {
            s.replace(FILE_PATH_SEPARATOR, "/")
        } else {
            s
        }
    }

    private fun toBackwardSlash(s: String): String {
        return if (PLATFORM_NAME == PlatformName.DESKTOP) {
            s.replace("/", FILE_PATH_SEPARATOR)
        } else {
            s
        }
    }

    /**
     * Return the size of the file as a string, appropriately rounded to the nearest appropriate unit.
     */
    fun getSizeDisplayText(sizeBytes: Long): String {
        // Zero is shown as "0 KB" rather than "0 bytes".
        if (sizeBytes == 0L) {
            return "0 KB"
        }

        // Integer division truncates, and each unit needs a value above 5. So 5.5 GB (5905580032
        // bytes) gives 5 here and falls through to "5632 MB".
        val sizeGb = sizeBytes / (1024*1024*1024)
        if (sizeGb > 5) {
            return "$sizeGb GB"
        }

        val sizeMb = sizeBytes / (1024*1024)
        if (sizeMb > 5) {
            return "$sizeMb MB"
        }

        val sizeKb = sizeBytes / 1024
        if (sizeKb > 5) {
            return "$sizeKb KB"
        }

        // Sizes of 5 KB or less are shown in bytes, e.g. 5000 bytes gives "5000 bytes". Negative
        // sizes also end here.
        return if (sizeBytes == 1L) "1 byte" else "$sizeBytes bytes"
    }

    fun getAttachmentType(contentType: String?) : AttachmentType {
        // Matching is by case-sensitive prefix, so parameters such as "; charset=..." still match.
        // Null or unlisted types give FILE.
        contentType?.let {
            return if (it.startsWith("image/")) {
                AttachmentType.PHOTO
            } else if (it.startsWith("video/")) {
                AttachmentType.VIDEO
            } else if (it.startsWith("audio/")) {
                AttachmentType.AUDIO
            } else if (it.startsWith("application/msword") || it.startsWith("application/vnd.openxmlformats-officedocument.wordprocessingml")) {
                AttachmentType.DOCUMENT
            } else if (it.startsWith("application/vnd.ms-excel") || it.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml")) {
                AttachmentType.SPREADSHEET
            } else if (it.startsWith("application/pdf")) {
                AttachmentType.PDF
            } else if (it.startsWith("application/vnd.ms-powerpoint") || it.startsWith("application/vnd.openxmlformats-officedocument.presentationml")) {
                AttachmentType.PRESENTATION
            } else if (it.startsWith("application/zip") || it.startsWith("application/x-zip")) {
                AttachmentType.ARCHIVE
            } else {
                AttachmentType.FILE
            }
        }

        return AttachmentType.FILE
    }
}
