/*
 * Stores a drawn signature bitmap through the repository under the current session and returns the
 * saved file.
 */
package br.com.obvetix

import android.graphics.Bitmap

import java.io.File

internal suspend fun saveActiveSignature(
    model: AppViewModel,
    signatureBitmap: Bitmap
): File {
    return model.repository.saveSignature(
        model._state.value.sessionId,
        signatureBitmap
    )
}
