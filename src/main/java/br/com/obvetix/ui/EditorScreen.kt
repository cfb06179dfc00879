/*
 * Draws the page editor for the active scan page: a preview with draggable corner handles and a
 * draggable signature, rows of buttons and chips that call the view model, and dialogs for drawing
 * a signature and naming the PDF. Drag positions are turned into fractions of the preview box,
 * measured with onSizeChanged, before reaching the view model. These are the same fractions
 * BitmapProcessor later applies to the full image. Page data is never stored locally; each edit
 * goes through vm and comes back as new state.
 */
package br.com.obvetix.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import br.com.obvetix.AppUiState
import br.com.obvetix.AppViewModel
import br.com.obvetix.TextDialog
import br.com.obvetix.model.DocumentCorners
import br.com.obvetix.model.FilterMode
import br.com.obvetix.model.PdfQuality
import br.com.obvetix.model.ScanPage
import br.com.obvetix.processing.BitmapProcessor
import kotlin.math.roundToInt

@Composable
internal fun EditorScreen(vm: AppViewModel, state: AppUiState, addFromCamera: () -> Unit, addFromGallery: () -> Unit) {
    // An out-of-range index, such as an empty page list, draws nothing.
    val page = state.pages.getOrNull(state.activePageIndex) ?: return
    var dialog by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp)) {
        PageWithCorners(vm, page)
        FlowRow {
            state.pages.indices.forEach { i -> FilterChip(i == state.activePageIndex, { vm.selectPage(i) }, { Text("Página ${i + 1}") }, Modifier.padding(end = 4.dp)) }
        }
        FlowRow {
            // The label shows the stored quarter turns times 90. BitmapProcessor reduces the count
            // modulo 4 when drawing.
            TextButton({ vm.rotateActive() }) { Text("Girar (${page.rotationQuarterTurns * 90}°)") }
            FilterMode.entries.forEach { mode -> FilterChip(page.filter == mode, { vm.setFilter(mode) }, { Text(mode.label) }, Modifier.padding(end = 4.dp)) }
            FilterChip(page.enhance, { vm.toggleEnhance() }, { Text("Realçar") })
        }
        FlowRow {
            TextButton({ vm.moveActive(-1) }) { Text("Mover ←") }
            TextButton({ vm.moveActive(1) }) { Text("Mover →") }
            TextButton({ vm.deleteActivePage() }) { Text("Excluir página") }
            TextButton(addFromCamera) { Text("Câmera") }
            TextButton(addFromGallery) { Text("Galeria") }
        }
        FlowRow {
            TextButton({ vm.runOcrForActivePage() }) { Text("Reconhecer texto") }
            TextButton({ dialog = "Assinar" }) { Text("Assinar") }
            TextButton({ dialog = "Criar PDF" }) { Text("Criar PDF") }
        }
        // The slider appears only once a signature exists. Its 0.1 to 1 range is the fraction of
        // page width used for the stamp.
        if (page.signaturePath != null) Slider(page.sigScale, vm::updateSignatureScale, Modifier.testTag("Tamanho da assinatura"), valueRange = 0.1f..1f)
        page.recognizedText?.let { Text(it, Modifier.padding(8.dp)) }
    }
    when (dialog) {
        "Assinar" -> SignatureDialog({ dialog = null }) { vm.addSignatureToActivePage(it) }
        "Criar PDF" -> {
            // Remembered inside this branch, so the choice resets to BALANCED each time the dialog
            // reopens.
            var quality by remember { mutableStateOf(PdfQuality.BALANCED) }
            // The suggested name fills the field, and the radio rows go into TextDialog's content
            // slot. OK passes the typed name and the chosen quality to createPdf.
            TextDialog("Criar PDF", vm.suggestPdfName(), { dialog = null }, {
                PdfQuality.entries.forEach { q ->
                    Row(Modifier.selectable(q == quality) { quality = q }) {
                        RadioButton(q == quality, { quality = q })
                        Text("${q.label}: ${q.description}")
                    }
                }
            }) { vm.createPdf(it, quality) }
        }
    }
}

