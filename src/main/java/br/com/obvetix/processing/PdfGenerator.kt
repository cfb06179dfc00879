package br.com.obvetix.processing

import android.graphics.pdf.PdfDocument
import br.com.obvetix.model.PdfQuality
import br.com.obvetix.model.ScanPage
import java.io.File

object PdfGenerator {
    /** One page per scan, in order, each as large in points as its edited image is in pixels. */
    fun generate(pages: List<ScanPage>, output: File, quality: PdfQuality) {
        val document = PdfDocument()
        try {
            pages.forEachIndexed { index, page ->
                val bitmap = BitmapProcessor.applyPageEdits(page, quality.maxDimension)
                // Each page has one point per pixel, so images print at 72 px per inch. Page
                // numbers start at 1.
                val pdfPage = document.startPage(PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, index + 1).create())
                pdfPage.canvas.drawBitmap(bitmap, 0f, 0f, null)
                document.finishPage(pdfPage)
                bitmap.recycle()
            }
            output.outputStream().use { document.writeTo(it) }
        } finally {
            // The document is closed even when an edit or the write throws.
            document.close()
        }
    }
}
