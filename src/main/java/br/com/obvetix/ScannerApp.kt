/*
 * Builds the whole Compose interface: it collects the view model's state, uses state.screen to
 * choose between the home list, the page editor and a PDF viewer, and sends camera, gallery,
 * biometric, share and save results back as view-model calls. The camera launcher and the capture
 * lambda share captureFile, which capture sets while the camera is still open, so the result
 * callback finds it. PdfActions and TextDialog turn menu entries and typed text into view-model
 * calls. PdfViewer renders every page of a stored PDF to bitmaps once per path.
 */
package br.com.obvetix

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import br.com.obvetix.model.AppScreen
import br.com.obvetix.model.PdfItem
import br.com.obvetix.ui.EditorScreen
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScannerApp(vm: AppViewModel = viewModel()) {
    val state by vm.state.collectAsState()
    // The cast throws unless the composable is hosted directly by a FragmentActivity, which
    // BiometricPrompt below needs.
    val activity = LocalContext.current as FragmentActivity
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Dismissing the visible snackbar first lets a new message replace it at once instead of
    // waiting behind it in the host's queue.
    val say: (String) -> Unit = { text -> snackbar.currentSnackbarData?.dismiss(); scope.launch { snackbar.showSnackbar(text) } }
    // Keyed on the message value, so the effect reruns only when the text changes;
    // vm.consumeMessage is called right after the text is handed to the snackbar.
    LaunchedEffect(state.message) { state.message?.let { say(it); vm.consumeMessage() } }
    // Plain remember, not rememberSaveable, so the target file survives recomposition but not the
    // activity being recreated while the camera is open.
    var captureFile by remember { mutableStateOf<File?>(null) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = captureFile
        // TakePicture reports true only when the camera app saved the picture. A cancel, a failure
        // or a missing target file all lead to vm.backToEditor.
        if (ok && file != null) vm.onCapturedFile(file) else vm.backToEditor()
    }
    // GetMultipleContents yields an empty list when the user cancels, and that list is still
    // passed to importUris.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { vm.importUris(it) }
    // The file is created and its URI from vm.repository.uriFor is handed to the camera first. The
    // assignment to captureFile completes before the result callback can run.
    val capture = { captureFile = vm.createCaptureFile().also { camera.launch(vm.repository.uriFor(it)) } }
    val pick = { gallery.launch("image/*") }
    val pdf = state.selectedPdf
    // Unlocked PDFs open directly. Locked ones need weak biometrics or the device credential. Any
    // error, including the user cancelling, shows the system's text in a snackbar. A single
    // unrecognised attempt is not handled here, so the prompt stays open.
    val open = { item: PdfItem ->
        if (!item.isLocked) vm.openPdf(item) else BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) { vm.openPdf(item) }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) { say("PDF bloqueado: $errString") }
        }).authenticate(BiometricPrompt.PromptInfo.Builder().setTitle("Desbloquear ${item.name}")
            .setAllowedAuthenticators(Authenticators.BIOMETRIC_WEAK or Authenticators.DEVICE_CREDENTIAL).build())
    }
    // The handler is registered only away from home, so on the home screen back falls through to
    // the activity's default behaviour.
    if (state.screen != AppScreen.HOME) BackHandler { vm.backHome() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (pdf != null && state.screen == AppScreen.PDF_VIEWER) pdf.name else if (state.screen == AppScreen.HOME) "Documentos" else "Editor") },
                navigationIcon = { if (state.screen != AppScreen.HOME) IconButton({ vm.backHome() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar") } },
                actions = {
                    if (state.screen == AppScreen.HOME) {
                        // Both home actions call vm.startScan before opening the camera or picker.
                        // The editor's add buttons call vm.addMorePages instead, while sharing the
                        // same launchers and result callbacks.
                        TextButton({ vm.startScan(); capture() }) { Text("Escanear") }
                        TextButton({ vm.startScan(); pick() }) { Text("Importar") }
                    }
                    if (pdf != null && state.screen == AppScreen.PDF_VIEWER) PdfActions(vm, pdf)
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The bar sits above the current screen, which stays visible and usable while busy.
            if (state.isBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
            when {
                // The viewer needs both the screen and a selected PDF. PDF_VIEWER with no
                // selection falls through to the home list.
                state.screen == AppScreen.PDF_VIEWER && pdf != null -> PdfViewer(pdf)
                state.screen == AppScreen.EDITOR -> EditorScreen(vm, state, addFromCamera = { vm.addMorePages(); capture() }, addFromGallery = { vm.addMorePages(); pick() })
                else -> HomeScreen(vm, state, open)
            }
        }
    }
}

@Composable
private fun HomeScreen(vm: AppViewModel, state: AppUiState, open: (PdfItem) -> Unit) {
    val context = LocalContext.current
    OutlinedTextField(state.searchQuery, vm::setSearchQuery, Modifier.fillMaxWidth().padding(8.dp), label = { Text("Buscar por nome") }, singleLine = true)
    Row(Modifier.padding(horizontal = 8.dp)) {
        // One chip per known tag, selected while the tag is in activeTags.
        state.allTags.forEach { tag -> FilterChip(tag in state.activeTags, { vm.toggleTag(tag) }, { Text(tag) }, Modifier.padding(end = 4.dp)) }
    }
    // The message appears above the LazyColumn, which still composes with no rows.
    if (state.filteredPdfs.isEmpty()) Text("Nenhum PDF encontrado.", Modifier.padding(16.dp))
    LazyColumn {
        // Rows are keyed by file path, so they keep their identity while filtering changes. Two
        // items with the same path would make LazyColumn throw on duplicate keys.
        items(state.filteredPdfs, key = { it.path }) { item ->
            val date = DateFormat.getDateInstance(DateFormat.SHORT).format(Date(item.lastModified))
            ListItem(
                headlineContent = { Text(item.name) },
                supportingContent = {
                    Text("${item.pageCount} página(s) · ${Formatter.formatShortFileSize(context, item.sizeBytes)} · $date" +
                        item.tags.joinToString("") { " #$it" })
                },
                trailingContent = { if (item.isLocked) Icon(Icons.Filled.Lock, "Bloqueado") },
                modifier = Modifier.clickable { open(item) }
            )
        }
    }
}

@Composable
private fun PdfActions(vm: AppViewModel, pdf: PdfItem) {
    val context = LocalContext.current
    var menu by remember { mutableStateOf(false) }
    var dialog by remember { mutableStateOf<String?>(null) }
    // CreateDocument hands back null when the user cancels, and nothing is exported then.
    val saveCopy = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri -> uri?.let { vm.exportPdf(pdf, it) } }
    IconButton({ menu = true }) { Icon(Icons.Filled.MoreVert, "Ações") }
    DropdownMenu(menu, { menu = false }) {
        // The list is rebuilt on each composition, so the lock entry's label follows the current
        // pdf.isLocked.
        val entries = listOf(
            "Renomear" to { dialog = "Renomear" },
            "Tags" to { dialog = "Tags" },
            (if (pdf.isLocked) "Desbloquear" else "Bloquear") to { vm.togglePdfLock(pdf) },
            "Compartilhar" to {
                // The stream is the URI from vm.shareUri. The read-grant flag lets the chosen app
                // open it without its own permission.
                val send = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, vm.shareUri(pdf))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(Intent.createChooser(send, "Compartilhar PDF"))
            },
            "Salvar cópia" to { saveCopy.launch("${pdf.name}.pdf") },
            "Enviar" to { vm.scheduleUpload(pdf) },
            "Excluir" to { vm.deletePdf(pdf) }
        )
        // Each item closes the menu before running its action, so a dialog opened by the action is
        // not drawn under the menu.
        entries.forEach { (label, action) -> DropdownMenuItem({ Text(label) }, { menu = false; action() }) }
    }
    // Tags are split on commas, trimmed and stripped of empties, so "a, ,b ," becomes [a, b].
    when (dialog) {
        "Renomear" -> TextDialog("Renomear", pdf.name, { dialog = null }) { vm.renamePdf(pdf, it) }
        "Tags" -> TextDialog("Tags (separadas por vírgula)", pdf.tags.joinToString(", "), { dialog = null }) { text ->
            vm.updatePdfTags(pdf, text.split(",").map { it.trim() }.filter { it.isNotEmpty() })
        }
    }
}

