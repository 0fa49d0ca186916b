/*
 * Holds one scanned receipt: its id, URL, scan time and company.
 */
package rs.jalvatec.fiskalniracuni

data class Receipt(
    val id: Long,
    val url: String,
    val scannedAt: Long,
    /** Company the receipt belongs to; may be null. */
    val korisnik: String?,
)
