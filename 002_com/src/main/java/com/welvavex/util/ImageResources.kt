/*
 * Stamps a text caption onto an image: the file-based overload loads the full-resolution bitmap,
 * draws it and the text onto a fresh bitmap, and saves the result back over the original path.
 */
package com.welvavex.util

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint

import com.welvavex.storage.FileDependenciesHelperInterface

/** The encodings an image can be written in. */
enum class ImageFormat {
    JPEG,
    PNG
}

/**
 * Returns true even when the file could not be loaded, in which case nothing is saved.
 */
internal suspend fun embedText (fileDependenciesHelper: FileDependenciesHelperInterface, mediaPath: String, text: String, scale: Float = 1f):Boolean {
    getFullResImageBitMap(mediaPath)?.let { originalImageBitmap ->
        val resultImageBitmap = embedText(originalImageBitmap, text, scale)

        fileDependenciesHelper.fileStorage.saveFile(resultImageBitmap, mediaPath)
    }
    return true
}

/**
 * scale is passed to drawText as the density, so it sizes the text's offset from the corner, not
 * the font.
 */
internal fun embedText (originalImageBitmap: ImageBitmap, text: String, scale: Float = 1f): ImageBitmap {
    val resultImageBitmap = ImageBitmap(originalImageBitmap.width, originalImageBitmap.height)
    Canvas(resultImageBitmap).let { c ->
        c.drawImage(originalImageBitmap, Offset.Zero, Paint())
        c.drawText(text, scale, resultImageBitmap.width, resultImageBitmap.height)
    }
    return resultImageBitmap
}
