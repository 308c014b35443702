/*
 * Exercises RangeDownloader, which builds a file from a DownloadPlan: Copy segments take bytes
 * from the old file and Fetch segments are requested from the server with Range headers. Each test
 * installs a TestServer intercept and then checks the assembled bytes or the exception. The cases
 * are a 503 with Retry-After, a 200 sent in reply to a Range request, and a redirect to another
 * host that must not carry the Authorization header.
 */
package com.galtarex.potassium.updater

import com.galtarex.potassium.updater.errors.DownloadException
import com.galtarex.potassium.updater.internal.DownloadPlan
import com.galtarex.potassium.updater.internal.DownloadRequest
import com.galtarex.potassium.updater.internal.RangeDownloader
import com.galtarex.potassium.updater.internal.Segment
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RangeDownloaderTest {
    private val server = TestServer()
    private val old = Random(1).nextBytes(300)
    private val new = Random(2).nextBytes(300)
    /**
     * Redirects must be followed for the cross-host test.
     */
    private val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()

    // The new file is old[0, 100), then new[100, 200), old[100, 200) and new[250, 300).
    private fun download(): ByteArray {
        server.files["new"] = new
        val oldFile = File.createTempFile("old", null).apply { writeBytes(old) }
        val file = File.createTempFile("new", null)
        // Segments are half-open [start, end) offsets, so the result is 100 + 100 + 50 + 50 = 300
        // bytes, fetched with two Range requests.
        val segments = listOf(Segment.Copy(0, 100), Segment.Fetch(100, 200), Segment.Copy(100, 150), Segment.Fetch(250, 300))
        val request = DownloadRequest(DownloadPlan(URI("${server.url}/new"), segments), file, oldFile)
        // The progress callback is ignored here.
        runBlocking { RangeDownloader(client, mapOf("Authorization" to "Bearer token")).download(request) { _, _ -> } }
        return file.readBytes()
    }

    private val expected = old.copyOf(100) + new.copyOfRange(100, 200) + old.copyOfRange(100, 150) + new.copyOfRange(250, 300)

    @AfterEach
    fun stopServer() = server.close()

    @Test
    fun `a 503 is retried after Retry-After`() {
        // Only the first request is answered, with a 503 and Retry-After: 2. Returning true makes
        // TestServer log it with 0 bytes and leave the response as is.
        server.intercept = { exchange ->
            val first = server.requests.isEmpty()
            if (first) {
                exchange.responseHeaders.add("Retry-After", "2")
                exchange.sendResponseHeaders(503, -1)
            }
            first
        }
        val started = System.nanoTime()
        assertArrayEquals(expected, download())
        // At least two seconds, in nanoseconds, must have passed, so the wait honoured
        // Retry-After.
        assertTrue(System.nanoTime() - started >= 2_000_000_000)
        // The three requests are the refused one, its retry and the second Fetch segment.
        assertEquals(3, server.requests.size)
    }

    @Test
    fun `a whole file in answer to a Range request is refused`() {
        // Every request gets the whole file with status 200, which the downloader must reject with
        // a message naming Range.
        server.intercept = { exchange -> exchange.sendResponseHeaders(200, new.size.toLong()); exchange.responseBody.write(new); true }
        assertTrue("Range" in assertThrows<DownloadException> { download() }.message!!)
    }

    @Test
    fun `credentials are not sent to another host after a redirect`() {
        server.intercept = { exchange ->
            val original = exchange.requestHeaders.getFirst("Host").startsWith("127.0.0.1")
            if (original) {
                exchange.responseHeaders.add("Location", server.url.replace("127.0.0.1", "localhost") + "/new")
                exchange.sendResponseHeaders(302, -1)
            }
            original
        }
        assertArrayEquals(expected, download())
        // The first request to the other host is the HTTP client's own redirect; later ones go there directly.
        val redirected = server.requests.filter { it.headers.getFirst("Host").startsWith("localhost") }.drop(1)
        // Exactly one direct request is expected, and it has no Authorization header.
        assertEquals(listOf<String?>(null), redirected.map { it.headers.getFirst("Authorization") })
    }
}
