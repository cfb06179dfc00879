/*
 * Renders the pages into a new PDF file with the given name and returns that file, with any
 * failure wrapped in a Result.
 */
package br.com.obvetix

import br.com.obvetix.model.PdfQuality
import br.com.obvetix.model.ScanPage
import br.com.obvetix.processing.PdfGenerator

import java.io.File

internal suspend fun generatePdf(
    model: AppViewModel,
    name: String,
    pages: List<ScanPage>,
    quality: PdfQuality
): Result<File> = runCatching {
    val output = model.repository.createPdfFile(name)
    PdfGenerator.generate(
        pages,
        output,
        quality
    )
    // The file is returned only if generation did not throw.
    output
}
