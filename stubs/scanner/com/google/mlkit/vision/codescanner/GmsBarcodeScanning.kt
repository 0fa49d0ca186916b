/*
 * Stand-in for ML Kit's GmsBarcodeScanning (Google's code scanner, which needs Play services and a
 * camera). In place of the camera, a run or a test puts the codes in view, one a scan, in order.
 */
package com.google.mlkit.vision.codescanner

import android.content.Context

object GmsBarcodeScanning {
    internal val inView = ArrayDeque<String>()

    fun getClient(context: Context, options: GmsBarcodeScannerOptions) = GmsBarcodeScanner()

    /** Puts a code in front of the camera for the next scan. */
    fun putInView(text: String) {
        inView.addLast(text)
    }
}
