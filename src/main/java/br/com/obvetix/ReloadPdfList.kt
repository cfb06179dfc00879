/*
 * Fetches the current list of stored PDFs from the repository.
 */
package br.com.obvetix

import br.com.obvetix.model.PdfItem

suspend fun AppViewModel.reloadPdfList(): List<PdfItem> = repository.listPdfs()
