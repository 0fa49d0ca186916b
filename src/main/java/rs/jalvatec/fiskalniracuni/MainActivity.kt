package rs.jalvatec.fiskalniracuni

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

import java.util.Date
import java.util.concurrent.Executors

/** Whether the automatic update check has already run in this process. */
internal var updateAutoChecked = false

class MainActivity : AppCompatActivity() {

    private lateinit var store: ConfigStore
    private lateinit var db: ReceiptDb
    /**
     * Sending and the update work use separate single-thread executors, so neither waits behind
     * the other. Sends themselves run one at a time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val updateExecutor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    private var updateProgress: AlertDialog? = null

    private lateinit var setupPanel: View
    private lateinit var mainPanel: View
    private lateinit var txtUser: TextView
    private lateinit var txtEmpty: TextView
    private lateinit var spinner: Spinner
    private lateinit var btnScan: Button
    private lateinit var btnSend: Button
    private lateinit var progress: ProgressBar
    private lateinit var list: ListView

    private var sending = false
    private var receipts: List<Receipt> = emptyList()

    // ML Kit barcode (QR) skener.
    private val scanner: GmsBarcodeScanner by lazy {
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAutoZoom()
            .build()
        GmsBarcodeScanning.getClient(this, options)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        db = ReceiptDb(this)
        store = ConfigStore(this)

        setupPanel = findViewById(R.id.setupPanel)
        mainPanel = findViewById(R.id.mainPanel)
        txtUser = findViewById(R.id.txtUser)
        txtEmpty = findViewById(R.id.txtEmpty)
        spinner = findViewById(R.id.spinnerCompany)
        btnScan = findViewById(R.id.btnScan)
        btnSend = findViewById(R.id.btnSend)
        progress = findViewById(R.id.progress)
        list = findViewById(R.id.listReceipts)

        findViewById<Button>(R.id.btnSetup).setOnClickListener { scan(::onConfigScanned) }
        btnScan.setOnClickListener { scan(::onReceiptScanned) }
        btnSend.setOnClickListener { send() }

        list.setOnItemLongClickListener { _, _, position, _ ->
            confirmDelete(receipts[position])
            true
        }

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Setting the adapter or calling setSelection in updateUi also fires this listener.
            // The comparison with store.selected is what stops updateUi from calling itself again.
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                val c = store.companies.getOrNull(pos) ?: return
                val korisnik = c.korisnik
                if (korisnik != store.selected) {
                    store.selected = korisnik
                    updateUi()
                }
            }

            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // Kada postoji samo jedna firma, njoj pripadaju i racuni bez vlasnika.
        if (store.companies.size == 1) {
            // This runs on every creation, so receipts left without an owner are claimed whenever
            // exactly one company exists.
            db.assignUnowned(store.companies[0].korisnik)
        }

        updateUi()

        // Bez ijedne firme skener za konfiguraciju se otvara odmah pri prvom
        // pokretanju (ne i pri ponovnom kreiranju activity-ja).
        if (store.companies.isEmpty() && savedInstanceState == null) {
            scan(::onConfigScanned)
        }

        // Status instalacije azuriranja moze stici kroz intent.
        handleInstallStatus(intent)
        checkUpdate(manual = false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleInstallStatus(intent)
    }

    override fun onDestroy() {
        updateProgress?.dismiss()
        // shutdown lets an already queued or running task finish; its result is dropped by the
        // isDestroyed checks.
        executor.shutdown()
        updateExecutor.shutdown()
        db.close()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val hasCompany = store.companies.isNotEmpty()
        // Changing or resetting companies is hidden while a send is running, since the send uses
        // the company list.
        menu.findItem(R.id.action_add).isVisible = hasCompany && !sending
        menu.findItem(R.id.action_remove).isVisible = hasCompany && !sending
        menu.findItem(R.id.action_reset).isVisible = hasCompany && !sending
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add -> scan(::onConfigScanned)
            R.id.action_remove -> confirmRemoveCompany()
            R.id.action_update -> checkUpdate(manual = true)
            R.id.action_reset -> AlertDialog.Builder(this)
                .setMessage(R.string.reset_confirm)
                .setPositiveButton(R.string.yes) { _, _ ->
                    store.reset()
                    updateUi()
                }
                .setNegativeButton(R.string.no, null)
                .show()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    // Greske pri automatskoj proveri su tihe; rucna provera (manual = true)
    // uvek javlja ishod.
    private fun checkUpdate(manual: Boolean) {
        if (!manual) {
            // The flag lives outside the activity and is set before the check runs, so a failed
            // automatic check is not retried until the process restarts.
            if (updateAutoChecked) return
            updateAutoChecked = true
        }
        updateExecutor.execute {
            val result = runCatching { Updater.check(applicationContext) }
            mainHandler.post {
                // The task can finish after the activity is destroyed; shutdown in onDestroy does
                // not stop a running task. UI work is skipped then.
                if (isDestroyed) return@post
                result.onSuccess { latest ->
                    if (latest != null) {
                        showUpdateDialog(latest)
                    } else if (manual) {
                        val (name, code) = Updater.installedVersion(this)
                        toast(getString(R.string.update_latest, "$name ($code)"))
                    }
                }
                result.onFailure { e ->
                    if (manual) toast(getString(R.string.update_failed, errorText(e)))
                }
            }
        }
    }

    private fun showUpdateDialog(latest: AppVersion) {
        AlertDialog.Builder(this)
            .setTitle(R.string.update_title)
            .setMessage(getString(R.string.update_text, latest.label))
            .setPositiveButton(R.string.update_now) { _, _ -> startUpdate(latest) }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    // Preuzimanje i instalacija idu u pozadinskoj niti, a napredak se
    // prikazuje u dijalogu.
    private fun startUpdate(version: AppVersion) {
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, 0)
        }
        updateProgress = AlertDialog.Builder(this)
            .setTitle(R.string.update_downloading)
            .setView(bar)
            .setCancelable(false)
            .show()
        // lastPct makes the thread post only when the whole percent changes, so the bar gets at
        // most about 101 updates instead of one per callback.
        var lastPct = -1
        updateExecutor.execute {
            val result = runCatching {
                val apk = Updater.download(applicationContext, version) { p ->
                    val pct = (p * 100).toInt()
                    if (pct != lastPct) {
                        lastPct = pct
                        mainHandler.post { bar.progress = pct }
                    }
                }
                Updater.install(applicationContext, apk)
            }
            mainHandler.post {
                // The dialog is dismissed and the field cleared before the isDestroyed check, so
                // the reference is released either way.
                updateProgress?.dismiss()
                updateProgress = null
                if (isDestroyed) return@post
                result.onFailure { e ->
                    val msg = if (e is CorruptUpdateException) {
                        getString(R.string.update_corrupt)
                    } else {
                        errorText(e)
                    }
                    toast(getString(R.string.update_failed, msg))
                }
            }
        }
    }

    private fun handleInstallStatus(intent: Intent?) {
        intent ?: return
        // When the status needs user confirmation, handleStatus returns an intent to start.
        // Failures are shown through the callback.
        val confirm = Updater.handleStatus(intent) { message ->
            toast(getString(R.string.update_failed, message))
        }
        if (confirm != null) startActivity(confirm)
    }

    /**
     * Falls back to the exception class name when there is no message.
     */
    private fun errorText(e: Throwable): String = e.message ?: e.javaClass.simpleName

