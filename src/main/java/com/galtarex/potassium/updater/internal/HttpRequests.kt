/*
 * Builds the GET requests the updater sends, each carrying the given headers. Also derives a block
 * map's URL from its installer's URL, and reads response bodies up to a size limit.
 */
package com.galtarex.potassium.updater.internal

import com.galtarex.potassium.updater.errors.DownloadException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpRequest

internal object HttpRequests {
    fun createRequest(url: String, headers: Map<String, String>): HttpRequest = build(URI.create(url), headers)

    /** A GET of [uri] with [headers], and with a `Range` header when [range] is given. */
    fun build(uri: URI, headers: Map<String, String>, range: String? = null): HttpRequest {
        val builder = HttpRequest.newBuilder(uri).GET()
        headers.forEach { (name, value) -> builder.header(name, value) }
        // Given as "bytes=900-999", which is inclusive at both ends, as HTTP ranges are.
        if (range != null) builder.header("Range", range)
        return builder.build()
    }

    /** The block map that the update server keeps beside an installer. */
    fun blockMapUrl(url: String): String = "$url.blockmap"

    fun readLimited(input: InputStream, limit: Long): ByteArray {
        // One byte past the limit is read, so a longer body is detected without reading the rest
        // of it.
        val bytes = input.readNBytes(Math.toIntExact(limit + 1))
        if (bytes.size > limit) throw DownloadException("Response is larger than $limit bytes")
        return bytes
    }
}
