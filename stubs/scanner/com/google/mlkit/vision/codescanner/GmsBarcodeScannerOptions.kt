/*
 * Stand-in for ML Kit's GmsBarcodeScannerOptions (Google's code scanner, which needs Play services
 * and a camera): the formats to read and whether to zoom, as the app sets them.
 */
package com.google.mlkit.vision.codescanner

class GmsBarcodeScannerOptions private constructor(val formats: IntArray, val autoZoom: Boolean) {

    class Builder {
        private var formats = IntArray(0)
        private var autoZoom = false

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply { formats = intArrayOf(format, *moreFormats) }

        fun enableAutoZoom() = apply { autoZoom = true }

        fun build() = GmsBarcodeScannerOptions(formats, autoZoom)
    }
}
