/*
 * Converts attachment paths between absolute form and a stored form in which the internal or
 * external document root is replaced by a marker prefix, and converts them back; it also formats
 * byte sizes and maps MIME types to attachment kinds. getFileNameForDB builds the stored form and
 * getFilePathFromDB reverses it, with fallbacks for EB entries and for unprefixed older rows. On
 * desktop, both directions match prefixes on forward-slash forms and then restore the platform
 * separator.
 */
package com.welvavex.data.repository.attachments

import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import com.welvavex.storage.FileStorage
import unnamed.FILE_PATH_SEPARATOR
import unnamed.PLATFORM_NAME
import unnamed.PlatformName
import unnamed.externalDocumentRoot
import unnamed.internalDocumentRoot

object FileUtils {
    /**
     * Blank input yields null. The internal root is tried first, so if one root is a prefix of the
     * other, the internal marker wins. Example: with an internal root of /a/docs, /a/docs/x/p.jpg
     * becomes __INTERNAL__/x/p.jpg. A path under neither root is returned unchanged after a
     * warning.
     */
    fun getFileNameForDB(fileName: String): String? {
        if (fileName.isBlank()) return null
        var fileNameTmp = fileName
        var internalDocumentRoot = unnamed.internalDocumentRoot
        var externalDocumentRoot = unnamed.externalDocumentRoot
        // The path and both roots are normalised together so that the startsWith checks compare
        // like with like.
        if (PLATFORM_NAME == PlatformName.DESKTOP) {
            fileNameTmp = fileNameTmp.replace(FILE_PATH_SEPARATOR, "/")
            internalDocumentRoot = internalDocumentRoot.replace(FILE_PATH_SEPARATOR, "/")
            externalDocumentRoot = externalDocumentRoot.replace(FILE_PATH_SEPARATOR, "/")
        }
        var fileNameRelative =
            if (fileNameTmp.startsWith(internalDocumentRoot)) {
                fileNameTmp.replaceFirst(internalDocumentRoot, INTERNAL_DB_PREFIX)
            } else if (fileNameTmp.startsWith(externalDocumentRoot)) {
                fileNameTmp.replaceFirst(externalDocumentRoot, EXTERNAL_DB_PREFIX)
            } else {
                warn("filename didn't start with internal or external prefix, don't know how to convert this: $fileNameTmp")
                fileNameTmp
            }
        info("Converted to relative path: $fileNameRelative from  $fileNameTmp")
        if (PLATFORM_NAME == PlatformName.DESKTOP) {
            fileNameRelative = fileNameRelative.replace("/", FILE_PATH_SEPARATOR)
        }
        return fileNameRelative;
    }

    /**
     * The root is read at call time rather than stored, and extension and serverId are used only
     * in the EB branch.
     */
    fun getFilePathFromDB(relativeFileName: String, fileStorage: FileStorage, extension: String?, serverId: String?): String? {
        if (relativeFileName.isBlank()) return null
        var fileNameTmp: String? = null
        if (relativeFileName.startsWith(INTERNAL_DB_PREFIX)) {
            // The root is forward-slashed before substitution and the whole result is converted
            // back afterwards, so on desktop the returned path uses one separator throughout.
            fileNameTmp = internalDocumentRoot.toForwardSlash()
            fileNameTmp = relativeFileName.replaceFirst(INTERNAL_DB_PREFIX, fileNameTmp)
            fileNameTmp = fileNameTmp.toBackwardSlash()
        } else if (relativeFileName.startsWith(EXTERNAL_DB_PREFIX)) {
            fileNameTmp = externalDocumentRoot.toForwardSlash()
            fileNameTmp = relativeFileName.replaceFirst(EXTERNAL_DB_PREFIX, fileNameTmp)
            fileNameTmp = fileNameTmp.toBackwardSlash()
        } else if (serverId == "EB") {
            // Eb attachments are stored in files directory
            var filesDir = fileStorage.getFilesDir()
            // Example: name abc with extension pdf gives filesDir, separator, abc.pdf, while a
            // null extension adds nothing. This branch returns early, so it skips the slash
            // conversion and the debug log.
            val ext = if (extension != null) {
                ".$extension"
            } else {
                ""
            }
            val fileNameWithExtension = "$relativeFileName$ext"
            return "$filesDir$FILE_PATH_SEPARATOR$fileNameWithExtension"
        } else {
            warn("Old data with no prefix, assume it is using attachments base dir: $relativeFileName")
            // The base directory and the name are joined with no separator added, so the stored
            // name must already begin with one.
            fileNameTmp = if (PLATFORM_NAME == PlatformName.IOS) {
                "${fileStorage.getFilesDir()}$relativeFileName"
            } else {
                "${fileStorage.attachmentBaseDir}$relativeFileName"
            }
        }
        debug("Converted from relative path: $relativeFileName to $fileNameTmp")
        return fileNameTmp
    }

