/*
 * Stand-in for the update server, for the tests and the start command: serves stubs/version.json
 * over HTTP on this machine's loopback address, at [url], and prints each request it receives.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

class UpdateStandIn : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)

    /** How many requests it answered. */
    val requests = AtomicInteger()

    val url: String get() = "http://127.0.0.1:${server.address.port}/version.json"

    fun start(): UpdateStandIn {
        server.createContext("/version.json") { exchange ->
            println("[actualizaciones] ${exchange.requestMethod} ${exchange.requestURI}")
            requests.incrementAndGet()
            val body = File("stubs/version.json").readBytes()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return this
    }

    override fun close() = server.stop(0)
}
