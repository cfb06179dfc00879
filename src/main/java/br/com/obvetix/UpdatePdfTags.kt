/*
 * Replaces a PDF's tags in the repository, identifying it only by path.
 */
package br.com.obvetix

import br.com.obvetix.model.PdfItem

suspend fun AppViewModel.updatePdfTags(item: PdfItem, tags: List<String>) {
    repository.updateTags(item.path, tags)
}
