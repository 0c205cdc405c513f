/*
 * Loads image files from disk into Compose bitmaps, shrinks them for thumbnails, and converts
 * between Skia, AWT and Compose image forms. Both loaders read bytes only for BMP, GIF, JPG, JPEG
 * and PNG extensions, decode them through Skia with toImageBitmap, and return null for other types
 * or on any exception. Shrinking goes through AWT: fitInto converts to a BufferedImage,
 * scaleBitmapAspectRatio redraws it smaller, and toComposeImageBitmap repacks the pixels into a
 * Skia bitmap.
 */
package com.welvavex.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.res.painterResource

import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info

import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.Locale

import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/**
 * Function to get an image resource from the resources folder (drawable folder)
 *
 * @param image name of the image to retrieve from the resources folder (example: "file.png")
 * @return returns a Painter
 */

@Composable
internal actual fun getImageResource(image: String): Painter {
    // The name is resolved under the drawable resources folder, so "file.png" loads
    // "drawable/file.png".
    return painterResource("drawable/$image")
}

/**
 * Function to get an image bitmap from a file path, scaled down to fit the given size
 *
 * @param mediaPath path of the image file
 * @return returns an ImageBitmap
 */
internal actual fun getImageBitmap(mediaPath: String, width: Int, height: Int): ImageBitmap? {
    try {
        // Upper-casing with Locale.ROOT keeps the extension match independent of the default
        // locale.
        val fileExtension = File(mediaPath).extension.uppercase(Locale.ROOT)

        val imageBytes= when (fileExtension) {
            "BMP", "GIF", "JPG", "PNG", "JPEG" -> {
                Files.readAllBytes(File(mediaPath).toPath())
            }
            else -> {
                return null // unsupported format
            }
        }

        // The larger requested side becomes the target for fitInto, so 300x200 gives 300.
        val resMax = maxOf(width, height)
        return imageBytes.let {
            return@let (it.toImageBitmap()?.fitInto(resMax))
        }
    } catch (e: Exception) {
        // Read and decode failures are logged and become a null result instead of propagating.
        errorLog("Error loading media thumbnail $mediaPath", e)
        return null
    }
}

internal actual fun getVideoThumbnailBitmap(mediaPath: String, fullResolution: Boolean): ImageBitmap? {
    return null
}

/**
 * Function to get a full resolution image bitmap from a file path
 *
 * @param mediaPath path of the image file
 * @return returns an ImageBitmap
 */
internal fun getFullResImageBitMap(mediaPath: String): ImageBitmap? {
    try {
        val fileExtension = File(mediaPath).extension.uppercase(Locale.ROOT)

        val imageBytes= when (fileExtension) {
            "BMP", "GIF", "JPG", "PNG", "JPEG" -> {
                Files.readAllBytes(File(mediaPath).toPath())
            }
            else -> {
                return null // unsupported format
            }
        }

        return imageBytes?.toImageBitmap()
    } catch (e: Exception) {
        errorLog("Error loading media $mediaPath", e)
        return null
    }
}

/**
 * Scales by the larger of the two ratios, so the shorter side ends up equal to px and the longer
 * side may exceed it. With px 200 and a 400x800 image, the ratios are 0.5 and 0.25, which gives
 * 200x400. If either side is already at or below px, the ratio is at least 1 and the bitmap is
 * returned unchanged.
 */
private fun ImageBitmap.fitInto(px: Int): ImageBitmap {
    val resScale = maxOf(px / this.width.toFloat(), px / this.height.toFloat())
    return if (resScale >= 1f) {
        this
    } else
        this.toAwtImage().scaleBitmapAspectRatio(
            (this.width * resScale).toInt(),
            (this.height * resScale).toInt()
        ).toComposeImageBitmap()
}

/**
 * Takes the smaller ratio so the result fits inside width by height and keeps the aspect ratio,
 * with sizes truncated to whole pixels; the copy is always ARGB.
 */
