/*
 * Reads image metadata into a flat map of tag names to descriptions, and writes EXIF from a source
 * JPEG into a destination file. getExifData first detects the file type and parses only recognised
 * formats. setExifData copies the source's EXIF block, or builds a new one holding just the
 * original capture time from the supplied map, then rewrites the source image into the
 * destination. Both methods catch every exception and log it rather than throwing.
 */
package com.welvavex.data.repository.util

import com.drew.imaging.FileType
import com.drew.imaging.FileTypeDetector
import com.drew.imaging.ImageMetadataReader
import com.drew.metadata.Metadata
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import org.apache.commons.imaging.Imaging
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object ExifUtil {
    /**
     * Keys are tag names, so a name found in several directories keeps only the last description,
     * while the linked map keeps first-insertion order. An unknown type or any error gives an
     * empty map, not null.
     */
    fun getExifData(filePath: String): Map<String, String>? {
        val exifMap = linkedMapOf<String, String>()
        try {
            val originalFile = File(filePath)
            // Both streams are closed after type detection, and the metadata is then read again
            // from the file by path.
            val fileType = FileInputStream(originalFile).use {
                BufferedInputStream(it).use { stream ->
                    FileTypeDetector.detectFileType(stream)
                }
            }
            if (fileType != FileType.Unknown) {
                val metadata: Metadata = ImageMetadataReader.readMetadata(originalFile)
                info("keys : values")
                metadata.directories.forEach { directory ->
                    directory.tags.forEach { tag ->
                        info("${tag.tagName}: ${tag.description}")
                        exifMap[tag.tagName] = tag.description
                    }
                }
            }
        } catch (e: Exception) {
            errorLog("Error reading exif data ", e)
        }
        return exifMap
    }

    /**
     * Acts only when originalPath is given and the destination's extension is jpeg in any letter
     * case; otherwise the call does nothing.
     */
    fun setExifData(
        filePath: String,
        exifData: Map<String, String>?,
        originalPath: String? = null,
    ) {
        try {
            val destinationFile = File(filePath)
            val extension = destinationFile.extension
            if (originalPath != null && extension.equals("jpeg", ignoreCase = true)) {
                // Opening this stream truncates the destination before the source is read, so the
                // output is the source image with the chosen EXIF.
                FileOutputStream(destinationFile).use {
                    BufferedOutputStream(it).use { os ->
                        // Open original image to extract its metadata
                        // Extract existing metadata if present, else create new one
                        val originalFile = File(originalPath)
                        var outputSet: TiffOutputSet? = (Imaging.getMetadata(originalFile) as? JpegImageMetadata)?.exif?.outputSet
                        // The supplied values are used only when the source has no EXIF; an
                        // existing block is copied unchanged.
                        if (outputSet == null) {
                            outputSet = TiffOutputSet()
                            exifData?.let {
                                if (exifData.containsKey(getPlatformDateTimeKey())) {
                                    outputSet.getOrCreateExifDirectory().run {
                                        removeField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL)
                                        add(
                                            ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL,
                                            exifData[getPlatformDateTimeKey()]
                                        )
                                    }
                                }
                            }
                        }
                        ExifRewriter().updateExifMetadataLossless(originalFile, os, outputSet)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            errorLog("Error updating exif data ", e)
        }
    }
}
