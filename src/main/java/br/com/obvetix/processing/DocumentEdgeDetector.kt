package br.com.obvetix.processing

import android.graphics.Bitmap
import android.graphics.Color
import br.com.obvetix.model.DocumentCorners

object DocumentEdgeDetector {
    /**
     * Splits the image into light and dark by Otsu's threshold and takes the extreme light pixels along
     * both diagonals as the sheet's corners. A picture with no clear light region keeps the default corners.
     */
    fun detect(bitmap: Bitmap): DocumentCorners {
        val small = Bitmap.createScaledBitmap(bitmap, 160, (160L * bitmap.height / bitmap.width).toInt().coerceAtLeast(1), true)
        val w = small.width
        val h = small.height
        val pixels = IntArray(w * h)
        small.getPixels(pixels, 0, w, 0, 0, w, h)
        if (small !== bitmap) small.recycle()
        val grey = IntArray(pixels.size) { (Color.red(pixels[it]) * 299 + Color.green(pixels[it]) * 587 + Color.blue(pixels[it]) * 114) / 1000 }
        val histogram = IntArray(256).also { hist -> grey.forEach { hist[it]++ } }
        val total = grey.size.toDouble()
        val sumAll = (0..255).sumOf { it * histogram[it].toDouble() }
        var darkCount = 0.0
        var darkSum = 0.0
        var best = -1.0
        var threshold = 0
        var gap = 0.0
        for (t in 0..254) {
            darkCount += histogram[t]
            darkSum += t * histogram[t]
            val lightCount = total - darkCount
            if (darkCount == 0.0 || lightCount == 0.0) continue
            val darkMean = darkSum / darkCount
            val lightMean = (sumAll - darkSum) / lightCount
            val between = darkCount * lightCount * (lightMean - darkMean) * (lightMean - darkMean)
            if (between > best) { best = between; threshold = t; gap = lightMean - darkMean }
        }
        val light = grey.count { it > threshold }
        if (gap < 40 || light < total * 0.05 || light > total * 0.98) return DocumentCorners()
        var tl = 0; var tr = 0; var br = 0; var bl = 0
        var tlV = Int.MAX_VALUE; var trV = Int.MIN_VALUE; var brV = Int.MIN_VALUE; var blV = Int.MIN_VALUE
        for (y in 0 until h) for (x in 0 until w) {
            if (grey[y * w + x] <= threshold) continue
            val i = y * w + x
            if (x + y < tlV) { tlV = x + y; tl = i }
            if (x - y > trV) { trV = x - y; tr = i }
            if (x + y > brV) { brV = x + y; br = i }
            if (y - x > blV) { blV = y - x; bl = i }
        }
        fun fx(i: Int) = (i % w + 0.5f) / w
        fun fy(i: Int) = (i / w + 0.5f) / h
        return DocumentCorners(fx(tl), fy(tl), fx(tr), fy(tr), fx(br), fy(br), fx(bl), fy(bl))
    }
}