private fun BufferedImage.scaleBitmapAspectRatio(width: Int, height: Int): BufferedImage {
    val boundWidth = width.toFloat()
    val boundHeight = height.toFloat()
    val ratioX: Float = boundWidth / this.width.toFloat()
    val ratioY: Float = boundHeight / this.height.toFloat()
    val ratio: Float = if (ratioX < ratioY) ratioX else ratioY
    val resultHeight = (this.height * ratio).toInt()
    val resultWidth = (this.width * ratio).toInt()

    val result = BufferedImage(resultWidth, resultHeight, BufferedImage.TYPE_INT_ARGB)
    val graphics = result.createGraphics()
    graphics.drawImage(this, 0, 0, resultWidth, resultHeight, null)
    graphics.dispose()
    return result
}

fun BufferedImage.toComposeImageBitmap(): ImageBitmap {
    // Repack ARGB pixels into BGRA byte order for an unpremultiplied Skia bitmap
    val pixelLength = 4
    // Rows are written in order with no padding, giving exactly width*4 bytes per row, the tightly
    // packed layout that the S32 info allocated below describes.
    val pixels = ByteArray(width * height * pixelLength).also {
        var pixel = 0
        for (y in 0 until height) {
            for (x in 0 until width) {
                val argb = getRGB(x, y)
                val a = argb shr 24 and 0xFF
                val r = argb shr 16 and 0xFF
                val g = argb shr 8 and 0xFF
                val b = argb shr 0 and 0xFF
                it[pixel++] = b.toByte()
                it[pixel++] = g.toByte()
                it[pixel++] = r.toByte()
                it[pixel++] = a.toByte()
            }
        }
    }
    val bitmap = org.jetbrains.skia.Bitmap()
    bitmap.allocPixels(
        org.jetbrains.skia.ImageInfo.makeS32(
            width,
            height,
            org.jetbrains.skia.ColorAlphaType.UNPREMUL
        )
    )
    bitmap.installPixels(pixels)
    return bitmap.asComposeImageBitmap()
}

internal fun ByteArray.toImageBitmap(): ImageBitmap =
    org.jetbrains.skia.Image.makeFromEncoded(this).toComposeImageBitmap()

internal fun Canvas.drawText(text: String, density: Float, width: Int, height: Int) {
    info("drawText: $density")
    this.nativeCanvas.apply {
        val font = org.jetbrains.skia.Font()
        font.size = 32f
        val tl = org.jetbrains.skia.TextLine.make(text, font)

        // The black pass with a solid blur forms a dark halo; the same paint is then switched to
        // plain white and drawn at the same spot, leaving white text on that outline.
        val paint = org.jetbrains.skia.Paint().apply {
            color = 0xFF000000.toInt()
            maskFilter =
                org.jetbrains.skia.MaskFilter.makeBlur(org.jetbrains.skia.FilterBlurMode.SOLID, 3f)
        }

        // Measures in density-independent units, allowing 15 per character plus a 50 margin from
        // the right and 60 from the bottom. With width 1000, height 800, density 2 and 10
        // characters, x = (500 - 200) * 2 = 600 and y = (400 - 60) * 2 = 680.
        val x = ((width / density) - (15f * text.length + 50f)) * density
        val y = ((height / density) - 60f) * density

        drawTextLine(tl, x, y, paint)

        paint.apply {
            color = 0xFFFFFFFF.toInt()
            maskFilter = null
        }
        drawTextLine(tl, x, y, paint)
    }
}

internal actual fun ImageBitmap.toByteArray (type: ImageFormat, quality: Int): ByteArray {
    val format = when (type) {
        ImageFormat.JPEG -> EncodedImageFormat.JPEG
        ImageFormat.PNG -> EncodedImageFormat.PNG
    }
    // If Skia cannot encode the image, the result is an empty array rather than null.
    return this.asSkiaBitmap()
        .let { Image.makeFromBitmap(it) }
        .encodeToData(format = format, quality = quality)?.use { it.bytes } ?: ByteArray(0)
}
