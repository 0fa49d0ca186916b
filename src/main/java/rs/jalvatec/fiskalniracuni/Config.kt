/*
 * Holds one company entry and converts it to and from JSON. Entries are rejected when url is not
 * an http(s) address without whitespace or when korisnik is blank.
 */
package rs.jalvatec.fiskalniracuni

import org.json.JSONObject

/**
 * Jedna stavka sa liste kompanija. [naziv] je opcioni korisnički prefiks.
 */
data class Config(
    val url: String,
    val korisnik: String,
    val naziv: String,
) {
    /**
     * For example, naziv "Shop" with korisnik "123" gives "Shop (123)"; an empty naziv, or one
     * equal to korisnik, shows only "123".
     */
    val label: String get() = if (naziv.isEmpty() || naziv == korisnik) korisnik else "$naziv ($korisnik)"

    fun toJson(): JSONObject = JSONObject().put("url", url).put("korisnik", korisnik).put("naziv", naziv)

    companion object {
        private const val KEY_URL = "url"
        private const val KEY_KORISNIK = "korisnik"
        private const val KEY_NAZIV = "naziv"

        private val URL_RE = Regex("""^https?://\S+$""", RegexOption.IGNORE_CASE)

        private fun text(obj: JSONObject, key: String): String =
            if (obj.isNull(key)) "" else obj.opt(key)?.toString()?.trim().orEmpty()

        // Malformed text returns null early instead of throwing.
        fun parse(text: String): Config? {
            return fromJson(try { JSONObject(text.trim()) } catch (_: Exception) { return null })
        }

        fun fromJson(json: JSONObject): Config? {
            val url = text(json, KEY_URL)
            val korisnik = text(json, KEY_KORISNIK)
            if (!URL_RE.matches(url) || korisnik.isEmpty()) return null
            return Config(url, korisnik, text(json, KEY_NAZIV))
        }
    }
}
