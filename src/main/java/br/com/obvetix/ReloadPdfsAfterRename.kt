/*
 * Fetches stored PDFs again; the code is identical to reloadPdfList.
 */
package br.com.obvetix

import br.com.obvetix.model.PdfItem

suspend fun AppViewModel.reloadPdfsAfterRename(): List<PdfItem> = repository.listPdfs()
