/*
 * Returns the saved PDFs as listed by the repository.
 */
package br.com.obvetix

import br.com.obvetix.model.PdfItem

internal suspend fun loadPdfs(model: AppViewModel): List<PdfItem> {
    return model.repository.listPdfs()
}
