package rs.jalvatec.fiskalniracuni

import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.io.Closeable
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

val app: Application get() = RuntimeEnvironment.getApplication()

/** Starts the manifest's launcher activity, as Android does. */
fun launch(): ActivityController<MainActivity> {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activity = Class.forName(intent.component!!.className) as Class<MainActivity>
    return Robolectric.buildActivity(activity, intent).setup()
}

/** No automatic update check and nothing in front of the camera, unless a test says so. */
fun quietStart() {
    updateAutoChecked = true
    GmsBarcodeScanning.inView.clear()
}

/** Lets the main looper run until [done] holds, while background work goes on. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        idle()
        if (done()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Puts [code] in front of the stand-in camera and presses the button that scans. */
fun MainActivity.scan(button: Int, code: String) {
    GmsBarcodeScanning.putInView(code)
    findViewById<View>(button).performClick()
    idle()
}

fun MainActivity.menu(id: Int) {
    onOptionsItemSelected(RoboMenuItem(id))
    idle()
}

fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

fun setupCode(korisnik: String, naziv: String, url: String = "https://firma.example/api") =
    """{"url":"$url","korisnik":"$korisnik","naziv":"$naziv"}"""

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)!!.text.toString()

fun AlertDialog.press(which: Int = DialogInterface.BUTTON_POSITIVE) {
    getButton(which).performClick()
    idle()
}

/** The stand-in vendor server (stubs/server) in a process of its own. */
class Vendor(versionCode: Long = 2) : Closeable {
    val apk: File = File.createTempFile("app", ".apk").apply {
        deleteOnExit()
        writeBytes(ByteArray(200_000) { it.toByte() })
    }
    private val lines = LinkedBlockingQueue<String>()
    private val process: Process
    val port: Int

    init {
        process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
            "stubs.VendorServer", "0", "443", System.getProperty("vendor.keystore"),
            System.getProperty("vendor.storepass"), apk.path, "$versionCode", "1.$versionCode",
        ).redirectErrorStream(true).start()
        Thread { process.inputStream.bufferedReader().forEachLine { lines.add(it) } }.apply { isDaemon = true }.start()
        val ready = lines.poll(30, TimeUnit.SECONDS)
        check(ready != null && ready.startsWith("ready ")) { "server: $ready ${lines.toList()}" }
        port = ready.removePrefix("ready ").toInt()
    }

    fun api(host: String = "127.0.0.1", path: String = "/api/receipts") = "http://$host:$port$path"

    /** The requests logged so far. */
    fun log(): List<String> = lines.toList()

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