    /**
     * Both helpers act only on desktop; on other platforms the string is returned unchanged.
     */
    private fun String.toForwardSlash(): String {
        return if (PLATFORM_NAME == PlatformName.DESKTOP) {
            this.replace(FILE_PATH_SEPARATOR, "/")
        } else {
            this
        }
    }

    private fun String.toBackwardSlash(): String {
        return if (PLATFORM_NAME == PlatformName.DESKTOP) {
            this.replace("/", FILE_PATH_SEPARATOR)
        } else {
            this
        }
    }
    // Returns size in bytes, KB, MB or GB
    // Note that we assume there is a 1024 byte conversion for KB, MB, GB (standard rather than marketing num driven like Hard drive)
    fun getSizeDisplayText(sizeBytes: Long): String {
        // A unit is used only when its truncated quotient exceeds 5. So 5 GB (5368709120 bytes)
        // falls through to 5120 MB, 7.9 GB prints as 7 GB, and 3000 bytes gives a KB quotient of 2
        // and prints as 3000 bytes.
        if (sizeBytes == 0L)
            return "0 KB"
        var sizeTmp = sizeBytes / ONE_GB_IN_BYTES
        if (sizeTmp > 5) {
            return "${sizeTmp} GB"
        }
        sizeTmp = sizeBytes / ONE_MB_IN_BYTES
        if (sizeTmp > 5) {
            return "${sizeTmp} MB"
        }
        sizeTmp = sizeBytes / ONE_KB_IN_BYTES
        if (sizeTmp > 5) {
            return "${sizeTmp} KB"
        }
        if (sizeBytes == 1L) {
            return "1 byte"
        } else {
            return "${sizeBytes} bytes"
        }
    }

    /**
     * The prefix checks are case-sensitive and run in order, and the first match wins; null or any
     * unlisted type, such as text/plain, maps to FILE.
     */
    fun getAttachmentType(contentType: String?) : AttachmentType {
        if(contentType == null) return AttachmentType.FILE
        return when {
            contentType.startsWith("image/") -> {
                AttachmentType.PHOTO
            }
            contentType.startsWith("video/") -> {
                AttachmentType.VIDEO
            }
            contentType.startsWith("audio/") -> {
                AttachmentType.AUDIO
            }
            contentType.startsWith("application/msword") -> {
                AttachmentType.DOCUMENT
            }
            contentType.startsWith("application/vnd.openxmlformats-officedocument.wordprocessingml") -> {
                AttachmentType.DOCUMENT
            }
            contentType.startsWith("application/vnd.ms-excel") -> {
                AttachmentType.SPREADSHEET
            }
            contentType.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml") -> {
                AttachmentType.SPREADSHEET
            }
            contentType.startsWith("application/pdf") -> {
                AttachmentType.PDF
            }
            contentType.startsWith("application/vnd.ms-powerpoint") -> {
                AttachmentType.PRESENTATION
            }
            contentType.startsWith("application/vnd.openxmlformats-officedocument.presentationml") -> {
                AttachmentType.PRESENTATION
            }
            contentType.startsWith("application/zip") -> {
                AttachmentType.ARCHIVE
            }
            contentType.startsWith("application/x-zip") -> {
                AttachmentType.ARCHIVE
            }
            else -> {
                AttachmentType.FILE
            }
        }


    }
}
