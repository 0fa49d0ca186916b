package rs.jalvatec.fiskalniracuni

import android.text.format.DateFormat
import android.widget.ListView
import android.widget.Spinner
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiptsTest {
    private val first = "https://suf.purs.gov.rs/v/?vl=A1"
    private val second = "https://tap.suf.purs.gov.rs/v/?vl=B2"

    @Before
    fun quiet() = quietStart()

    private fun start(vararg companies: Pair<String, String>): MainActivity {
        companies.forEach { (korisnik, naziv) -> ConfigStore(app).put(Config("https://firma.example/api", korisnik, naziv)) }
        return launch().get()
    }

    private fun MainActivity.rows(): List<String> {
        val adapter = findViewById<ListView>(R.id.listReceipts).adapter
        return List(adapter.count) { adapter.getItem(it) as String }
    }

    @Test
    fun scannedReceiptsAreListedNewestFirst() {
        val activity = start("123" to "Prodavnica")
        activity.scan(R.id.btnScan, first)
        assertEquals("Račun je sačuvan", latestToast())
        activity.scan(R.id.btnScan, "  $second ")
        assertEquals("Pošalji (2)", activity.text(R.id.btnSend))
        assertFalse(activity.visible(R.id.txtEmpty))

        val stored = ReceiptDb(app).use { it.all() }
        assertEquals(listOf(first, second), stored.map { it.url })
        assertEquals(listOf("123", "123"), stored.map { it.korisnik })
        val at = Date(stored[1].scannedAt)
        val meta = "${DateFormat.getDateFormat(app).format(at)} ${DateFormat.getTimeFormat(app).format(at)}"
        val rows = activity.rows()
        assertEquals("$meta\n$second", rows[0])
        assertEquals(first, rows[1].substringAfter('\n'))
    }

    @Test
    fun onlyNewReceiptsOnTheTaxAuthorityHostAreStored() {
        val activity = start("123" to "Prodavnica")
        activity.scan(R.id.btnScan, first)
        activity.scan(R.id.btnScan, first)
        assertEquals("Račun je već sačuvan", latestToast())
        for (code in listOf("https://primer.example/?suf.purs.gov.rs", "https://xsuf.purs.gov.rs/v/", "", "suf.purs.gov.rs/v/")) {
            activity.scan(R.id.btnScan, code)
            assertEquals(code, "QR kod nije fiskalni račun", latestToast())
        }
        assertEquals(listOf(first), ReceiptDb(app).use { it.all() }.map { it.url })
    }

    @Test
    fun longClickDeletesAReceiptAfterConfirming() {
        val activity = start("123" to "Prodavnica")
        activity.scan(R.id.btnScan, first)
        activity.scan(R.id.btnScan, second)
        val list = activity.findViewById<ListView>(R.id.listReceipts)
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        assertEquals(second, latestDialog().message())
        latestDialog().press()
        assertEquals(listOf(first), ReceiptDb(app).use { it.all() }.map { it.url })
        assertEquals("Pošalji (1)", activity.text(R.id.btnSend))
    }

    @Test
    fun spinnerChoosesTheCompanyThatNewReceiptsGoTo() {
        val activity = start("111" to "Prva", "222" to "Druga")
        val spinner = activity.findViewById<Spinner>(R.id.spinnerCompany)
        assertTrue(activity.visible(R.id.spinnerCompany))
        assertFalse(activity.visible(R.id.txtUser))
        assertEquals(1, spinner.selectedItemPosition)

        activity.scan(R.id.btnScan, first)
        spinner.setSelection(0)
        idle()
        assertEquals("111", ConfigStore(app).selected)
        activity.scan(R.id.btnScan, second)

        assertEquals(listOf("222", "111"), ReceiptDb(app).use { it.all() }.map { it.korisnik })
        val rows = activity.rows().map { it.substringBefore('\n') }
        assertTrue(rows[0], rows[0].endsWith(" · Prva (111)"))
        assertTrue(rows[1], rows[1].endsWith(" · Druga (222)"))
    }

    @Test
    fun companyWithReceiptsIsNotRemoved() {
        val activity = start("111" to "Prva")
        activity.scan(R.id.btnScan, first)
        activity.menu(R.id.action_remove)
        assertEquals("Firma Prva (111) ima 1 neposlatih računa. Pošaljite ih pre uklanjanja.", latestDialog().message())
        latestDialog().press()
        assertEquals(1, ConfigStore(app).companies.size)

        ReceiptDb(app).use { it.delete(it.all().map { r -> r.id }) }
        activity.menu(R.id.action_remove)
        assertEquals("Ukloniti firmu Prva (111)?", latestDialog().message())
        latestDialog().press()
        assertTrue(ConfigStore(app).companies.isEmpty())
        assertTrue(activity.visible(R.id.setupPanel))
    }

    @Test
    fun resetClearsEveryCompanyAndTheSelection() {
        val activity = start("111" to "Prva", "222" to "Druga")
        activity.menu(R.id.action_reset)
        latestDialog().press()
        assertTrue(activity.visible(R.id.setupPanel))
        assertFalse(activity.visible(R.id.mainPanel))
        val store = ConfigStore(app)
        assertTrue(store.companies.isEmpty())
        assertNull(store.selected)
    }
}
