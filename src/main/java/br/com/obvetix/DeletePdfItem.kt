/*
 * Deletes a saved PDF through the repository and returns the repository's Boolean result.
 */
package br.com.obvetix

import br.com.obvetix.model.PdfItem

internal suspend fun deletePdfItem(
    model: AppViewModel,
    item: PdfItem
): Boolean = model.repository.delete(item)