    private fun scan(onResult: (String) -> Unit) {
        scanner.startScan()
            .addOnSuccessListener { barcode -> barcode.rawValue?.let(onResult) }
            .addOnFailureListener { e -> toast(getString(R.string.scan_error, e.message ?: e.javaClass.simpleName)) }
    }

    /** Skenirana konfiguracija: nova firma se dodaje, a postojeca se
     * azurira. */
    internal fun onConfigScanned(text: String) {
        val config = Config.parse(text)
        if (config == null) {
            toast(getString(R.string.config_invalid))
            return
        }
        val isNew = store.put(config)
        // Ako je ovo jedina firma, njoj pripadaju i racuni bez vlasnika.
        if (store.companies.size == 1) {
            db.assignUnowned(config.korisnik)
        }
        toast(getString(if (isNew) R.string.config_added else R.string.config_updated, config.label))
        updateUi()
    }

    /** Skenirani fiskalni racun se dodaje u bazu za izabranu firmu; za
     * duplikat se samo javlja poruka. */
    internal fun onReceiptScanned(text: String) {
        // Without a selected company the scan result is ignored with no message.
        val korisnik = store.selected ?: return
        val url = text.trim()
        if (!isFiscalReceiptUrl(url)) {
            toast(getString(R.string.receipt_invalid))
            return
        }
        // add returns false when the URL is already stored.
        toast(getString(if (db.add(url, korisnik)) R.string.receipt_added else R.string.receipt_duplicate))
        updateUi()
    }

    /** Proverava da je URL fiskalnog racuna (formata https://[xyz.]suf.purs.gov.rs/...)
     * na domenu poreske uprave. Provera domena u hostu sprecava "URL-ove"
     * tipa https://primer.example/?suf.purs.gov.rs. */
    private fun isFiscalReceiptUrl(text: String): Boolean {
        // Sve duze od 2000 znakova se odbacuje.
        if (text.length > 2000) return false
        // Only http or https, with no whitespace anywhere in the text.
        if (!Regex("^https?://\\S+$", RegexOption.IGNORE_CASE).matches(text)) return false
        // Host comparison is case-insensitive, hence lowercase. A URL without a host is rejected.
        val host = Uri.parse(text).host?.lowercase() ?: return false
        // The leading dot in the suffix means a host such as xsuf.purs.gov.rs does not match. Only
        // the exact domain or its subdomains pass.
        return host == "suf.purs.gov.rs" || host.endsWith(".suf.purs.gov.rs")
    }

