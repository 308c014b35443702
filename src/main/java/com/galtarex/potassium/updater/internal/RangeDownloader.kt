package com.galtarex.potassium.updater.internal

import com.galtarex.potassium.updater.errors.DownloadException
import com.galtarex.potassium.updater.errors.UpdateFailure
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Carries out a [DownloadRequest]'s plan over HTTP: copies [Segment.Copy] runs from the old
 * file and fetches [Segment.Fetch] runs as `Range` GET requests, the first one alone and the
 * rest by up to four concurrent workers. All writes go straight to the output file at the
 * right offsets.
 *
 * - Retries: 3 attempts per chunk, doubling backoff; honors `Retry-After` (capped at 10s).
 * - Security: auth headers are only sent while the current URI targets the same host as the
 *   original source. A redirect observed on a 206 response moves the current URI. On
 *   401/403 from a URI other than the original source, while host-trust retries remain,
 *   the chunk is retried without delay from the original source; otherwise the failure
 *   is final.
 */
internal class RangeDownloader(
    private val client: HttpClient,
    private val authHeaders: Map<String, String>,
) {
    /**
     * Pairs a segment with the output-file position its bytes are written to.
     */
    private class Chunk<T : Segment>(val value: T, val offset: Long)

    /**
     * Shared by every concurrent fetch; fields are volatile so a redirect or reset seen by one
     * worker is visible to the others.
     */
    private class SourceState(val originalUri: URI) {
        @Volatile var currentUri: URI = originalUri
        /**
         * Remaining host-trust demotions (401/403 from a URI other than the original source)
         * across the whole download. Each one resets fetches to the original source.
         */
        @Volatile var retriesLeft: Int = 3
    }

    suspend fun download(request: DownloadRequest, progress: suspend (Long, Long) -> Unit) {
        val copies = mutableListOf<Chunk<Segment.Copy>>()
        val fetches = mutableListOf<Chunk<Segment.Fetch>>()
        var offset = 0L
        for (segment in request.plan.segments) {
            when (segment) {
                is Segment.Copy -> copies += Chunk(segment, offset)
                is Segment.Fetch -> fetches += Chunk(segment, offset)
            }
            // After the loop, offset is the total length of all segments. Each chunk records where
            // its bytes start in the output file.
            offset += segment.length
        }
        val suffix = request.suffix
        RandomAccessFile(request.file, "rw").use { raf ->
            // Drop any leftover content, then size the file for all segments plus the suffix.
            raf.setLength(0L)
            // With 1000 bytes of segments and a 16-byte suffix the file is 1016 bytes, and the
            // suffix goes at 1000..1015.
            raf.setLength(offset + (suffix?.size ?: 0))
            val out = raf.channel
            coroutineScope {
                // Progress deltas from concurrent fetches are summed here and reported
                // against the total number of bytes to fetch.
                val progressUpdates = Channel<Long>(capacity = Channel.UNLIMITED)
                // Copied bytes are not counted; progress covers fetched bytes only.
                val toFetch = fetches.sumOf { it.value.length }
                launch {
                    var fetched = 0L
                    for (delta in progressUpdates) {
                        fetched += delta
                        progress(fetched, toFetch)
                    }
                }
                try {
                    copyFromOld(request.oldFile, out, copies)
                    fetchChunks(SourceState(request.plan.uri), fetches, out, progressUpdates)
                } finally {
                    // Closing ends the collector's loop; without it coroutineScope would never
                    // finish, even after every chunk succeeds.
                    progressUpdates.close()
                }
            }
            // The suffix is written last, after all segments are in place.
            if (suffix != null) writeAt(out, suffix, suffix.size, offset)
        }
    }

    private suspend fun fetchChunks(
        state: SourceState,
        fetches: List<Chunk<Segment.Fetch>>,
        out: FileChannel,
        progress: SendChannel<Long>,
    ) {
        if (fetches.isEmpty()) return
        // The first chunk runs alone so any redirect it follows becomes currentUri before the
        // concurrent workers start reading it.
        fetchWithRetry(state, fetches.first(), out, progress)

        val queue = Channel<Chunk<Segment.Fetch>>(capacity = Channel.UNLIMITED)
        // trySend cannot fail on an unlimited channel. Closing before the workers start lets each
        // worker's loop end once the queue is drained.
        fetches.drop(1).forEach { queue.trySend(it) }
        queue.close()

        coroutineScope {
            // At most MAX_CONCURRENT_FETCHES workers, all taking from the same queue.
            repeat(minOf(fetches.size - 1, MAX_CONCURRENT_FETCHES)) {
                launch {
                    for (chunk in queue) fetchWithRetry(state, chunk, out, progress)
                }
            }
        }
    }

    private suspend fun fetchWithRetry(
        state: SourceState,
        chunk: Chunk<Segment.Fetch>,
        out: FileChannel,
        progress: SendChannel<Long>,
    ) {
        // Kept across attempts: a retry rewrites the chunk from its start, so progress is sent
        // only once it passes the bytes already reported.
        var reported = 0L
        var attempt = 1
        while (true) {
            val result = try {
                fetchOnce(state, chunk, out) { written ->
                    // Only bytes beyond what earlier attempts already reported count.
                    if (written > reported) {
                        progress.send(written - reported)
                        reported = written
                    }
                }
            } catch (e: IOException) {
                Result.Retry(e.message ?: e::class.java.simpleName, retryAfterMs = null)
            }
            when (result) {
                is Result.Done -> return
                is Result.Retry -> {
                    if (attempt >= MAX_ATTEMPTS) {
                        throw DownloadException(
                            "${describe(chunk.value)} failed after $attempt attempts: ${result.reason}"
                        )
                    }
                    // With 3 attempts the backoff waits 500 ms, then 1000 ms. A host-trust reset
                    // passes 0 and retries at once; a parsed Retry-After replaces the backoff.
                    delay(result.retryAfterMs ?: (BACKOFF_BASE_MS shl (attempt - 1)))
                    attempt++
                }
            }
        }
    }

    private sealed interface Result {
        object Done : Result
        class Retry(val reason: String, val retryAfterMs: Long?) : Result
    }

    private suspend fun fetchOnce(
        state: SourceState,
        chunk: Chunk<Segment.Fetch>,
        out: FileChannel,
        progress: suspend (Long) -> Unit,
    ): Result {
        val fetch = chunk.value
        val uri = state.currentUri
        // Credentials only go to the original source's host.
        val sameHost = uri.host == state.originalUri.host
        val headers = if (sameHost) authHeaders else emptyMap()
        // Segment end is exclusive and the Range header is inclusive: start 100, end 200 asks for
        // "bytes=100-199", 100 bytes.
        val request = HttpRequests.build(uri, headers, "bytes=${fetch.start}-${fetch.end - 1}")
        val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        if (response.statusCode() != 206) {
            // The body is closed so the connection is released before the status is handled.
            response.body().close()
            return failureFor(state, uri, response, fetch)
        }
        var written = 0L
        response.body().use { body ->
            val buf = ByteArray(CHUNK_BUFFER)
            while (true) {
                val n = body.read(buf)
                if (n == -1) break
                // Cap over-delivery: a 206 must not write past this chunk's slot.
                if (written + n > fetch.length) {
                    throw DownloadException(
                        "${describe(fetch)} returned more than ${fetch.length} bytes"
                    )
                }
                writeAt(out, buf, n, chunk.offset + written)
                written += n
                progress(written)
            }
        }
        if (written != fetch.length) {
            // A short read (connection hiccup mid-body) could otherwise leave a
            // hole of zeros inside an otherwise-complete staged file: fail the chunk.
            throw DownloadException(
                "${describe(fetch)} returned $written bytes, expected ${fetch.length}"
            )
        }
        // The URI that finally answered becomes the source for later chunks.
        state.currentUri = response.uri()
        return Result.Done
    }

    private fun failureFor(
        state: SourceState,
        uri: URI,
        response: HttpResponse<*>,
        fetch: Segment.Fetch,
    ): Result {
        val code = response.statusCode()
        if (code == 200) {
            // A 200 means the server ignored the Range header and is sending the whole
            // resource; refuse it instead of writing it into this chunk's slot.
            throw DownloadException(
                "Server ignored the Range header (no partial-content support) for $uri"
            )
        }
        val authFailure = code == 401 || code == 403
        // 429 and 5xx are retried; any other status fails immediately.
        val retriable = code == 429 || code >= 500
        // Once retriesLeft reaches 0, a 401/403 is not retriable and ends in the final
        // DownloadException below.
        if (authFailure && uri != state.originalUri && state.retriesLeft > 0) {
            synchronized(state) {
                // Only a failure on the current URI spends a retry and resets the source;
                // fetches still in flight on older URIs just retry.
                if (state.currentUri == uri) {
                    state.retriesLeft--
                    state.currentUri = state.originalUri
                }
            }
            return Result.Retry("HTTP $code from $uri", retryAfterMs = 0)
        }
        if (retriable) return Result.Retry("HTTP $code from $uri", retryAfterMs(response))
        throw DownloadException("HTTP $code downloading ${describe(fetch)} from $uri")
    }

    private fun retryAfterMs(response: HttpResponse<*>): Long? {
        val header = response.headers().firstValue("Retry-After").orElse(null) ?: return null
        val seconds = header.trim().toLongOrNull() ?: return null
        // Only the integer-seconds form is read; anything else gives null and the normal backoff.
        // "30" becomes 10000 ms, and "-5" becomes 0.
        return seconds.coerceIn(0, 10) * 1000
    }

    private fun copyFromOld(oldFile: File, out: FileChannel, copies: List<Chunk<Segment.Copy>>) {
        if (copies.isEmpty()) return
        RandomAccessFile(oldFile, "r").use { raf ->
            val buf = ByteArray(CHUNK_BUFFER)
            for (chunk in copies) {
                val copy = chunk.value
                raf.seek(copy.start)
                var remaining = copy.length
                var destination = chunk.offset
                while (remaining > 0) {
                    // Reads at most the bytes still owed to this chunk, capped at the buffer size.
                    val n = raf.read(buf, 0, minOf(remaining, buf.size.toLong()).toInt())
                    if (n < 0) {
                        throw UpdateFailure(
                            "Old file ended prematurely while copying ${copy.start}-${copy.end}"
                        )
                    }
                    writeAt(out, buf, n, destination)
                    destination += n
                    remaining -= n
                }
            }
        }
    }

    private fun writeAt(out: FileChannel, data: ByteArray, length: Int, position: Long) {
        val buffer = ByteBuffer.wrap(data, 0, length)
        var writePosition = position
        while (buffer.hasRemaining()) {
            // A positional write leaves the channel position alone, so concurrent chunks never
            // move each other's target. It can write fewer bytes than asked, hence the loop.
            writePosition += out.write(buffer, writePosition)
        }
    }

    private fun describe(fetch: Segment.Fetch) = "Range ${fetch.start}-${fetch.end - 1}"

    private companion object {
        const val MAX_ATTEMPTS = 3
        const val MAX_CONCURRENT_FETCHES = 4
        const val BACKOFF_BASE_MS = 500L
        const val CHUNK_BUFFER = 64 * 1024
    }
}
