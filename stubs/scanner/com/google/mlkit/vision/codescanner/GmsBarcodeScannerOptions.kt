/*
 * Stand-in for ML Kit's GmsBarcodeScannerOptions (Google's code scanner, which needs Play services
 * and a camera): takes the app's settings; a code put in view needs no format or zoom.
 */
package com.google.mlkit.vision.codescanner

class GmsBarcodeScannerOptions private constructor() {

    class Builder {
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = this

        fun enableAutoZoom() = this

        fun build() = GmsBarcodeScannerOptions()
    }
}
