/*
 * Copies a saved PDF's bytes to a chosen content URI and returns any failure as a Result.
 */
package br.com.obvetix

import android.app.Application
import android.net.Uri

import br.com.obvetix.model.PdfItem

import java.io.File

internal suspend fun exportPdf(
    model: AppViewModel,
    destination: Uri,
    item: PdfItem
) = runCatching {
    val resolver = model.getApplication<Application>().contentResolver
    resolver.openOutputStream(destination).use { output ->
        requireNotNull(output) {
            "Não foi possível abrir o destino escolhido."
        }
        val source = File(item.path)
        source.inputStream().use { input -> input.copyTo(output) }
    }
}
