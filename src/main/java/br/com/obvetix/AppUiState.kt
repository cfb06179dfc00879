/*
 * Holds one immutable snapshot of the app's UI: the current screen, PDF list and its filtered
 * view, search and tag filters, scanned pages with an active index, and busy and message flags.
 */
package br.com.obvetix

import br.com.obvetix.model.AppScreen
import br.com.obvetix.model.PdfItem
import br.com.obvetix.model.ScanPage
import java.util.UUID

/**
 * Each construction that omits sessionId draws a fresh random UUID, while copy() keeps the
 * existing one; activePageIndex starts at 0 even while pages is empty.
 */
data class AppUiState(
    val screen: AppScreen = AppScreen.HOME,
    val pdfs: List<PdfItem> = emptyList(),
    val filteredPdfs: List<PdfItem> = emptyList(),
    val searchQuery: String = "",
    val activeTags: Set<String> = emptySet(),
    val allTags: List<String> = emptyList(),
    val sessionId: String = UUID.randomUUID().toString(),
    val pages: List<ScanPage> = emptyList(),
    val activePageIndex: Int = 0,
    val selectedPdf: PdfItem? = null,
    val isBusy: Boolean = false,
    val message: String? = null
)
