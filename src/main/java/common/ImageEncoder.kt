/*
 * Walks the bitmap in bands of 24 rows, writing one column of three bytes per pixel column, and
 * wraps the bands in line spacing commands.
 */
package common

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream

/**
 * Turns the receipt logo into ESC/POS bit-image bytes: line spacing 24 dots, then one
 * ESC * 33 (24-dot double density) band per 24 pixel rows, each followed by a line feed, then
 * line spacing 30. A pixel prints when it is opaque and darker than mid grey.
 */
object ImageEncoder {

    @JvmStatic
    fun toBytes(bitmap: Bitmap): ByteArray? {
        val width = bitmap.width
        val height = bitmap.height
        // An empty bitmap gives null rather than spacing commands alone.
        if (width == 0 || height == 0) return null
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1B, 0x33, 24))
        var y = 0
        while (y < height) {
            // Width goes low byte first: 384 becomes 0x80, 0x01.
            out.write(byteArrayOf(0x1B, 0x2A, 33, (width and 0xFF).toByte(), (width shr 8 and 0xFF).toByte()))
            for (x in 0 until width) {
                for (k in 0 until 3) {
                    var slice = 0
                    for (b in 0 until 8) {
                        val row = y + k * 8 + b
                        // The top pixel of each byte is its high bit. Rows past the bottom stay
                        // blank, which pads the last band.
                        if (row < height && isDark(bitmap.getPixel(x, row))) slice = slice or (0x80 shr b)
                    }
                    out.write(slice)
                }
            }
            out.write(10)
            y += 24
        }
        out.write(byteArrayOf(0x1B, 0x33, 30))
        return out.toByteArray()
    }

    private fun isDark(pixel: Int): Boolean {
        // Weighted 299, 587 and 114 per thousand: grey 100,100,100 gives 100 and prints, while
        // white gives 255 and does not. Pixels with alpha 127 or less never print.
        val luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
        return Color.alpha(pixel) > 127 && luminance < 128
    }
}
