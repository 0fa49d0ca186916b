/*
 * The server's count for one send: receipts it newly stored and receipts it already had.
 */
package rs.jalvatec.fiskalniracuni

data class SendResult(
    val inserted: Int,
    val duplicates: Int,
)
