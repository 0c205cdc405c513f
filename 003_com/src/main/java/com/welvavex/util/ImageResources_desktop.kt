/*
 * Loads, scales, annotates and encodes images on the desktop side, using Skia and AWT. Image files
 * are read only when their extension names a known raster format. They are decoded by Skia into a
 * Compose ImageBitmap and can be shrunk by a round trip through an AWT BufferedImage. That round
 * trip repacks the pixels by hand into a Skia bitmap. Text overlays are drawn straight onto the
 * native Skia canvas, and bitmaps are encoded back to JPEG or PNG bytes.
 */
package com.welvavex.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource

import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info

import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files

import kotlin.math.max

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.Font
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.MaskFilter
import org.jetbrains.skia.Paint
import org.jetbrains.skia.TextLine

@Composable
actual fun getImageResource(image: String): Painter {
    // Looks the name up under the drawable folder of the resources, so callers pass only the file
    // name.
    return painterResource("drawable/" + image)
}

actual fun getVideoThumbnailBitmap(mediaPath: String, fullResolution: Boolean): ImageBitmap? {
    return null
}

actual fun getImageBitmap(mediaPath: String, width: Int, height: Int): ImageBitmap? {
    return try {
        val file = File(mediaPath)
        // The extension match ignores case; any other type gives null without reading the file, so
        // the whole call returns null.
        val byteArray = when (file.extension.uppercase()) {
            "JPEG", "JPG", "PNG", "GIF", "BMP" -> {
                Files.readAllBytes(file.toPath())
            }
            else -> null
        }
        val maxRes = max(width, height)
        byteArray?.toImageBitmap()?.fitInto(maxRes)
    } catch (e: Exception) {
        // Missing files, read errors and undecodable bytes all end here and give null instead of
        // propagating.
        errorLog("Error loading media thumbnail ${mediaPath}", e)
        null
    }
}

actual fun getFullResImageBitMap(mediaPath : String): ImageBitmap? {
    return try {
        val file = File(mediaPath)
        val byteArray = when (file.extension.uppercase()) {
            "JPEG", "JPG", "PNG", "GIF", "BMP" -> {
                Files.readAllBytes(file.toPath())
            }
            else -> null
        }
        byteArray?.toImageBitmap()
    } catch (e: Exception) {
        errorLog("Error loading media ${mediaPath}", e)
        null
    }
}

private fun ImageBitmap.fitInto(px: Int): ImageBitmap {
    // The larger of the two scales is chosen, so the shorter side lands near px while the longer
    // side may exceed it; for 4000x3000 with px 1000 the scales are 0.25 and about 0.333, giving
    // roughly 1333x1000.
    val targetScale = max(px.toFloat() / width, px.toFloat() / height)
    // A scale of 1 or more returns the same bitmap, so images are never enlarged.
    return if (targetScale < 1) {
        this.toAwtImage().scaleBitmapAspectRatio((width * targetScale).toInt(), (height * targetScale).toInt()).toComposeImageBitmap()
    } else {
        this
    }
}
private fun BufferedImage.scaleBitmapAspectRatio(width: Int, height: Int): BufferedImage {
    val boundW = width.toFloat()
    val boundH = height.toFloat()

    val ratioX = boundW.div(this.width.toFloat())
    val ratioY = boundH.div(this.height.toFloat())

    // The smaller ratio keeps the aspect ratio within the bounds, and truncating to Int can drop a
    // pixel: 1333x1000 from 4000x3000 gives a ratio of 0.33325 and a result of 1333x999.
    val ratio = minOf(ratioX, ratioY)

    val resultH = (this.height.toFloat() * ratio).toInt()
    val resultW = (this.width.toFloat() * ratio).toInt()

    val result = BufferedImage(resultW, resultH, BufferedImage.TYPE_INT_ARGB)
    val graphics: Graphics2D = result.createGraphics()
    graphics.drawImage(this, 0, 0, resultW, resultH, null)
    graphics.dispose()

    return result
}

/**
 * Convert AWT [BufferedImage] to Compose [ImageBitmap]
 *
 * @return new ImageBitmap instance.
 */
fun BufferedImage.toComposeImageBitmap(): ImageBitmap {
    val pixels = ByteArray(this.width * this.height * 4)

    var k = 0
    for (y in 0 until this.height) {
        for (x in 0 until this.width) {
            val argb = this.getRGB(x, y)
            val a = (argb shr 24) and 0xFF
            val r = (argb shr 16) and 0xFF
            val g = (argb shr 8) and 0xFF
            val b = (argb shr 0) and 0xFF
            // Each pixel is stored as blue, green, red, alpha bytes for the S32 bitmap allocated
            // below.
            pixels[k++] = b.toByte()
            pixels[k++] = g.toByte()
            pixels[k++] = r.toByte()
            pixels[k++] = a.toByte()
        }
    }
    val bitmap = Bitmap()
    // Unpremultiplied alpha matches getRGB, which returns ARGB values that are not premultiplied.
    bitmap.allocPixels(ImageInfo.makeS32(this.width, this.height, ColorAlphaType.UNPREMUL))
    bitmap.installPixels(pixels)
    return bitmap.asComposeImageBitmap()
}

fun ByteArray.toImageBitmap(): ImageBitmap =
    Image.makeFromEncoded(this).toComposeImageBitmap()

actual fun Canvas.drawText(text: String, density: Float, width: Int, height: Int) {
    info("drawText: $density")
    val nc = this.nativeCanvas
    val font = Font().apply {
        size = 32f
    }
    val tl = TextLine.make(text, font)
    val paint = Paint().apply {
        color = Color.Black.toArgb()
        // The first pass paints black with a solid blur, giving a soft dark outline behind the
        // white text drawn second at the same spot.
        maskFilter = MaskFilter.makeBlur(FilterBlurMode.SOLID, 3f)
    }

    // Offsets are worked out in density-independent units and scaled back, which places the text
    // near the bottom-right corner; with width 1000, density 2 and 10 characters, x = (500 - 200)
    // * 2 = 600. The font size of 32 is not scaled by density.
    val x = (width / density - (text.length * 15f + 50f)) * density
    val y = (height / density - 60f) * density

    nc.drawTextLine(tl, x, y, paint)

    paint.color = Color.White.toArgb()
    // Clearing the blur before the second pass keeps the white text sharp.
    paint.maskFilter = null
    nc.drawTextLine(tl, x, y, paint)
}

actual fun ImageBitmap.toByteArray(type: ImageFormat, quality: Int): ByteArray {
    val format = when (type) {
        ImageFormat.JPEG -> EncodedImageFormat.JPEG
        ImageFormat.PNG -> EncodedImageFormat.PNG
    }
    // Quality is passed straight to the Skia encoder, a null encode result gives an empty array,
    // and use closes the native Data after its bytes are copied.
    return Image.makeFromBitmap(this.asSkiaBitmap()).encodeToData(format, quality)?.use { it.bytes } ?: ByteArray(0)
}
