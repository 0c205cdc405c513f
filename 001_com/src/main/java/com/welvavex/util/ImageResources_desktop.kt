/*
 * Turns image files into Compose bitmaps for desktop, encodes bitmaps to JPEG or PNG bytes, and
 * draws outlined text on a canvas. To load a file, its bytes are read only for known image
 * extensions and decoded through Skia. Thumbnails then go through fitInto, which converts the
 * bitmap to an AWT image, redraws it smaller and rebuilds a Skia-backed bitmap with
 * toComposeImageBitmap. Load failures are logged and give null, and video thumbnails always give
 * null.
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
import kotlin.math.max
import org.jetbrains.skia.Bitmap as SkiaBitmap
import org.jetbrains.skia.ColorAlphaType as SkiaColorAlphaType
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.Font
import org.jetbrains.skia.Image as SkiaImage
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.MaskFilter
import org.jetbrains.skia.Paint
import org.jetbrains.skia.TextLine

@Composable
fun getImageResource(image: String): Painter {
    // Names resolve inside the "drawable" resource folder.
    return painterResource("drawable/$image")
}

fun getImageBitmap(mediaPath: String, width:Int, height:Int): ImageBitmap? {
    try {
        val file = File(mediaPath)
        // Matching ignores case, and any other extension gives null without reading the file.
        val imageBytes = when (file.extension.uppercase()) {
            "BMP", "GIF", "JPG", "PNG", "JPEG" -> Files.readAllBytes(file.toPath())
            else -> null
        }
        // The longer requested side becomes the square bound passed to fitInto.
        val maxRes = maxOf(width, height)
        if (imageBytes != null) {
            return imageBytes.toImageBitmap()?.fitInto(maxRes)
        }
    } catch (e: Exception) {
        errorLog("Error loading media thumbnail $mediaPath", e)
    }
    return null
}

private fun ImageBitmap.fitInto(px: Int): ImageBitmap {
    // Taking the larger ratio makes the shorter side land on px. For example, 4000x2000 with px
    // 500 gives max(0.125, 0.25) = 0.25, so the result is 1000x500. Images with a side at or below
    // px are returned unscaled.
    val targetScale = max(px / width.toFloat(), px / height.toFloat())
    return if (targetScale < 1.0) {
        scaleBitmapAspectRatio(
            bitmap = this.toAwtImage(),
            width = (width * targetScale).toInt(),
            height = (height * targetScale).toInt()
        ).toComposeImageBitmap()
    } else {
        this
    }
}

private fun scaleBitmapAspectRatio(bitmap: BufferedImage, width: Int, height: Int): BufferedImage {
    val boundW = width.toFloat()
    val boundH = height.toFloat()

    val ratioX: Float = boundW / bitmap.width.toFloat()
    val ratioY: Float = boundH / bitmap.height.toFloat()
    // The smaller ratio keeps both sides within the bounds. fitInto passes bounds with the image's
    // own proportions, so both ratios are nearly equal there.
    val ratio = if (ratioX < ratioY) ratioX else ratioY

    val resultH = (bitmap.height * ratio).toInt()
    val resultW = (bitmap.width * ratio).toInt()

    val result = BufferedImage(resultW, resultH, BufferedImage.TYPE_INT_ARGB)
    val graphics = result.createGraphics()
    // Drawing into the target size stretches the source, and the ARGB target keeps transparency.
    graphics.drawImage(bitmap, 0, 0, resultW, resultH, null)
    graphics.dispose()

    return result
}

fun getVideoThumbnailBitmap(mediaPath: String, fullResolution: Boolean): ImageBitmap? {
    return  null
}

fun getFullResImageBitMap(mediaPath: String): ImageBitmap? {
    try {
        val file = File(mediaPath)
        val imageBytes = when (file.extension.uppercase()) {
            "BMP", "GIF", "JPG", "PNG", "JPEG" -> Files.readAllBytes(file.toPath())
            else -> null
        }

        if (imageBytes != null) {
            return imageBytes.toImageBitmap()
        }
    } catch (e: Exception) {
        errorLog("Error loading media $mediaPath", e)
    }
    return null
}

fun BufferedImage.toComposeImageBitmap(): ImageBitmap {
    // Each pixel takes four bytes, so the array holds width*height*4 entries.
    val bitmapBytes = ByteArray(width * height * 4)
    var index = 0

    // Pixel bytes are written in BGRA order
    for (y in 0 until height) {
        for (x in 0 until width) {
            val colorInt = this.getRGB(x, y)
            val alpha = (colorInt shr 24) and 0xFF
            val red = ((colorInt shr 16) and 0xFF)
            val green = ((colorInt shr 8) and 0xFF)
            val blue = (colorInt shr 0) and 0xFF
            bitmapBytes[index++] = blue.toByte()
            bitmapBytes[index++] = green.toByte()
            bitmapBytes[index++] = red.toByte()
            bitmapBytes[index++] = alpha.toByte()
        }
    }

    val skiaBitmap = SkiaBitmap()
    // The alpha type is unpremultiplied because getRGB does not premultiply its colour values.
    skiaBitmap.allocPixels(ImageInfo.makeS32(width, height, SkiaColorAlphaType.UNPREMUL))
    skiaBitmap.installPixels(bitmapBytes)
    return skiaBitmap.asComposeImageBitmap()
}

/**
 * Callers wrap this in try/catch so that a decode failure is logged rather than propagated.
 */
fun ByteArray.toImageBitmap(): ImageBitmap = SkiaImage.makeFromEncoded(this).toComposeImageBitmap()

fun ImageBitmap.toByteArray(type: ImageFormat, quality: Int): ByteArray {
    val data = SkiaImage.makeFromBitmap(asSkiaBitmap()).encodeToData(
        when (type) {
            ImageFormat.JPEG -> EncodedImageFormat.JPEG
            ImageFormat.PNG -> EncodedImageFormat.PNG
        },
        quality
    )
    // A null encode result gives an empty array, and `use` closes the native Data after copying
    // its bytes.
    if(data != null) {
        return data.use { it.bytes }
    }
    return ByteArray(0)
}

fun Canvas.drawText(text: String, density: Float, width:Int, height:Int) {
    info("drawText: $density")
    nativeCanvas.apply {
        val font = Font()
        // Font size is fixed and does not follow density.
        font.size = 32.0f
        val textLine = TextLine.make(text, font)
        val paint = Paint().apply {
            color = 0xff000000.toInt()
            // The first pass draws blurred black glyphs that act as a halo behind the white text
            // drawn second.
            maskFilter = MaskFilter.makeBlur(FilterBlurMode.SOLID, 3.0f, false)
        }
        // The text is placed about 15 units per character left of the right edge, in
        // density-independent units. For example, width 1080, density 2 and "Hi" give 540-50-30 =
        // 460, so x = 920; height 1920 gives (960-60)*2 = 1800 for y.
        val xCenter = (width.toFloat()/density) - 50.0f - (text.length * 15.0f)
        val yCenter = (height.toFloat()/ density) - 60.0f
        val x = (xCenter) * density
        val y = (yCenter) * density
        drawTextLine(textLine, x, y, paint)

        // The same paint is reused, and clearing the mask keeps the white pass sharp on top of the
        // halo.
        paint.apply {
            color = 0xFFFFFFFF.toInt()
            maskFilter = null
        }
        drawTextLine(textLine, x, y, paint)
    }
}
