/*
 * Turns a string into a Compose QR image. ZXing encodes it into a bit matrix, and each bit becomes
 * one ARGB pixel in an Android bitmap. Because the work runs inside remember, it repeats only when
 * the text, size or a color changes.
 */
package com.solvetix.tv.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Renders text as a QR code bitmap of about [sizePx] square, [dark] modules on
 * a [light] background. Remembered per text, size and colors.
 */
@Composable
fun rememberQrBitmap(text: String, sizePx: Int, dark: Int = 0xFF0E0A1F.toInt(), light: Int = 0xFFFFFFFF.toInt()): ImageBitmap =
    remember(text, sizePx, dark, light) {
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1
        )
        // w and h are read back from the matrix rather than assumed to equal sizePx.
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        val w = bits.width
        val h = bits.height
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            val row = y * w
            // Pixel (x, y) goes at index y*w + x, which matches stride w in setPixels.
            for (x in 0 until w) pixels[row + x] = if (bits[x, y]) dark else light
        }
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bmp.setPixels(pixels, 0, w, 0, 0, w, h)
        bmp.asImageBitmap()
    }