@Composable
internal fun TextDialog(title: String, initial: String, dismiss: () -> Unit, content: @Composable () -> Unit = {}, confirm: (String) -> Unit) {
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(title) },
        text = { Column { OutlinedTextField(text, { text = it }, singleLine = true); content() } },
        confirmButton = { TextButton({ dismiss(); confirm(text) }) { Text("OK") } },
        dismissButton = { TextButton(dismiss) { Text("Cancelar") } }
    )
}

@Composable
private fun PdfViewer(pdf: PdfItem) {
    // Rendering runs once per path. Any failure, such as an unreadable file, yields an empty list
    // and a blank viewer.
    val pages = remember(pdf.path) { runCatching { renderPages(File(pdf.path)) }.getOrDefault(emptyList()) }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // All pages sit in a plain scrolling Column, so every page bitmap is held at once.
        pages.forEachIndexed { index, page -> Image(page.asImageBitmap(), "Página ${index + 1}", Modifier.fillMaxWidth().padding(8.dp)) }
    }
}

/**
 * Each page becomes an 800-pixel-wide bitmap whose height keeps the page's proportions. For
 * example, a 612 × 792 point page gives 800 × 1035, because integer division truncates 1035.3.
 * Pages are opened and closed one at a time, as PdfRenderer allows only one open page.
 */
private fun renderPages(file: File): List<Bitmap> =
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            (0 until renderer.pageCount).map { index ->
                renderer.openPage(index).use { page ->
                    Bitmap.createBitmap(800, 800 * page.height / page.width, Bitmap.Config.ARGB_8888).also {
                        // PdfRenderer draws only the page content, so the white fill supplies the
                        // paper behind it.
                        it.eraseColor(AndroidColor.WHITE)
                        // With no clip and no transform, the page is scaled to fill the whole
                        // bitmap.
                        page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }
        }
    }
