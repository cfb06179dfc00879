/*
 * Imports picked images: it marks the state busy, copies the images on the IO dispatcher, then
 * appends the new pages and reports how many were added.
 */
package br.com.obvetix

import android.net.Uri

import br.com.obvetix.model.AppScreen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun importUris(
    model: AppViewModel,
    uris: List<Uri>
) {
    // If nothing was picked, the state is left unchanged.
    if (uris.isEmpty()) {
        return
    }
    model._state.update {
        it.copy(isBusy = true, message = "Importando imagens…")
    }
    val imported = withContext(Dispatchers.IO) {
        copyImportedPages(model, uris)
    }
    // Builds on the latest state, so 2 existing pages plus 3 imported give 5 pages and active
    // index 4; with no pages at all, lastIndex −1 is raised to 0.
    model._state.update { state ->
        val updatedPages = state.pages + imported
        state.copy(
            screen = if (updatedPages.isNotEmpty()) AppScreen.EDITOR else state.screen,
            pages = updatedPages,
            activePageIndex = updatedPages.lastIndex.coerceAtLeast(0),
            isBusy = false,
            message = if (imported.isEmpty()) {
                "Não foi possível importar as imagens."
            } else {
                "${imported.size} página(s) importada(s)."
            }
        )
    }
}
