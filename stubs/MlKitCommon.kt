// Stand-in for ML Kit on Robolectric's host only (its model is Android-only native code): the members that
// RecognizePageText.kt calls, binary-compatible with the real ones, which the app keeps.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage(val bitmap: Bitmap) {
    companion object {
        /**
         * rotationDegrees is ignored here; ML Kit keeps it for the recogniser.
         */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
    }
}
