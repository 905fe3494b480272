// Stands in for ML Kit's barcode scanning here: ML Kit's decoder is an Android-only native library that
// cannot load on the JVM (see the README). Each scanner hands the decoding on to ZXing, on a worker thread of its
// own that close() ends.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.io.Closeable
import java.util.concurrent.Executors

object BarcodeScanning {
    @JvmStatic
    fun getClient() = BarcodeScanner()
}

class BarcodeScanner internal constructor() : Closeable {
    private val executor = Executors.newSingleThreadExecutor()

    /** Every code in the image, in ZXing's formats; an empty list where none is found. */
    fun process(image: InputImage): Task<List<Barcode>> = Tasks.call(executor) {
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val binaryBitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        try {
            GenericMultipleBarcodeReader(MultiFormatReader())
                .decodeMultiple(binaryBitmap, mapOf(DecodeHintType.TRY_HARDER to true))
                .map { Barcode(it.text) }
        } catch (e: NotFoundException) {
            emptyList()
        }
    }

    /** Lets the scanner's worker thread end once its pending work is done. */
    override fun close() = executor.shutdown()
}

class Barcode(val rawValue: String?)
