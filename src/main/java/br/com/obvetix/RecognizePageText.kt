/*
 * Runs on-device Latin-script text recognition on one scanned page and returns the recognized
 * text, with any failure wrapped in a Result.
 */
package br.com.obvetix

import br.com.obvetix.model.ScanPage
import br.com.obvetix.processing.BitmapProcessor
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.tasks.await

suspend fun AppViewModel.recognizePageText(page: ScanPage): Result<String> = runCatching {
    // Exceptions here, as in any step inside runCatching, become Result.failure.
    val bitmap = BitmapProcessor.applyPageEdits(page, 2000)
    // Rotation 0 treats the edited bitmap as already upright.
    val image = InputImage.fromBitmap(bitmap, 0)
    // A new recognizer client is created on each call.
    val client = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    // The client and bitmap are released whether recognition succeeds or fails.
    try { client.process(image).await().text } finally { client.close(); bitmap.recycle() }
}
