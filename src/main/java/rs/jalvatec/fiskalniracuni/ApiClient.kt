/*
 * Sends a batch of receipt URLs, tagged with the company's korisnik, as JSON to the configured
 * endpoint and turns the reply into a SendResult. The body is built and sized before the
 * connection opens, so fixed-length streaming can be set. Any non-2xx status becomes an
 * IOException carrying the server's error or message field, or the raw reply text.
 */
package rs.jalvatec.fiskalniracuni

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ApiClient {

    /** Maximum number of receipt URLs per call. */
    const val MAX_URLS_PER_CALL = 1000

    /** Sends one batch POST with the given receipt URLs for the configured user. */
    @Throws(IOException::class, JSONException::class)
    fun addFiscalReceipts(config: Config, urls: List<String>): SendResult {
        val endpoint = URL(config.url)
        val body = JSONObject()
            .put("korisnik", config.korisnik)
            .put("urls", JSONArray(urls))
            .toString()
            .toByteArray(Charsets.UTF_8)

        val conn = endpoint.openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 60_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setFixedLengthStreamingMode(body.size)
            }
            conn.outputStream.use { it.write(body) }

            val code = conn.responseCode
            // Error replies arrive on errorStream, which can be null; the text is then empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A reply that is not a JSON object leaves json null instead of throwing.
            val json = try { JSONObject(text) } catch (_: Exception) { null }

            if (code !in 200..299) {
                // Message lookup order is the "error" field, then "message", then the first 200
                // characters of the reply, then "HTTP <code>".
                val msg = json?.optString("error")?.takeIf { it.isNotEmpty() }
                    ?: json?.optString("message")?.takeIf { it.isNotEmpty() }
                    ?: text.take(200).ifEmpty { "HTTP $code" }
                throw IOException("HTTP $code: $msg")
            }

            // Missing fields or an unparsable 2xx body give zeros; for example {"inserted":3}
            // yields SendResult(3, 0).
            return SendResult(
                json?.optInt("inserted", 0) ?: 0,
                json?.optInt("duplicates", 0) ?: 0,
            )
        } finally {
            // Runs on success and when an exception is thrown, so the connection is always
            // released.
            conn.disconnect()
        }
    }
}
