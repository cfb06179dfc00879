package br.com.obvetix.processing

import android.graphics.Bitmap
import android.graphics.Color
import br.com.obvetix.model.DocumentCorners

object DocumentEdgeDetector {
    /**
     * Splits the image into light and dark halfway between its 5% and 95% greys and takes the extreme light
     * pixels along both diagonals as the sheet's corners. A picture with no clear light region keeps the
     * default corners.
     */
    fun detect(bitmap: Bitmap): DocumentCorners {
        val small = Bitmap.createScaledBitmap(bitmap, 160, (160L * bitmap.height / bitmap.width).toInt().coerceAtLeast(1), true)
        val w = small.width
        val h = small.height
        val pixels = IntArray(w * h)
        small.getPixels(pixels, 0, w, 0, 0, w, h)
        // The scaled copy can be the caller's own bitmap, which must not be recycled.
        if (small !== bitmap) small.recycle()
        val grey = IntArray(pixels.size) { (Color.red(pixels[it]) * 299 + Color.green(pixels[it]) * 587 + Color.blue(pixels[it]) * 114) / 1000 }
        val sorted = grey.sorted()
        val dark = sorted[sorted.size / 20]
        val light = sorted[sorted.size * 19 / 20]
        // A spread under 40 grey levels counts as no clear sheet.
        if (light - dark < 40) return DocumentCorners()
        val threshold = (dark + light) / 2
        val lit = grey.indices.filter { grey[it] > threshold }
        // Top-left minimises x+y and bottom-right maximises it. The other two corners use x−y.
        val tl = lit.minBy { it % w + it / w }
        val tr = lit.maxBy { it % w - it / w }
        val br = lit.maxBy { it % w + it / w }
        val bl = lit.maxBy { it / w - it % w }
        fun fx(i: Int) = (i % w + 0.5f) / w
        fun fy(i: Int) = (i / w + 0.5f) / h
        return DocumentCorners(fx(tl), fy(tl), fx(tr), fy(tr), fx(br), fy(br), fx(bl), fy(bl))
    }
}
