/*
 * Tests the scanning flow through the activity, the view model vm and the Compose rule, and also
 * calls DocumentEdgeDetector and BitmapProcessor directly without a screen. The UI tests call
 * start() first, act by clicking labelled nodes, and read results back from vm.state, so each
 * check sees the state left by the previous action. The PDF test opens the written file with
 * PDFBox and checks pixels instead of relying on the UI message.
 */
package br.com.obvetix

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import br.com.obvetix.model.AppScreen
import br.com.obvetix.model.DocumentCorners
import br.com.obvetix.model.FilterMode
import br.com.obvetix.model.ScanPage
import br.com.obvetix.processing.BitmapProcessor
import br.com.obvetix.processing.DocumentEdgeDetector
import java.io.File
import kotlinx.coroutines.flow.update
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Capture, the page editor, text recognition, signing and the PDF made from the pages. */
class EditorTest : AppTest() {
    /**
     * A getter rather than a stored list: each use re-reads vm.state, so reads made after a click
     * see the updated pages, where a val would keep the first list.
     */
    private val pages get() = vm.state.value.pages

    private fun Bitmap.pixels() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }

    private fun importPictures(vararg files: File) {
        click("Importar")
        import(*files)
    }

    @Test
    fun capturesWithTheCameraDetectsTheSheetAndCancels() {
        start()
        click("Escanear")
        // The camera request carries its own output URI in EXTRA_OUTPUT. The test writes a picture
        // into that stream and answers RESULT_OK with null data, so the app must read the photo
        // from the URI it supplied.
        val request = shadowOf(activity).nextStartedActivityForResult
        picture(context.contentResolver.openOutputStream(request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        waitFor("Bordas detectadas.")
        val c = pages.single().corners
        // The expected corners are fractions of the image, clockwise from top-left: x at 0.2 and
        // 0.8, y at 40/340 ≈ 0.118 and 300/340 ≈ 0.882. Each found value may differ by up to 0.03.
        val sheet = listOf(0.2f, 40 / 340f, 0.8f, 40 / 340f, 0.8f, 300 / 340f, 0.2f, 300 / 340f)
        listOf(c.topLeftX, c.topLeftY, c.topRightX, c.topRightY, c.bottomRightX, c.bottomRightY, c.bottomLeftX, c.bottomLeftY)
            .forEachIndexed { i, found -> assertEquals(sheet[i], found, 0.03f) }
        click("Câmera")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(AppScreen.EDITOR to 1, vm.state.value.screen to pages.size)
        val file = File(pages.single().filePath)
        click("Excluir página")
        assertEquals(AppScreen.HOME, vm.state.value.screen)
        assertFalse(file.exists())
    }

    @Test
    fun importsPagesAndEditsThem() {
        start()
        importPictures(picture("1.png") { sheet(10f, 140f) }, picture("2.png") { sheet(160f, 290f) })
        assertTrue(pages[0].corners.topLeftX < 0.1f && pages[1].corners.topLeftX > 0.5f)
        click("Página 1")
        // The drag starts at the corner's fraction times the node's pixel size. It only grabs the
        // handle if the Cantos node maps corners linearly onto its bounds, and the exact 0.3 check
        // below also depends on that mapping.
        compose.onNodeWithTag("Cantos").performScrollTo().performTouchInput {
            swipe(Offset(pages[0].corners.topLeftX * width, pages[0].corners.topLeftY * height), Offset(0.3f * width, 0.3f * height))
        }
        compose.waitForIdle()
        assertEquals(0.3f to 0.3f, pages[0].corners.topLeftX to pages[0].corners.topLeftY)
        // The label shows the current rotation, so the clicks go through 0°, 90°, 180° and 270° in
        // turn, and four quarter turns wrap back to 0.
        repeat(4) { click("Girar (${it * 90}°)") }
        assertEquals(0, pages[0].rotationQuarterTurns)
        click("Cinza")
        compose.onNodeWithText("Cinza").assertIsSelected()
        compose.onNodeWithText("Colorido").assertIsNotSelected()
        click("Realçar")
        compose.onNodeWithText("Realçar").assertIsNotSelected()
        val first = pages[0].id
        click("Mover ←")
        assertEquals(first, pages[0].id)
        click("Mover →")
        // Moving right puts the page at index 1, and the active index follows the page.
        assertEquals(first to 1, pages[1].id to vm.state.value.activePageIndex)
        click("Galeria")
        import(picture("3.png"))
        assertEquals(3, pages.size)
    }

    @Test
    fun detectsTheSheetAndBoundsThePreview() {
        assertEquals(0.2f, DocumentEdgeDetector.detect(BitmapFactory.decodeFile(picture("d.png").path)).topLeftX, 0.03f)
        assertEquals(DocumentCorners(), DocumentEdgeDetector.detect(BitmapFactory.decodeFile(picture("u.png") { drawColor(Color.GRAY) }.path)))
        // The preview comes out 100 high. A file holding text yields null instead of an exception.
        assertEquals(100, BitmapProcessor.decodeForPreview(picture("p.png").path, 100)!!.height)
        assertNull(BitmapProcessor.decodeForPreview(File(context.cacheDir, "x.jpg").apply { writeText("no") }.path, 100))
    }

    @Test
    fun createsTheEditedPdf() {
        start()
        importPictures(picture("1.png"), picture("2.png"))
        click("Página 1")
        // One click turns page 1 from 0° to 90°, which is why its rendered page below is wider
        // than tall.
        click("Girar (0°)")
        click("Cinza")
        click("Página 2")
        click("P&B")
        // Applies to the active page, page 2, cropping it to the middle 40 % in each direction.
        vm.updateCorners(DocumentCorners(0.3f, 0.3f, 0.7f, 0.3f, 0.7f, 0.7f, 0.3f, 0.7f))
        val session = File(pages[0].filePath).parentFile!!
        click("Criar PDF")
        click("Compacto: Arquivos menores para mensagem e e-mail")
        dialog("Teste")
        waitFor("PDF criado no aparelho.")
        assertTrue(shown("Teste") && !session.exists())
        Loader.loadPDF(File(context.filesDir, "pdfs/Teste.pdf")).use { pdf ->
            val (first, second) = listOf(0, 1).map { PDFRenderer(pdf).renderImage(it) }
            // PDFBox renders at scale 1, one pixel per point, so this bounds the compact pages to
            // 1400 points.
            assertTrue(first.width > first.height && maxOf(first.width, second.height) <= 1400)
            // The infix functions and and shr bind tighter than ==, so this compares blue with red
            // along the middle row. The channels must be equal for the gray page.
            assertTrue((0 until first.width).all { x -> first.getRGB(x, first.height / 2).let { it and 0xff == it shr 16 and 0xff } })
            assertTrue((0 until second.width).all { x -> second.getRGB(x, second.height / 2) and 0xffffff in setOf(0, 0xffffff) })
        }
    }

    @Test
    fun editsThePageImage() {
        // A 200 × 100 picture whose left half is red. Corners up to x 0.45 crop a 90 × 100 area
        // inside the red half, and enhance is off so the colour stays untouched.
        val page = ScanPage("p", picture("halves.png", 200, 100) { drawRect(0f, 0f, 100f, 100f, Paint().apply { color = Color.RED }) }.path,
            DocumentCorners(0f, 0f, 0.45f, 0f, 0.45f, 1f, 0f, 1f), enhance = false)
        fun edit(page: ScanPage, max: Int = 1000) = BitmapProcessor.applyPageEdits(page, max)
        assertTrue(edit(page).pixels().all { it == Color.RED })
        // The 90 × 100 crop turned a quarter turn becomes 100 × 90.
        assertTrue(edit(page.copy(rotationQuarterTurns = 1)).let { it.width > it.height })
        assertTrue(edit(page.copy(filter = FilterMode.GRAYSCALE)).pixels().all { Color.red(it) == Color.blue(it) })
        assertTrue(edit(page.copy(corners = DocumentCorners(), filter = FilterMode.BLACK_WHITE)).pixels().all { it == Color.BLACK || it == Color.WHITE })
        assertEquals(50, edit(page.copy(corners = DocumentCorners(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)), 50).width)
        val signature = picture("sig.png", 10, 10) { drawColor(Color.BLACK) }.path
        // A 10 × 10 black signature at the centre of a 100 × 100 blank picture at scale 0.2. The
        // centre pixel must turn black while the pixel 20 px above it stays white.
        val signed = edit(ScanPage("s", picture("blank.png", 100, 100) {}.path, signaturePath = signature, sigX = 0.5f, sigY = 0.5f, sigScale = 0.2f), 100)
        assertEquals(listOf(Color.BLACK, Color.WHITE), listOf(signed.getPixel(50, 50), signed.getPixel(50, 30)))
    }

    @Test
    fun keepsThePagesWhenThePdfFails() {
        start()
        importPictures(picture("1.png"))
        File(pages[0].filePath).delete()
        click("Criar PDF")
        dialog("Falha")
        waitFor("Não foi possível abrir a imagem da página.")
        assertEquals(1, pages.size)
    }

    @Test
    fun recognisesTextAndSigns() {
        start()
        importPictures(picture("nota.png", 1500, 400) { drawText("NOTA FISCAL 123", 40f, 250f, Paint().apply { textSize = 140f }) }, picture("branco.png") {})
        // Before Página 1 is chosen, recognition runs on the blank page and reports that no text
        // was found.
        click("Reconhecer texto")
        waitFor("Nenhum texto encontrado.")
        click("Página 1")
        click("Reconhecer texto")
        // The pages are switched while recognition runs. The text must still land on page 1, where
        // it started, and not on the now active page 2.
        click("Página 2")
        waitFor("Texto reconhecido!")
        assertNull(pages[1].recognizedText)
        click("Página 1")
        assertTrue(shown("NOTA FISCAL 123"))
        assertEquals("Nota Fiscal", vm.suggestPdfName())
        click("Reconhecer texto")
        waitFor("O texto já foi reconhecido.")
        click("Assinar")
        compose.onNodeWithTag("Área da assinatura").performTouchInput { swipe(Offset(20f, 20f), Offset(120f, 80f)); swipe(Offset(20f, 80f), Offset(120f, 20f)) }
        click("Aplicar")
        compose.waitUntil(20_000) { pages[0].signaturePath != null }
        compose.onNodeWithContentDescription("Assinatura").performTouchInput { swipe(center, center - Offset(60f, 60f)) }
        compose.onNodeWithTag("Tamanho da assinatura").performSemanticsAction(SemanticsActions.SetProgress) { it(0.6f) }
        compose.waitForIdle()
        assertTrue(pages[0].sigX < 0.4f && pages[0].sigY < 0.7f && pages[0].sigScale == 0.6f)
        // Writes the state directly so the name suggestion is checked without OCR: text holding
        // both RECIBO and FATURA gives the fatura name.
        vm._state.update { it.copy(pages = listOf(pages[0].copy(recognizedText = "RECIBO da FATURA"))) }
        assertEquals("Fatura de Energia", vm.suggestPdfName())
    }
}