    private fun send() {
        val pending = db.all()
        if (pending.isEmpty()) {
            toast(getString(R.string.nothing_to_send))
            return
        }
        // The company list is read on the main thread before the work starts. The background loop
        // never touches the store.
        val companies = store.companies
        setSending(true)
        executor.execute {
            var inserted = 0
            var duplicates = 0
            var sent = 0
            val errors = mutableListOf<String>()
            // Racuni se salju firmi kojoj pripadaju, u delovima od najvise 1000;
            // za racune cija firma nije poznata javlja se greska.
            for ((korisnik, receipts) in pending.groupBy { it.korisnik }) {
                val config = companies.find { it.korisnik == korisnik }
                if (config == null) {
                    // Receipts whose owner is null, or whose company was removed, fall here and
                    // stay in the database.
                    errors += getString(R.string.send_no_config, receipts.size, korisnik ?: "?")
                    continue
                }
                try {
                    // For example, 2500 receipts go out as requests of 1000, 1000 and 500.
                    for (chunk in receipts.chunked(ApiClient.MAX_URLS_PER_CALL)) {
                        val response = ApiClient.addFiscalReceipts(config, chunk.map { it.url })
                        // Each chunk is deleted only after its request succeeds, so a failure
                        // midway leaves just the unsent chunks pending. A later send does not
                        // resend what the server already accepted.
                        db.delete(chunk.map { it.id })
                        sent += chunk.size
                        inserted += response.inserted
                        duplicates += response.duplicates
                    }
                } catch (e: Exception) {
                    errors += "${config.label}: ${e.message ?: e.javaClass.simpleName}"
                }
            }
            mainHandler.post {
                if (isDestroyed) return@post
                // setSending(false) must run before updateUi. Otherwise the button keeps the
                // "sending" text, because updateUi skips the label while sending is true.
                setSending(false)
                updateUi()
                if (sent > 0) {
                    toast(getString(R.string.send_ok, sent, inserted, duplicates))
                }
                if (errors.isNotEmpty()) {
                    AlertDialog.Builder(this)
                        .setMessage(getString(R.string.send_error, errors.joinToString("\n\n")))
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            }
        }
    }

    private fun confirmRemoveCompany() {
        // Does nothing when the selected company is not found.
        val company = store.find(store.selected) ?: return
        val count = db.countFor(company.korisnik)
        // Firma sa neposlatim racunima se ne uklanja.
        if (count > 0) {
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.remove_has_receipts, company.label, count))
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.remove_confirm, company.label))
            .setPositiveButton(R.string.yes) { _, _ ->
                store.remove(company.korisnik)
                updateUi()
            }
            .setNegativeButton(R.string.no, null)
            .show()
    }

    private fun confirmDelete(receipt: Receipt) {
        // The send thread deletes rows from the same database, so deleting by hand is blocked
        // until sending ends.
        if (sending) return
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_confirm)
            .setMessage(receipt.url)
            .setPositiveButton(R.string.yes) { _, _ ->
                db.delete(listOf(receipt.id))
                updateUi()
            }
            .setNegativeButton(R.string.no, null)
            .show()
    }

    private fun setSending(value: Boolean) {
        sending = value
        progress.visibility = if (value) View.VISIBLE else View.GONE
        btnScan.isEnabled = !value
        btnSend.isEnabled = !value
        spinner.isEnabled = !value
        // The count label is restored by updateUi, not here.
        if (value) btnSend.text = getString(R.string.sending)
        invalidateOptionsMenu()
    }

    private fun updateUi() {
        val companies = store.companies
        val company = store.find(store.selected)
        setupPanel.visibility = if (company == null) View.VISIBLE else View.GONE
        mainPanel.visibility = if (company == null) View.GONE else View.VISIBLE
        invalidateOptionsMenu()
        // With no selected company only the setup panel is shown, and the list is not refreshed.
        if (company == null) return

        txtUser.text = getString(R.string.company_label, company.label)
        if (companies.size > 1) {
            txtUser.visibility = View.GONE
            spinner.visibility = View.VISIBLE
            spinner.adapter = ArrayAdapter(
                this,
                android.R.layout.simple_spinner_item,
                companies.map { it.label },
            ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
            // This re-triggers onItemSelected with the same company, which the listener ignores.
            spinner.setSelection(companies.indexOf(company))
        } else {
            spinner.visibility = View.GONE
            txtUser.visibility = View.VISIBLE
        }

        // Both the adapter and the long-click lookup use this reversed list.
        receipts = db.all().reversed()
        if (!sending) btnSend.text = getString(R.string.send_button, receipts.size)
        txtEmpty.visibility = if (receipts.isEmpty()) View.VISIBLE else View.GONE

        val dateFmt = android.text.format.DateFormat.getDateFormat(this)
        val timeFmt = android.text.format.DateFormat.getTimeFormat(this)
        val showCompany = companies.size > 1
        val lines = receipts.map { r ->
            val meta = buildString {
                append(dateFmt.format(Date(r.scannedAt)))
                append(' ')
                append(timeFmt.format(Date(r.scannedAt)))
                // The company is also shown for a receipt that does not belong to the selected
                // one, for example an unowned receipt. Its raw korisnik, or "?", is used when no
                // company matches.
                if (showCompany || r.korisnik != company.korisnik) {
                    append(" · ")
                    append(store.find(r.korisnik)?.label ?: r.korisnik ?: "?")
                }
            }
            "$meta\n${r.url}"
        }
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, lines)
    }

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }
}
