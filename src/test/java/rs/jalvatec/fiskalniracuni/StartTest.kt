package rs.jalvatec.fiskalniracuni

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun quiet() = quietStart()

    @Test
    fun startWithoutCompanyScansSetupCodeAtOnceThenAddsIt() {
        val controller = launch()
        val activity = controller.get()
        assertTrue(activity.visible(R.id.setupPanel))
        assertFalse(activity.visible(R.id.mainPanel))
        // Nothing in front of the camera: the scan that the start opened fails.
        idle()
        assertEquals("Greška pri skeniranju: no code in view", latestToast())

        // A recreated activity does not open the scanner again.
        ShadowToast.reset()
        controller.recreate()
        idle()
        assertNull(latestToast())

        val recreated = controller.get()
        recreated.scan(R.id.btnSetup, setupCode("123", "Prodavnica"))
        assertEquals("Dodata firma: Prodavnica (123)", latestToast())
        assertFalse(recreated.visible(R.id.setupPanel))
        assertTrue(recreated.visible(R.id.mainPanel))
        assertEquals("Firma: Prodavnica (123)", recreated.text(R.id.txtUser))
        assertEquals("Pošalji (0)", recreated.text(R.id.btnSend))
    }

    @Test
    fun menuAddUpdatesTheCompanyAndRejectsABadCode() {
        GmsBarcodeScanning.putInView(setupCode("123", "Prodavnica"))
        val activity = launch().get()
        idle()
        GmsBarcodeScanning.putInView("nije JSON")
        activity.menu(R.id.action_add)
        assertEquals("QR kod nije ispravno podešavanje firme", latestToast())

        GmsBarcodeScanning.putInView(setupCode("123", "Radnja"))
        activity.menu(R.id.action_add)
        assertEquals("Ažurirana firma: Radnja (123)", latestToast())
        assertEquals(listOf("Radnja (123)"), ConfigStore(app).companies.map { it.label })

        GmsBarcodeScanning.putInView("""{"url":"ftp://firma.example","korisnik":"9"}""")
        activity.menu(R.id.action_add)
        assertEquals("QR kod nije ispravno podešavanje firme", latestToast())
    }

    @Test
    fun singleCompanySettingIsMigratedAndClaimsUnownedReceipts() {
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
            .putString("url", "https://firma.example/api").putString("korisnik", "777").commit()
        oldDatabase("https://suf.purs.gov.rs/v/?vl=1", "https://suf.purs.gov.rs/v/?vl=2")

        val activity = launch().get()
        assertTrue(activity.visible(R.id.mainPanel))
        assertEquals("Firma: 777", activity.text(R.id.txtUser))
        assertEquals("Pošalji (2)", activity.text(R.id.btnSend))
        assertEquals(2L, ReceiptDb(app).countFor("777"))
    }

    @Test
    fun firstCompanyAddedClaimsUnownedReceipts() {
        oldDatabase("https://suf.purs.gov.rs/v/?vl=1")
        GmsBarcodeScanning.putInView(setupCode("555", ""))
        val activity = launch().get()
        idle()
        assertEquals("Dodata firma: 555", latestToast())
        assertEquals(1L, ReceiptDb(app).countFor("555"))
        assertEquals("Pošalji (1)", activity.text(R.id.btnSend))
    }

    /** The single-company app's database: receipts without a korisnik column. */
    private fun oldDatabase(vararg urls: String) {
        val file = app.getDatabasePath("racuni.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE racuni (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL UNIQUE, scanned_at INTEGER NOT NULL)")
            for (url in urls) db.execSQL("INSERT INTO racuni (url, scanned_at) VALUES (?, ?)", arrayOf(url, 1L))
            db.version = 1
        }
    }
}
