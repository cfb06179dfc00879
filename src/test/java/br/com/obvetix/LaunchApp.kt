package br.com.obvetix

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.startup.InitializationProvider
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric

/** The start (README): MainActivity under Robolectric; prints the screen's texts and writes target/screenshot.png. */
class LaunchApp : AppTest() {
    @Test
    fun launch() {
        // A device creates the manifest's providers at start-up; Robolectric leaves that to its host.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "br.com.obvetix.androidx-startup")
        start()
        println(compose.onRoot().printToString())
        val view = activity.window.decorView
        // The decor view has been laid out by start(); a zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The relative path resolves against the working directory, whose target folder must
        // already exist.
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
