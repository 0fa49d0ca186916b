package rs.jalvatec.fiskalniracuni

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ReceiptCheckTest {

    @Test
    fun comparesTheBuyerOnTheReceiptPageWithThePib() {
        val pages = mapOf(
            "/ok" to "<span class=\"x\" id=\"buyerIdLabel\">10: 123456789</span>",
            "/other" to "<SPAN ID='buyerIdLabel'>987654321</SPAN>",
            "/none" to "<span id=\"buyerIdLabel\"> </span>",
        )
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val page = pages[ex.requestURI.path]?.toByteArray()
            ex.sendResponseHeaders(if (page == null) 404 else 200, page?.size?.toLong() ?: -1)
            ex.responseBody.use { out -> page?.let(out::write) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            assertEquals(ReceiptCheck.Result.Ok, ReceiptCheck.check("$base/ok", " 123 456 789"))
            assertEquals(ReceiptCheck.Result.OtherBuyer("987654321"), ReceiptCheck.check("$base/other", "123456789"))
            assertEquals(ReceiptCheck.Result.NoBuyer, ReceiptCheck.check("$base/none", "123456789"))
            val e = assertThrows(IOException::class.java) { ReceiptCheck.check("$base/missing", "123456789") }
            assertEquals("HTTP 404", e.message)
        } finally {
            server.stop(0)
        }
    }
}