@Composable
private fun PageWithCorners(vm: AppViewModel, page: ScanPage) {
    // Decoded once per file path at up to 1200 px. An undecodable file draws nothing.
    val preview = remember(page.filePath) { BitmapProcessor.decodeForPreview(page.filePath, 1200) } ?: return
    val signature = remember(page.signaturePath) { page.signaturePath?.let { BitmapFactory.decodeFile(it) } }
    // Zero until the box is first measured. The drag math and signature placement divide by or
    // scale with it.
    var size by remember { mutableStateOf(IntSize.Zero) }
    // The gesture block below outlives recompositions because it is keyed only on page.id. This
    // state lets it read the latest corners instead of those present when it started.
    val corners by rememberUpdatedState(page.corners)
    // The box takes the preview's aspect ratio, so a fraction of the box is the same fraction of
    // the image.
    Box(Modifier.fillMaxWidth().aspectRatio(preview.width.toFloat() / preview.height).onSizeChanged { size = it }) {
        Image(preview.asImageBitmap(), "Página", Modifier.fillMaxSize())
        Canvas(Modifier.fillMaxSize().testTag("Cantos").pointerInput(page.id) {
            // Index 0 to 3 in the order of points, fixed at drag start to whichever handle is
            // nearest the touch.
            var corner = 0
            detectDragGestures(onDragStart = { start ->
                corner = points(corners, size).withIndex().minBy { (it.value - start).getDistance() }.index
            }) { change, _ ->
                change.consume()
                // The moved corner's pair is replaced by the pointer position as a fraction of the
                // box. For example, on a 600 × 800 box a pointer at (150, 200) gives 0.25, 0.25.
                val f = floatArrayOf(corners.topLeftX, corners.topLeftY, corners.topRightX, corners.topRightY, corners.bottomRightX, corners.bottomRightY, corners.bottomLeftX, corners.bottomLeftY)
                f[corner * 2] = change.position.x / size.width
                f[corner * 2 + 1] = change.position.y / size.height
                vm.updateCorners(DocumentCorners(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7]))
            }
        }) {
            // Drawing uses page.corners from the current composition, which already includes the
            // latest update.
            val p = points(page.corners, size)
            drawPath(Path().apply { moveTo(p[0].x, p[0].y); p.drop(1).forEach { lineTo(it.x, it.y) }; close() }, Color.Green, style = Stroke(3.dp.toPx()))
            p.forEach { drawCircle(Color.Green, 10.dp.toPx(), it) }
        }
        // Waits for a measured size, since placement scales with the box width.
        if (signature != null && size.width > 0) {
            // Uses the same size and centre formula as BitmapProcessor, so the preview matches the
            // output.
            val sigW = size.width * page.sigScale
            val sigH = sigW * signature.height / signature.width
            Image(signature.asImageBitmap(), "Assinatura", Modifier
                .offset { IntOffset((size.width * page.sigX - sigW / 2).roundToInt(), (size.height * page.sigY - sigH / 2).roundToInt()) }
                .width(with(LocalDensity.current) { sigW.toDp() })
                .pointerInput(page.id, SignatureMovementDragHandler(size.width * page.sigX, size.width.toFloat(), size.height * page.sigY, size.height.toFloat(), vm::updateSignaturePos)))
        }
    }
}

/**
 * Converts the corner fractions to pixel offsets in the order top-left, top-right, bottom-right,
 * bottom-left. Both the outline and the nearest-handle search use this order.
 */
private fun points(c: DocumentCorners, size: IntSize) = listOf(
    Offset(c.topLeftX * size.width, c.topLeftY * size.height), Offset(c.topRightX * size.width, c.topRightY * size.height),
    Offset(c.bottomRightX * size.width, c.bottomRightY * size.height), Offset(c.bottomLeftX * size.width, c.bottomLeftY * size.height)
)

@Composable
private fun SignatureDialog(dismiss: () -> Unit, apply: (Bitmap) -> Unit) {
    // Kept as MutableState objects rather than delegated values, so the drag handler can update
    // them and the canvas redraws.
    val currentPath = remember { mutableStateOf(listOf<Offset>()) }
    val paths = remember { mutableStateOf(listOf<List<Offset>>()) }
    var size by remember { mutableStateOf(IntSize.Zero) }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("Assinatura") },
        text = {
            Canvas(Modifier.fillMaxWidth().height(200.dp).background(Color.White).onSizeChanged { size = it }.testTag("Área da assinatura")
                .pointerInput(Unit, SignatureDialogDragHandler(currentPath, paths))) {
                (paths.value + listOf(currentPath.value)).forEach { stroke ->
                    stroke.zipWithNext { a, b -> drawLine(Color.Black, a, b, 3.dp.toPx()) }
                }
            }
        },
        confirmButton = {
            TextButton({
                // The bitmap matches the canvas in pixels, with a minimum of 1 × 1. A new
                // ARGB_8888 bitmap starts transparent, so only the strokes cover the page.
                val bitmap = Bitmap.createBitmap(size.width.coerceAtLeast(1), size.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                // Paint's default colour is black. The 8 px width differs from the 3 dp strokes
                // drawn on screen.
                val paint = Paint().apply { strokeWidth = 8f; strokeCap = Paint.Cap.ROUND }
                val canvas = android.graphics.Canvas(bitmap)
                // Only strokes already moved into paths are drawn. Whatever is in currentPath is
                // left out.
                paths.value.forEach { stroke -> stroke.zipWithNext { a, b -> canvas.drawLine(a.x, a.y, b.x, b.y, paint) } }
                dismiss()
                apply(bitmap)
            }) { Text("Aplicar") }
        },
        dismissButton = {
            Row {
                // Clears finished strokes only.
                TextButton({ paths.value = emptyList() }) { Text("Limpar") }
                TextButton(dismiss) { Text("Cancelar") }
            }
        }
    )
}
