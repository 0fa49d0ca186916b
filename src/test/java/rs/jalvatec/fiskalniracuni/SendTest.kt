package rs.jalvatec.fiskalniracuni

import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SendTest {
    private lateinit var vendor: Vendor

    @Before
    fun start() {
        quietStart()
        vendor = Vendor()
    }

    @After
    fun stop() = vendor.close()

    private fun MainActivity.sendAndWait() {
        findViewById<View>(R.id.btnSend).performClick()
        idleUntil { !visible(R.id.progress) }
    }

    @Test
    fun eachCompanySendsToItsOwnUrlAndRepeatsCountAsDuplicates() {
        val store = ConfigStore(app)
        store.put(Config(vendor.api("127.0.0.1"), "111", "Prva"))
        store.put(Config(vendor.api("localhost"), "222", "Druga"))
        store.selected = "111"
        val activity = launch().get()
        val urls = listOf("https://suf.purs.gov.rs/v/?vl=1", "https://suf.purs.gov.rs/v/?vl=2", "https://suf.purs.gov.rs/v/?vl=3")
        fun scanAll() {
            activity.scan(R.id.btnScan, urls[0])
            activity.scan(R.id.btnScan, urls[1])
            store.selected = "222"
            activity.scan(R.id.btnScan, urls[2])
            store.selected = "111"
        }
        scanAll()

        activity.findViewById<View>(R.id.btnSend).performClick()
        assertTrue(activity.visible(R.id.progress))
        assertEquals("Slanje…", activity.text(R.id.btnSend))
        for (id in listOf(R.id.btnScan, R.id.btnSend, R.id.spinnerCompany)) {
            assertFalse(activity.findViewById<View>(id).isEnabled)
        }
        idleUntil { !activity.visible(R.id.progress) }
        assertEquals("Poslato: 3, novih: 3, duplikata: 0", latestToast())
        assertEquals("Pošalji (0)", activity.text(R.id.btnSend))
        assertTrue(activity.findViewById<View>(R.id.btnScan).isEnabled)
        assertEquals(
            listOf(
                "POST 127.0.0.1:${vendor.port}/api/receipts korisnik=111 urls=2 inserted=2",
                "POST localhost:${vendor.port}/api/receipts korisnik=222 urls=1 inserted=1",
            ),
            vendor.log(),
        )

        scanAll()
        activity.sendAndWait()
        assertEquals("Poslato: 3, novih: 0, duplikata: 3", latestToast())
    }

    @Test
    fun moreThanAThousandReceiptsGoInRequestsOfAThousand() {
        ConfigStore(app).put(Config(vendor.api(), "111", "Prva"))
        ReceiptDb(app).use { db -> repeat(1001) { db.add("https://suf.purs.gov.rs/v/?vl=$it", "111") } }
        val activity = launch().get()
        activity.sendAndWait()
        assertEquals("Poslato: 1001, novih: 1001, duplikata: 0", latestToast())
        assertEquals(listOf("urls=1000", "urls=1"), vendor.log().map { it.split(' ')[3] })
        assertEquals("Pošalji (0)", activity.text(R.id.btnSend))
    }

    @Test
    fun failuresShowInOneDialogAndTheReceiptsStay() {
        ConfigStore(app).put(Config(vendor.api(path = "/pogresno"), "111", "Prva"))
        val activity = launch().get()
        activity.findViewById<View>(R.id.btnSend).performClick()
        assertEquals("Nema računa za slanje", latestToast())

        activity.scan(R.id.btnScan, "https://suf.purs.gov.rs/v/?vl=1")
        ReceiptDb(app).use { it.add("https://suf.purs.gov.rs/v/?vl=2", "999") }
        activity.sendAndWait()
        assertEquals(
            "Greške pri slanju:\n\nPrva (111): HTTP 404: no such path: /pogresno\n\n1 računa bez podešene firme (999)",
            latestDialog().message(),
        )
        assertEquals(2, ReceiptDb(app).use { it.all() }.size)
        assertEquals("Pošalji (2)", activity.text(R.id.btnSend))
    }
}
