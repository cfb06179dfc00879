/*
 * Flips a PDF's lock, using the passed item's isLocked rather than storage.
 */
package br.com.obvetix

import br.com.obvetix.model.PdfItem

suspend fun AppViewModel.togglePdfLock(item: PdfItem) {
    repository.setLocked(item.path, !item.isLocked)
}
