/*
 * A local HTTP server for the updater tests. It serves byte arrays from files by path, supports
 * single closed Range requests, and logs each request with the number of body bytes sent, which
 * sent() totals per path. A test can answer requests itself through intercept. Helper functions
 * produce Base64 SHA-512 digests, YAML-style manifests and gzip JSON block maps in the same form
 * the tests feed to the updater.
 */
package com.galtarex.potassium.updater

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream

/** A static file server on 127.0.0.1 that honours Range requests and records every request. */
internal class TestServer : AutoCloseable {
    /**
     * sent is the body length served, or 0 for an intercepted or missing file.
     */
    class Request(val path: String, val headers: Headers, val sent: Int)

    /**
     * Concurrent collections are used because pool threads write them while the test thread reads
     * them.
     */
    val files = ConcurrentHashMap<String, ByteArray>()
    val requests = CopyOnWriteArrayList<Request>()

    /** Answers a request in its own way when it returns true. */
    @Volatile var intercept: (HttpExchange) -> Boolean = { false }

    /**
     * Port 0 takes a free port; url reads the one actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A cached pool lets concurrent range requests be served at the same time.
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                // Closing in finally ends every exchange, even when handle throws.
                exchange.close()
            }
        }
        start()
    }
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun sent(path: String): Int = requests.filter { it.path == path }.sumOf { it.sent }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val file = files[path]
        // Parses "bytes=a-b" into [a, b]. The end is inclusive, so "bytes=100-199" yields
        // copyOfRange(100, 200), which is 100 bytes.
        val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')?.map { it.toInt() }
        val body = if (range == null) file else file?.copyOfRange(range[0], range[1] + 1)
        // intercept is called first, so it sees every request, including those for missing files.
        if (intercept(exchange) || body == null) {
            requests += Request(path, exchange.requestHeaders, 0)
            // A response code of -1 means no headers were sent yet, which covers a missing file or
            // an intercept that returned true without replying; both get a 404.
            if (exchange.responseCode == -1) exchange.sendResponseHeaders(404, -1)
            return
        }
        requests += Request(path, exchange.requestHeaders, body.size)
        // A ranged reply gets 206 and a whole-file reply gets 200, each with a known length.
        exchange.sendResponseHeaders(if (range == null) 200 else 206, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}

/**
 * Base64 of the SHA-512 digest, the same form used for checksums in UpdateMetadata and in block
 * maps.
 */
internal fun sha512(data: ByteArray): String =
    Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512").digest(data))

/** A manifest of [version] that offers [files]; a Triple's third value is its blockMapSize. */
internal fun manifest(version: String, vararg files: Triple<String, ByteArray, Int?>): String =
    "version: $version\nfiles:\n" + files.joinToString("") { (name, data, blockMapSize) ->
        "  - url: $name\n    sha512: ${sha512(data)}\n    size: ${data.size}\n" +
            (blockMapSize?.let { "    blockMapSize: $it\n" } ?: "")
    }

/** The gzip JSON block map of [data] cut into blocks of [blockSize] bytes. */
internal fun blockMap(data: ByteArray, blockSize: Int): ByteArray {
    // Cuts data into blockSize pieces, where the last piece may be shorter; 65536 bytes in
    // 4096-byte blocks gives 16 full blocks.
    val blocks = (data.indices step blockSize).map { data.copyOfRange(it, minOf(it + blockSize, data.size)) }
    // One file entry at offset 0, with the checksums and sizes listed in block order.
    val json = """{"version":"2","files":[{"name":"file","offset":0,""" +
        """"checksums":[${blocks.joinToString(",") { "\"${sha512(it)}\"" }}],""" +
        """"sizes":[${blocks.joinToString(",") { it.size.toString() }}]}]}"""
    val out = ByteArrayOutputStream()
    // use closes the gzip stream so that its trailer is written before the bytes are read.
    GZIPOutputStream(out).use { it.write(json.toByteArray()) }
    return out.toByteArray()
}
