/*
 * Holds the whole screen state in one MutableStateFlow, exposed read-only, and each user action
 * changes it through copy. A scan session starts with a fresh id. Captured or imported files
 * become ScanPage entries with detected corners, per-page edits go to the active index through
 * updateActive, and createPdf turns the pages into a PDF, clears the session and returns home. The
 * stored PDF list is reloaded after tag, lock, rename and delete actions, and applyFilters runs
 * after each change to pdfs, searchQuery or activeTags, because filteredPdfs is only recomputed
 * there. Slow work runs on IO or Default inside viewModelScope, while isBusy and message report
 * progress.
 */
package br.com.obvetix

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import br.com.obvetix.data.DocumentRepository
import br.com.obvetix.model.AppScreen
import br.com.obvetix.model.DocumentCorners
import br.com.obvetix.model.FilterMode
import br.com.obvetix.model.PdfItem
import br.com.obvetix.model.PdfQuality
import br.com.obvetix.model.ScanPage
import br.com.obvetix.network.UploadWorker
import br.com.obvetix.processing.BitmapProcessor
import br.com.obvetix.processing.DocumentEdgeDetector
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = DocumentRepository(application)
    /**
     * Every write goes through update, which applies read-modify-write atomically, so coroutines
     * finishing at the same time do not overwrite each other's fields.
     */
    internal val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    /**
     * The stored PDF list is loaded once, when the ViewModel is created.
     */
    init { refreshPdfs() }

    /**
     * The two loads run one after the other on IO. applyFilters comes last so that filteredPdfs is
     * rebuilt from the new list and not left showing the old one.
     */
    fun refreshPdfs() = viewModelScope.launch {
        val pdfs = withContext(Dispatchers.IO) { reloadPdfList() }
        val tags = withContext(Dispatchers.IO) { loadAllTags() }
        // The open PDF is taken from the new list, so the viewer shows its new tags and lock.
        _state.update { it.copy(pdfs = pdfs, allTags = tags, selectedPdf = it.selectedPdf?.let { open -> pdfs.find { p -> p.path == open.path } ?: open }) }
        applyFilters()
    }

    fun setSearchQuery(query: String) {
        _state.update { it.copy(searchQuery = query) }
        applyFilters()
    }

    fun toggleTag(tag: String) {
        _state.update { state ->
            val tags = if (tag in state.activeTags) state.activeTags - tag else state.activeTags + tag
            state.copy(activeTags = tags)
        }
        applyFilters()
    }

    /**
     * refreshPdfs starts its own coroutine in viewModelScope, so this call does not wait for the
     * reload to finish.
     */
    fun updatePdfTags(item: PdfItem, tags: List<String>) = viewModelScope.launch {
        withContext(Dispatchers.IO) { repository.updateTags(item.path, tags) }
        refreshPdfs()
    }

    fun togglePdfLock(item: PdfItem) = viewModelScope.launch {
        // The new lock value is the opposite of the isLocked carried by the given item, not of a
        // freshly read value.
        withContext(Dispatchers.IO) { repository.setLocked(item.path, !item.isLocked) }
        refreshPdfs()
    }

    /**
     * The signature goes onto whichever page is active when updateActive runs, after the file is
     * saved, not necessarily the page that was active at the start.
     */
    fun addSignatureToActivePage(signatureBitmap: Bitmap) = viewModelScope.launch {
        _state.update { it.copy(isBusy = true, message = "Aplicando assinatura…") }
        
        val sigFile = withContext(Dispatchers.IO) {
            saveActiveSignature(this@AppViewModel, signatureBitmap)
        }
        
        updateActive { it.copy(signaturePath = sigFile.absolutePath) }
        
        _state.update { it.copy(isBusy = false) }
    }

    /**
     * An item is kept only if its name contains the query, ignoring case, and it has every active
     * tag. A blank query and an empty tag set keep all items, so with query "nota" and tags
     * {casa}, "Nota 1" tagged casa stays.
     */
    private fun applyFilters() {
        val s = _state.value
        val filtered = s.pdfs.filter { item ->
            val matchesQuery = s.searchQuery.isBlank() || item.name.contains(s.searchQuery, ignoreCase = true)
            val matchesTags = s.activeTags.isEmpty() || s.activeTags.all { it in item.tags }
            matchesQuery && matchesTags
        }
        _state.update { it.copy(filteredPdfs = filtered) }
    }

    fun startScan() {
        _state.update { it.copy(sessionId = UUID.randomUUID().toString(), pages = emptyList(), activePageIndex = 0, message = null) }
    }

    // No state change needed; the next capture appends to the current session.
    fun addMorePages() {}

    /**
     * The file is keyed by the current sessionId, the same id that createPdf later passes to
     * cleanupSession.
     */
    fun createCaptureFile(): File = repository.createScanFile(_state.value.sessionId)

    fun onCapturedFile(file: File) = addLocalPage(file)

    fun importUris(uris: List<Uri>) = viewModelScope.launch { importUris(this@AppViewModel, uris) }

    /**
     * The new page is appended and made active. With two pages, the old lastIndex 1 plus 1 gives
     * index 2, the new last page.
     */
    private fun addLocalPage(file: File) = viewModelScope.launch {
        _state.update { it.copy(isBusy = true, message = "Detectando bordas…") }
        val page = withContext(Dispatchers.Default) { scanPageFor(file) }
        _state.update {
            it.copy(
                screen = AppScreen.EDITOR,
                pages = it.pages + page,
                activePageIndex = it.pages.lastIndex + 1,
                isBusy = false,
                message = "Bordas detectadas. Ajuste os cantos se necessário."
            )
        }
    }

    /**
     * Corners are detected on a preview decoded with the size argument 700. If decoding gives
     * null, default DocumentCorners are used, and the preview is recycled once detection has
     * finished with it.
     */
    internal fun scanPageFor(file: File): ScanPage {
        val preview = BitmapProcessor.decodeForPreview(file.absolutePath, 700)
        val corners = preview?.let { DocumentEdgeDetector.detect(it) } ?: DocumentCorners()
        preview?.recycle()
        return ScanPage(id = UUID.randomUUID().toString(), filePath = file.absolutePath, corners = corners)
    }

    /**
     * An out-of-range index leaves the state unchanged.
     */
    fun selectPage(index: Int) = _state.update { state ->
        if (index !in state.pages.indices) state else state.copy(activePageIndex = index)
    }

    fun updateCorners(corners: DocumentCorners) {
        updateActive { it.copy(corners = corners.clamped()) }
    }

    fun updateSignaturePos(x: Float, y: Float) {
        updateActive { it.copy(sigX = x, sigY = y) }
    }

    fun updateSignatureScale(scale: Float) {
        updateActive { it.copy(sigScale = scale) }
    }

    /**
     * Quarter turns cycle 0 to 3, so 3 + 1 wraps to 0.
     */
    fun rotateActive() = updateActive { it.copy(rotationQuarterTurns = (it.rotationQuarterTurns + 1) % 4) }

    fun setFilter(filter: FilterMode) = updateActive { it.copy(filter = filter) }

    fun toggleEnhance() = updateActive { it.copy(enhance = !it.enhance) }

    /**
     * The target is clamped to the list bounds. With 3 pages, active 1 and delta +5, the target is
     * 2, so the page is removed at 1 and inserted at 2. Active 0 with delta -1 clamps to 0 and
     * returns without a change.
     */
    fun moveActive(delta: Int) {
        val s = _state.value
        val newIndex = (s.activePageIndex + delta).coerceIn(0, s.pages.lastIndex)
        if (newIndex == s.activePageIndex || s.activePageIndex !in s.pages.indices) return
        val list = s.pages.toMutableList()
        val item = list.removeAt(s.activePageIndex)
        list.add(newIndex, item)
        _state.update { it.copy(pages = list, activePageIndex = newIndex) }
    }

    /**
     * The page's image file is deleted from disk before the page leaves the list. Removing index 2
     * of 3 leaves 2 pages with index 1, and removing the last page sends the app to HOME.
     */
    fun deleteActivePage() {
        val s = _state.value
        if (s.activePageIndex !in s.pages.indices) return
        val removed = s.pages[s.activePageIndex]
        File(removed.filePath).delete()
        val pages = s.pages.toMutableList().also { it.removeAt(s.activePageIndex) }
        _state.update {
            it.copy(
                pages = pages,
                activePageIndex = s.activePageIndex.coerceAtMost((pages.size - 1).coerceAtLeast(0)),
                screen = if (pages.isEmpty()) AppScreen.HOME else AppScreen.EDITOR
            )
        }
    }

    /**
     * On failure, the pages and the session are kept so the user can try again. Only success
     * clears the pages and the session.
     */
    fun createPdf(name: String, quality: PdfQuality) = viewModelScope.launch {
        val pages = _state.value.pages
        if (pages.isEmpty()) return@launch
        _state.update { it.copy(isBusy = true, message = "Gerando PDF…") }
        val result = withContext(Dispatchers.Default) { generatePdf(this@AppViewModel, name, pages, quality) }
        
        if (result.isFailure) {
            _state.update { it.copy(isBusy = false, message = result.exceptionOrNull()?.message ?: "Falha ao gerar PDF.") }
            return@launch
        }
        
        repository.cleanupSession(_state.value.sessionId)
        val pdfs = withContext(Dispatchers.IO) { loadPdfs(this@AppViewModel) }
        _state.update {
            it.copy(
                isBusy = false,
                pdfs = pdfs,
                pages = emptyList(),
                activePageIndex = 0,
                screen = AppScreen.HOME,
                message = "PDF criado no aparelho."
            )
        }
        applyFilters()
    }

    fun openPdf(item: PdfItem) = _state.update { it.copy(screen = AppScreen.PDF_VIEWER, selectedPdf = item) }
    fun backHome() = _state.update { it.copy(screen = AppScreen.HOME, selectedPdf = null) }
    fun backToEditor() = _state.update { it.copy(screen = if (it.pages.isEmpty()) AppScreen.HOME else AppScreen.EDITOR) }

    /**
     * The recognized text of all pages is joined and uppercased, and the first matching rule wins.
     * "RECIBO DE PAGAMENTO" gives "Recibo" because that rule comes before Holerite. With no match,
     * the name uses today's date in the device's short format.
     */
    fun suggestPdfName(): String {
        val text = _state.value.pages.joinToString(" ") { it.recognizedText ?: "" }.uppercase()
        return when {
            text.contains("FATURA") || (text.contains("CONTA") && (text.contains("ENERGIA") || text.contains("LUZ"))) -> "Fatura de Energia"
            text.contains("CONTRATO") && (text.contains("ALUGUEL") || text.contains("LOCACAO")) -> "Contrato de Aluguel"
            text.contains("NOTA FISCAL") || text.contains("DANFE") -> "Nota Fiscal"
            text.contains("CNH") || text.contains("HABILITACAO") -> "CNH"
            text.contains("IDENTIDADE") || (text.contains("RG") && text.contains("GERAL")) -> "RG"
            text.contains("RECIBO") -> "Recibo"
            text.contains("HOLERITE") || text.contains("PAGAMENTO") -> "Holerite"
            text.contains("CURRICULUM") || text.contains("RESUME") -> "Curriculo"
            else -> "Documento ${DateFormat.getDateInstance(DateFormat.SHORT).format(Date())}"
        }
    }

    fun shareUri(item: PdfItem): Uri = repository.uriFor(File(item.path))
    
    /**
     * The inner call goes to the three-argument exportPdf, not to this method. Only the message
     * reports the result.
     */
    fun exportPdf(item: PdfItem, destination: Uri) = viewModelScope.launch {
        val result = withContext(Dispatchers.IO) { exportPdf(this@AppViewModel, destination, item) }
        _state.update { it.copy(message = if (result.isSuccess) "Cópia salva no local escolhido." else "Não foi possível salvar a cópia.") }
    }

    /**
     * The open PDF is replaced by the renamed item only if it was the one renamed and
     * renameStoredPdf returned non-null. Otherwise the current selection stays.
     */
    fun renamePdf(item: PdfItem, newName: String) = viewModelScope.launch {
        val renamed = withContext(Dispatchers.IO) { renameStoredPdf(item, newName) }
        val pdfs = withContext(Dispatchers.IO) { reloadPdfsAfterRename() }
        _state.update { state ->
            state.copy(
                pdfs = pdfs,
                selectedPdf = if (state.selectedPdf?.path == item.path) renamed ?: state.selectedPdf else state.selectedPdf,
                message = if (renamed != null) "Documento renomeado." else "Não foi possível renomear. O nome pode já existir."
            )
        }
        applyFilters()
    }

    /**
     * The app returns home and the selection is cleared whether or not the delete succeeded.
     */
    fun deletePdf(item: PdfItem) = viewModelScope.launch {
        val ok = withContext(Dispatchers.IO) { deletePdfItem(this@AppViewModel, item) }
        val pdfs = withContext(Dispatchers.IO) { loadPdfs(this@AppViewModel) }
        _state.update {
            it.copy(
                pdfs = pdfs,
                selectedPdf = null,
                screen = AppScreen.HOME,
                message = if (ok) "PDF excluído." else "Não foi possível excluir o PDF."
            )
        }
        applyFilters()
    }

    /**
     * WorkManager holds the request until a network connection exists. The path is passed as input
     * data under the key "file_path", and the message only confirms that the upload was queued.
     */
    fun scheduleUpload(item: PdfItem) {
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val work = OneTimeWorkRequestBuilder<UploadWorker>()
            .setConstraints(constraints)
            .setInputData(workDataOf("file_path" to item.path))
            .build()
        WorkManager.getInstance(getApplication()).enqueue(work)
        _state.update { it.copy(message = "Upload agendado para segundo plano.") }
    }

    fun consumeMessage() = _state.update { it.copy(message = null) }

    fun runOcrForActivePage() = viewModelScope.launch {
        val s = _state.value
        // Does nothing when there is no active page.
        val page = s.pages.getOrNull(s.activePageIndex) ?: return@launch
        if (page.recognizedText != null) {
            _state.update { it.copy(message = "O texto já foi reconhecido.") }
            return@launch
        }
        
        _state.update { it.copy(isBusy = true, message = "Reconhecendo texto…") }
        val result = withContext(Dispatchers.Default) { recognizePageText(page) }
        
        // A blank result is not stored, so recognizedText stays null and OCR can be run again on
        // that page.
        val text = result.getOrNull()
        _state.update { current ->
            if (text.isNullOrBlank()) {
                val msg = if (result.isFailure) "Erro ao reconhecer: ${result.exceptionOrNull()?.message}" else "Nenhum texto encontrado."
                current.copy(isBusy = false, message = msg)
            } else {
                // Writes into the page read at the start, found by id, even if the user switched,
                // reordered or deleted pages meanwhile.
                val list = current.pages.map { if (it.id == page.id) it.copy(recognizedText = text) else it }
                current.copy(isBusy = false, pages = list, message = "Texto reconhecido!")
            }
        }
    }

    /**
     * This is a no-op when activePageIndex is outside pages, for example when there are no pages.
     * Because update may retry the lambda under contention, transform can run more than once and
     * should only compute a new page.
     */
    private fun updateActive(transform: (ScanPage) -> ScanPage) {
        _state.update { state ->
            if (state.activePageIndex !in state.pages.indices) return@update state
            val pages = state.pages.toMutableList()
            pages[state.activePageIndex] = transform(pages[state.activePageIndex])
            state.copy(pages = pages)
        }
    }
}
