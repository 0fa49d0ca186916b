/*
 * Keeps the company list in private SharedPreferences as one JSON array, and the selected korisnik
 * under a separate key. The list is loaded once at construction, and every change rewrites the
 * whole array. Entries are keyed by korisnik, so each korisnik has at most one company, and put
 * also selects the company it stores.
 */
package rs.jalvatec.fiskalniracuni

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

class ConfigStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("config", Context.MODE_PRIVATE)

    /** Sve sačuvane kompanije; lista je trajna (SharedPreferences). */
    var companies: List<Config> = load()
        private set

    /** Trenutno izabrana kompanija. */
    var selected: String?
        get() {
            val saved = prefs.getString(KEY_SELECTED, null)
            // A stored selection that matches no company falls back to the first company, or to
            // null when the list is empty.
            return if (saved != null && companies.any { it.korisnik == saved }) saved
            else companies.firstOrNull()?.korisnik
        }
        set(value) {
            prefs.edit().putString(KEY_SELECTED, value).apply()
        }

    fun find(korisnik: String?): Config? = companies.firstOrNull { it.korisnik == korisnik }

    /** Dodaj novu kompaniju ili zameni postojeću po `korisnik`. Vraća true ako je nova. */
    fun put(config: Config): Boolean {
        val isNew = find(config.korisnik) == null
        // A replaced entry keeps its position in the list.
        companies = if (isNew) companies + config
        else companies.map { if (it.korisnik == config.korisnik) config else it }
        save()
        selected = config.korisnik
        return isNew
    }

    fun remove(korisnik: String) {
        // The selection is left as it is; the getter falls back when it points to a removed
        // company.
        companies = companies.filter { it.korisnik != korisnik }
        save()
    }

    fun reset() {
        companies = emptyList()
        // Clears every key in the file, including the selection.
        prefs.edit().clear().apply()
    }

    /**
     * Defaults to the current list; load passes the migrated list because companies is not
     * assigned yet at that point.
     */
    private fun save(list: List<Config> = companies) {
        val arr = JSONArray()
        for (c in list) arr.put(c.toJson())
        prefs.edit().putString(KEY_COMPANIES, arr.toString()).apply()
    }

    private fun load(): List<Config> {
        prefs.getString(KEY_COMPANIES, null)?.let { raw ->
            return try {
                val arr = JSONArray(raw)
                (0 until arr.length()).mapNotNull { Config.fromJson(arr.getJSONObject(it)) }
            } catch (_: Exception) {
                // Malformed stored JSON or a non-object element empties the whole result, while
                // entries rejected by Config.fromJson are dropped one by one.
                emptyList()
            }
        }
        // Prva migracija na listu: preuzmi postojeću jedinu kompaniju (startna korekcija).
        val url = prefs.getString("url", null)
        val korisnik = prefs.getString("korisnik", null)
        if (url != null && korisnik != null) {
            val migrated = listOf(Config(url, korisnik, ""))
            prefs.edit().remove("url").remove("korisnik").apply()
            save(migrated)
            return migrated
        }
        return emptyList()
    }

    private companion object {
        const val KEY_COMPANIES = "preduzeca"
        const val KEY_SELECTED = "izabrano"
    }
}
