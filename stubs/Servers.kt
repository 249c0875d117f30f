// Stand-ins for the conversion server and the offers site.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

private fun reply(exchange: HttpExchange, code: Int, body: String) {
    exchange.sendResponseHeaders(code, body.length.toLong())
    exchange.responseBody.use { it.write(body.toByteArray()) }
}

// Conversions: lines "<google_id> <pack>"; offers: paths that answer 200, not 404.
fun startServers(conversions: File, offers: File) {
    HttpServer.create(InetSocketAddress("127.0.0.1", URI(System.getProperty("docoscan.server")).port), 0).apply {
        createContext("/app/data") { exchange ->
            val query = exchange.requestURI.query.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
            reply(exchange, 200, (query["google_id"] + " " + query["pack"] in conversions.readLines()).toString())
        }
        start()
    }
    val password = "changeit".toCharArray()
    val keyStore = KeyStore.getInstance("PKCS12").apply { load(File("stubs/offers.p12").inputStream(), password) }
    val keys = KeyManagerFactory.getInstance("PKIX").apply { init(keyStore, password) }
    HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        createContext("/") { exchange -> reply(exchange, if (exchange.requestURI.path in offers.readLines()) 200 else 404, "") }
        start()
    }
}
