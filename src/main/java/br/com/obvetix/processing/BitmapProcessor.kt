/*
 * Turns a scanned page file into its final bitmap. decodeForPreview gives a bounded, down-sampled
 * decode. applyPageEdits builds on it to flatten the page between its corners, rotate, recolour,
 * threshold and stamp the signature. Corners and signature position are fractions of the image
 * size, so they hold at whatever size the decode yields. Each intermediate bitmap is recycled once
 * the next one exists.
 */
package br.com.obvetix.processing

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import br.com.obvetix.model.FilterMode
import br.com.obvetix.model.ScanPage
import kotlin.math.hypot
import kotlin.math.max

object BitmapProcessor {
    /**
     * Samples the image by powers of two while decoding, then scales it so the longest side is at most
     * maxDimension. Null when the file is no image.
     */
    fun decodeForPreview(path: String, maxDimension: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // An unreadable or non-image file leaves the bounds at -1.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // This keeps the sampled longest side above maxDimension, so the later scaling only
        // shrinks. For example, 4000 × 3000 with maxDimension 1200 stops at sample 2, because 4000
        // is not above 4800. The decode is then 2000 × 1500 and is scaled by 0.6 to 1200 × 900.
        while (max(bounds.outWidth, bounds.outHeight) > maxDimension * sample * 2) sample *= 2
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val scale = maxDimension.toFloat() / max(bitmap.width, bitmap.height)
        // The decode is never enlarged.
        if (scale >= 1f) return bitmap
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
            .also { bitmap.recycle() }
    }

    /**
     * Cuts the page to its corners with a perspective warp, turns it clockwise, applies the filter, the
     * enhancement and the signature, with the longest side at most maxDimension.
     */
    fun applyPageEdits(page: ScanPage, maxDimension: Int): Bitmap {
        // Throws IllegalArgumentException when the page file cannot be decoded.
        val source = requireNotNull(decodeForPreview(page.filePath, maxDimension)) { "Não foi possível abrir a imagem da página." }
        val c = page.corners
        val w = source.width.toFloat()
        val h = source.height.toFloat()
        // Corner fractions become pixel points in the order top-left, top-right, bottom-right,
        // bottom-left, the order the destination rectangle below expects.
        val quad = floatArrayOf(c.topLeftX * w, c.topLeftY * h, c.topRightX * w, c.topRightY * h, c.bottomRightX * w, c.bottomRightY * h, c.bottomLeftX * w, c.bottomLeftY * h)
        // Width is the longer of the top and bottom edges, and height the longer of the left and
        // right edges.
        var outW = max(hypot(quad[2] - quad[0], quad[3] - quad[1]), hypot(quad[4] - quad[6], quad[5] - quad[7]))
        var outH = max(hypot(quad[6] - quad[0], quad[7] - quad[1]), hypot(quad[4] - quad[2], quad[5] - quad[3]))
        // Edges of 1500 × 1000 with maxDimension 1200 give fit 0.8 and an output of 1200 × 800.
        val fit = minOf(1f, maxDimension / max(outW, outH))
        outW = (outW * fit).coerceAtLeast(1f)
        outH = (outH * fit).coerceAtLeast(1f)
        val warp = Matrix()
        // The four-point mapping is a perspective transform that sends each corner to the matching
        // corner of the output rectangle.
        warp.setPolyToPoly(quad, 0, floatArrayOf(0f, 0f, outW, 0f, outW, outH, 0f, outH), 0, 4)
        val colors = ColorMatrix()
        // Every mode other than COLOR loses its saturation here, so black and white thresholds an
        // already grey image.
        if (page.filter != FilterMode.COLOR) colors.setSaturation(0f)
        // Enhancement stretches contrast by 30% around the middle grey.
        if (page.enhance) colors.postConcat(ColorMatrix(floatArrayOf(1.3f, 0f, 0f, 0f, -38f, 0f, 1.3f, 0f, 0f, -38f, 0f, 0f, 1.3f, 0f, -38f, 0f, 0f, 0f, 1f, 0f)))
        val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { colorFilter = ColorMatrixColorFilter(colors) }
        val flat = Bitmap.createBitmap(outW.toInt(), outH.toInt(), Bitmap.Config.ARGB_8888)
        // The white fill shows wherever the corners reach outside the source.
        Canvas(flat).apply { drawColor(Color.WHITE); drawBitmap(source, warp, paint) }
        source.recycle()
        // This maps any count into 0..3, so -1 becomes 3, which is 270° clockwise.
        val turns = ((page.rotationQuarterTurns % 4) + 4) % 4
        // The rotated bitmap is copied to a mutable one so that setPixels and the signature canvas
        // can write to it.
        val result = if (turns == 0) flat else Bitmap.createBitmap(flat, 0, 0, flat.width, flat.height, Matrix().apply { postRotate(90f * turns) }, true)
            .copy(Bitmap.Config.ARGB_8888, true).also { flat.recycle() }
        if (page.filter == FilterMode.BLACK_WHITE) {
            val pixels = IntArray(result.width * result.height)
            result.getPixels(pixels, 0, result.width, 0, 0, result.width, result.height)
            // After desaturation all channels are equal, so red stands for grey. Values of 128 and
            // above become white, and the rest black.
            for (i in pixels.indices) pixels[i] = if (Color.red(pixels[i]) >= 128) Color.WHITE else Color.BLACK
            result.setPixels(pixels, 0, result.width, 0, 0, result.width, result.height)
        }
        // A missing or undecodable signature file skips the stamp. sigScale is a fraction of the
        // page width, and sigX and sigY place the signature's centre. For example, a 1000 px page
        // with sigScale 0.3 and a 600 × 200 signature gives a 300 × 100 stamp. With sigX 0.5 its
        // left edge is at 350.
        page.signaturePath?.let { BitmapFactory.decodeFile(it) }?.let { signature ->
            val sigW = result.width * page.sigScale
            val sigH = sigW * signature.height / signature.width
            val x = result.width * page.sigX - sigW / 2
            val y = result.height * page.sigY - sigH / 2
            Canvas(result).drawBitmap(signature, null, RectF(x, y, x + sigW, y + sigH), Paint(Paint.FILTER_BITMAP_FLAG))
            signature.recycle()
        }
        return result
    }
}
