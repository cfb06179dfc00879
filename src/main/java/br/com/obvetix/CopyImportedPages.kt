/*
 * Copies picked images into the current session and wraps each copy as a page, keeping input
 * order.
 */
package br.com.obvetix

import android.net.Uri

import br.com.obvetix.model.ScanPage

internal suspend fun copyImportedPages(
    model: AppViewModel,
    uris: List<Uri>
): List<ScanPage> {
    // Images that fail to copy are skipped
    return uris.mapNotNull { uri ->
        runCatching {
            // The session id is read again for every image.
            val sessionId = model._state.value.sessionId
            model.repository.copyImportedImage(sessionId, uri)
        }.getOrNull()?.let { copied -> model.scanPageFor(copied) }
    }
}
