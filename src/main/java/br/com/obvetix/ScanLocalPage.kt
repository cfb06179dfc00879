/*
 * Turns a local image file into a page through the view model.
 */
package br.com.obvetix

import br.com.obvetix.model.ScanPage

import java.io.File

internal suspend fun scanLocalPage(
    model: AppViewModel,
    file: File
): ScanPage = model.scanPageFor(file)
