/*
 * Downloads a receipt page over HTTP, takes the text of the buyerIdLabel span and reports whether
 * the given PIB is among its colon-separated IDs. check calls fetchBuyerId, then compares.
 * Network, status and parsing failures come out as IOException, not as a Result.
 */
package rs.jalvatec.fiskalniracuni

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Упоређује buyerId са странице рачуна са PIB-ом. */
object ReceiptCheck {

    sealed class Result {
        object Ok : Result()
        data class OtherBuyer(val buyerId: String) : Result()
        object NoBuyer : Result()
    }

    // Садржај елемента <span id="buyerIdLabel">…</span>
    private val BUYER_ID_RE =
        Regex("""<span[^>]*id\s*=\s*["']buyerIdLabel["'][^>]*>([^<]*)<""", RegexOption.IGNORE_CASE)

    @Throws(IOException::class)
    fun check(receiptUrl: String, pib: String): Result {
        val buyerId = fetchBuyerId(receiptUrl)
        if (buyerId.isEmpty()) return Result.NoBuyer

        val parts = buyerId.split(':').map { it.trim() }
        // With a colon, the first field is dropped, so "10:123456789" gives ["123456789"]. Without
        // a colon, the whole value is compared.
        val ids = if (parts.size > 1) parts.drop(1) else parts
        // Whitespace is removed, so "123 456" matches "123456".
        val wanted = normalizePib(pib)

        return if (ids.any { it == wanted }) Result.Ok else Result.OtherBuyer(buyerId)
    }

    fun normalizePib(pib: String): String =
        pib.filterNot { it.isWhitespace() }

    @Throws(IOException::class)
    private fun fetchBuyerId(receiptUrl: String): String {
        val url = URL(receiptUrl)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "text/html")
            }
            val code = conn.responseCode
            if (code !in 200..299) {
                throw IOException("HTTP $code")
            }
            val html = conn.inputStream.bufferedReader().use { it.readText() }
            // A page without the span throws here, while an empty span gives NoBuyer.
            val m = BUYER_ID_RE.find(html) ?: throw IOException("buyerIdLabel")
            return m.groupValues[1].filterNot { it.isWhitespace() }
        } finally {
            // This runs even when the status check or the read throws.
            conn.disconnect()
        }
    }
}
