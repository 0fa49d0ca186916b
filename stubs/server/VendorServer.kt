/*
 * Stand-in for the vendor's server, which can't be had here. One small program serves
 * - the receipts API that ApiClient posts to, over HTTP on 127.0.0.1 at /api/receipts: it takes
 *   {"korisnik": ..., "urls": [...]}, remembers each korisnik's URLs and answers
 *   {"inserted": n, "duplicates": m}; a body it can't take, or another path, gets an error status
 *   with an "error" field;
 * - the update offer at the path of BuildConfig.UPDATE_URL and the APK it offers, over HTTPS with
 *   the key in KEYSTORE; the offer's size and SHA-256 are computed from the file at each request.
 * Each request is logged on standard output; the first line is "ready API_PORT".
 *
 * Usage: VendorServer API_PORT HTTPS_PORT KEYSTORE STOREPASS APK VERSION_CODE VERSION_NAME
 * (API_PORT 0 takes a free port.)
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object VendorServer {
    const val OFFER_PATH = "/init/default/app_version"
    const val APK_PATH = "/init/default/app.apk"
    const val API_PATH = "/api/receipts"

    private val receipts = HashMap<String, MutableSet<String>>()

    @JvmStatic
    fun main(args: Array<String>) {
        val (apiPort, httpsPort, keystore, storepass, apkPath) = args
        val apk = File(apkPath)
        val versionCode = args[5].toLong()
        val versionName = args[6]

        val api = HttpServer.create(InetSocketAddress("127.0.0.1", apiPort.toInt()), 0)
        api.createContext("/") { ex -> respond(ex, receiveReceipts(ex)) }
        api.start()

        val keys = KeyStore.getInstance("PKCS12").apply { File(keystore).inputStream().use { load(it, storepass.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, storepass.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val vendor = HttpsServer.create(InetSocketAddress("127.0.0.1", httpsPort.toInt()), 0)
        vendor.httpsConfigurator = HttpsConfigurator(tls)
        vendor.createContext(OFFER_PATH) { ex ->
            val bytes = apk.readBytes()
            val offer = JSONObject()
                .put("versionCode", versionCode)
                .put("versionName", versionName)
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
                .put("size", bytes.size)
                .put("url", "https://${ex.requestHeaders.getFirst("Host")}$APK_PATH")
            respond(ex, 200 to offer)
        }
        vendor.createContext(APK_PATH) { ex ->
            val bytes = apk.readBytes()
            log(ex, "${bytes.size} bytes")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        vendor.start()
        println("ready ${api.address.port}")
    }

    private fun receiveReceipts(ex: HttpExchange): Pair<Int, JSONObject> {
        if (ex.requestURI.path != API_PATH) return 404 to error("no such path: ${ex.requestURI.path}")
        if (ex.requestMethod != "POST") return 405 to error("POST only")
        val body = try {
            JSONObject(ex.requestBody.bufferedReader().readText())
        } catch (e: Exception) {
            return 400 to error("not JSON")
        }
        val korisnik = body.optString("korisnik")
        val urls = body.optJSONArray("urls")
        if (korisnik.isBlank() || urls == null) return 400 to error("korisnik and urls required")
        var inserted = 0
        synchronized(receipts) {
            val known = receipts.getOrPut(korisnik) { HashSet() }
            for (i in 0 until urls.length()) if (known.add(urls.getString(i))) inserted++
        }
        log(ex, "korisnik=$korisnik urls=${urls.length()} inserted=$inserted")
        return 200 to JSONObject().put("inserted", inserted).put("duplicates", urls.length() - inserted)
    }

    private fun error(text: String) = JSONObject().put("error", text)

    private fun respond(ex: HttpExchange, reply: Pair<Int, JSONObject>) {
        if (reply.first != 200) log(ex, "${reply.first} ${reply.second}")
        val bytes = reply.second.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.first, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun log(ex: HttpExchange, text: String) = synchronized(this) {
        println("${ex.requestMethod} ${ex.requestHeaders.getFirst("Host")}${ex.requestURI.path} $text")
    }
}
