/*
 * Delegates renaming to the repository and returns its nullable PdfItem unchanged.
 */
package br.com.obvetix

import br.com.obvetix.model.PdfItem

suspend fun AppViewModel.renameStoredPdf(item: PdfItem, newName: String): PdfItem? = repository.rename(item, newName)
