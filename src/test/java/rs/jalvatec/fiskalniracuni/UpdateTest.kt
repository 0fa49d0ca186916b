package rs.jalvatec.fiskalniracuni

import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    @Before
    fun company() {
        quietStart()
        ConfigStore(app).put(Config("https://firma.example/api", "111", "Prva"))
    }

    private fun checkManually(activity: MainActivity, done: () -> Boolean) {
        activity.menu(R.id.action_update)
        idleUntil(done)
    }

    @Test
    fun manualCheckOffersAHigherVersionOrSaysItIsTheLatest() {
        Vendor(versionCode = 3).use {
            val activity = launch().get()
            checkManually(activity) { ShadowDialog.getLatestDialog() != null }
            assertEquals("Dostupna je nova verzija 1.3 (3).", latestDialog().message())
        }
        Vendor(versionCode = 2).use {
            val activity = launch().get()
            checkManually(activity) { latestToast() != null }
            assertEquals("Imate najnoviju verziju: 1.0 (2)", latestToast())
        }
    }

    @Test
    fun automaticCheckRunsOncePerProcessAndFailsSilently() {
        updateAutoChecked = false
        val activity = launch().get() // no server: the automatic check fails
        checkManually(activity) { latestToast() != null }
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(latestToast()!!, latestToast()!!.startsWith("Ažuriranje nije uspelo: "))

        Vendor(versionCode = 3).use {
            val again = launch().get() // no second automatic check
            checkManually(again) { ShadowDialog.getLatestDialog() != null }
            assertEquals(1, ShadowDialog.getShownDialogs().size)
        }
    }

    @Test
    fun updateNowDownloadsChecksAndInstalls() {
        Vendor(versionCode = 3).use { vendor ->
            val controller = launch()
            val activity = controller.get()
            checkManually(activity) { ShadowDialog.getLatestDialog() != null }
            latestDialog().press()
            assertEquals(2, ShadowDialog.getShownDialogs().size) // the progress dialog
            idleUntil { !latestDialog().isShowing }
            val started = shadowOf(app)
            val status = started.nextStartedActivity
            assertArrayEquals(vendor.apk.readBytes(), File(app.cacheDir, "update.apk").readBytes())
            assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
            assertEquals(MainActivity::class.java.name, status.component!!.className)

            // Android fills in the status and delivers it to the running activity.
            val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
            controller.newIntent(Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm))
            assertEquals(confirm.action, started.nextStartedActivity.action)

            controller.newIntent(Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_CONFLICT"))
            assertEquals("Ažuriranje nije uspelo: INSTALL_FAILED_CONFLICT", latestToast())
        }
    }

    @Test
    fun aDownloadThatDiffersFromTheOfferIsNotInstalled() {
        Vendor(versionCode = 3).use { vendor ->
            val activity = launch().get()
            checkManually(activity) { ShadowDialog.getLatestDialog() != null }
            vendor.apk.writeBytes(ByteArray(1000) { 7 }) // the served file changes after the offer
            latestDialog().press()
            idleUntil { latestToast() != null }
            assertEquals("Ažuriranje nije uspelo: preuzeta datoteka je oštećena", latestToast())
            assertFalse(File(app.cacheDir, "update.apk").exists())
            assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
        }
    }
}
