// Stands in for ML Kit's InputImage here: ML Kit's barcode decoder is an Android-only native library
// that cannot load on the JVM (see the README). Holds the bitmap that the scanner stand-in decodes.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        /** The bitmap is decoded as it stands; the scanner stand-in does not rotate it. */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, @Suppress("UNUSED_PARAMETER") rotationDegrees: Int) = InputImage(bitmap)
    }
}
