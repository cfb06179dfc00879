/*
 * Provides a base for Robolectric tests that launch MainActivity and drive its Compose screens by
 * visible text. Helpers store PDFs written with PDFBox, draw test photos of a light sheet on a
 * dark background, click buttons, fill dialogs and menus, and answer the gallery picker with file
 * URIs. start has to run before any helper that uses activity or vm.
 */
package br.com.obvetix

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Starts MainActivity as the README's start does and drives it through its screens. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val context: Application = ApplicationProvider.getApplicationContext()
    lateinit var activity: MainActivity
    /**
     * Looked up from the activity's store on each access, so it returns the same instance while
     * that activity lives.
     */
    val vm get() = ViewModelProvider(activity)[AppViewModel::class.java]

    fun start() {
        // Statics that keep the first test's application: the view models' default factory and FileProvider's roots.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // onActivity runs before launch returns, so activity is set before the wait.
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.waitForIdle()
    }

    /**
     * Each page is a default PDPage, which is US Letter size, saved under filesDir/pdfs.
     */
    fun pdf(name: String, pages: Int = 1) = File(context.filesDir, "pdfs/$name.pdf").apply {
        parentFile!!.mkdirs()
        PDDocument().use { doc -> repeat(pages) { doc.addPage(PDPage()) }; doc.save(this) }
    }

    /** A white picture with what draw adds; by default a 300 x 340 dark one with a white sheet from (60, 40) to (240, 300). */
    fun picture(out: OutputStream, width: Int = 300, height: Int = 340, draw: Canvas.() -> Unit = { sheet(60f, 240f) }) = out.use {
        // PNG is lossless, so the drawn greys reach the detector unchanged. The quality argument
        // has no effect for PNG.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE); Canvas(this).draw() }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }

    fun picture(name: String, width: Int = 300, height: Int = 340, draw: Canvas.() -> Unit = { sheet(60f, 240f) }) =
        File(context.cacheDir, name).also { picture(it.outputStream(), width, height, draw) }

    fun Canvas.sheet(left: Float, right: Float) {
        // The whole canvas is filled dark first. The sheet then spans rows 40 to 300 between the
        // given columns.
        drawColor(Color.rgb(40, 40, 50))
        drawRect(left, 40f, right, 300f, Paint().apply { color = Color.WHITE })
    }

    /**
     * Substring matching lets snackbar texts with counts match on their fixed part.
     */
    fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String) = compose.waitUntil(20_000) { shown(text) }

    fun open(name: String) {
        // Waits for an exact match so the row's name is not confused with longer texts.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
        click(name)
    }

    fun click(text: String) {
        compose.mainClock.advanceTimeBy(5_000) // lets a snackbar over the buttons go
        // Scrolling fails for nodes outside a scroll container, and runCatching ignores that.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    fun dialog(text: String) {
        // onNode fails unless exactly one editable field is on screen.
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        click("OK")
    }

    fun import(vararg files: File) {
        // Answers the last activity started for a result, the picker, with file URIs in ClipData.
        // The first file is the root item.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri("", Uri.fromFile(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
        })
        // Waits for the import snackbar so later steps see the imported pages.
        waitFor("página(s) importada(s).")
    }

    fun menu(item: String) {
        compose.onNodeWithContentDescription("Ações").performClick()
        click(item)
    }
}
