/*
 * Stand-in for ML Kit's GmsBarcodeScanner (Google's code scanner, which needs Play services and a
 * camera): startScan reads the next code in front of the "camera" (GmsBarcodeScanning.putInView)
 * and fails when there is none.
 */
package com.google.mlkit.vision.codescanner

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode

class GmsBarcodeScanner internal constructor() {

    fun startScan(): Task<Barcode> {
        val code = GmsBarcodeScanning.inView.removeFirstOrNull()
            ?: return Tasks.forException(IllegalStateException("no code in view"))
        return Tasks.forResult(Barcode(code))
    }
}
