// Stand-in for the host: Robolectric has no native PDF reader, so PdfRenderer's hidden PdfProcessor is shadowed
// here and hands the reading and drawing to Apache PDFBox. A file that is no PDF still throws from create.
package br.com.obvetix.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false, minSdk = 35)
class ShadowPdfProcessor {
    private var document: PDDocument? = null

    @Implementation
    fun create(descriptor: ParcelFileDescriptor, params: LoadParams?) {
        document = Loader.loadPDF(FileInputStream(descriptor.fileDescriptor).readAllBytes())
    }

    @Implementation
    fun getNumPages(): Int = document!!.numberOfPages

    @Implementation
    fun getPageWidth(page: Int): Int = document!!.getPage(page).mediaBox.width.toInt()

    @Implementation
    fun getPageHeight(page: Int): Int = document!!.getPage(page).mediaBox.height.toInt()

    @Implementation
    fun retainPage(page: Int) {}

    @Implementation
    fun releasePage(page: Int) {}

    /**
     * Clip, transform, params and the form-field flag are ignored here, whereas Android's renderer
     * applies the transform and clip. The page is scaled only to the bitmap's width and copied
     * from the top-left corner.
     */
    @Implementation
    fun renderPage(page: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, renderFormFields: Boolean) {
        val image = PDFRenderer(document).renderImage(page, bitmap.width.toFloat() / getPageWidth(page))
        val w = minOf(image.width, bitmap.width)
        val h = minOf(image.height, bitmap.height)
        bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
    }

    @Implementation
    fun ensurePdfDestroyed() {
        document?.close()
        document = null
    }
}
