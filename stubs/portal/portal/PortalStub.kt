/*
 * Stand-in for the app's portal, which can't be had here: a small HTTP server on 127.0.0.1. At
 * files/<name> it serves the package file it is given, with the byte ranges asked for; at
 * api/portal it answers the fields of VersionInfoResult for that file: the version and
 * description it is given, url pointing at its own files/ address, and the md5 and size computed
 * from the file as it stands at that request.
 */
package portal

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

class PortalStub(private val file: File, var version: String, var desc: String) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL that the app's HttpManager takes, with its trailing slash. */
    val baseUrl = "http://127.0.0.1:${server.address.port}/"
    val fileUrl = "${baseUrl}files/${file.name}"

    init {
        server.createContext("/api/portal") { exchange ->
            val bytes = file.readBytes()
            val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
            val info = mapOf("version" to version, "desc" to desc, "url" to fileUrl, "md5" to md5, "size" to bytes.size.toString())
            send(exchange, 200, "application/json", Gson().toJson(info).toByteArray())
        }
        server.createContext("/files/") { exchange ->
            val bytes = file.readBytes()
            val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(exchange.requestHeaders.getFirst("Range") ?: "")
            if (range == null) {
                send(exchange, 200, "application/octet-stream", bytes)
            } else {
                val start = range.groupValues[1].toInt()
                val end = range.groupValues[2].toIntOrNull()?.coerceAtMost(bytes.size - 1) ?: (bytes.size - 1)
                exchange.responseHeaders.add("Content-Range", "bytes $start-$end/${bytes.size}")
                send(exchange, 206, "application/octet-stream", bytes.copyOfRange(start, end + 1))
            }
        }
        server.start()
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
