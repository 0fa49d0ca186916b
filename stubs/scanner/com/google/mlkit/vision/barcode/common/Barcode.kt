/*
 * Stand-in for ML Kit's Barcode (Google's code scanner, which needs Play services and a camera):
 * the text of one code that the stand-in scanner read.
 */
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
