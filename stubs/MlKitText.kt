// Stand-in for ML Kit's text recogniser on Robolectric's host only: hands the image to Debian's tesseract
// (Portuguese) and returns its text in a real Task.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.File

class Text(val text: String)

interface TextRecognizerOptionsInterface

interface TextRecognizer : java.io.Closeable {
    fun process(image: InputImage): Task<Text>
    override fun close() {}
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = object : TextRecognizer {
        // Runs tesseract before returning, so the Task is already complete; ML Kit completes it
        // asynchronously.
        override fun process(image: InputImage): Task<Text> = try {
            val png = File.createTempFile("ocr", ".png")
            png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "stdout", "-l", "por").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val text = process.inputStream.bufferedReader().readText().trim()
            process.waitFor()
            png.delete()
            Tasks.forResult(Text(text))
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }
}
