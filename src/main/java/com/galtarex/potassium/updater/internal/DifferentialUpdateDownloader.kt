/*
 * Fetches an update installer into a temporary file, by byte ranges when a differential plan is
 * small enough and otherwise as one full HTTP body, then verifies its checksum and moves it to the
 * destination. `download` tries `downloadDifferential` first and falls back to `downloadFull` when
 * that returns null. The shared `preparer` decides the differential mode and builds the range
 * plan. After the move, `cacheBlockMap` either fills `blockMapCache` or clears it, depending on
 * `config.isCacheDisabled`.
 */
package com.galtarex.potassium.updater.internal

import com.galtarex.potassium.updater.DownloadProgress
import com.galtarex.potassium.updater.InstallType
import com.galtarex.potassium.updater.UpdateMetadata
import com.galtarex.potassium.updater.UpdateTarget
import com.galtarex.potassium.updater.UpdaterConfig
import com.galtarex.potassium.updater.errors.DownloadException
import java.io.File
import java.net.http.HttpClient
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException

/**
 * Downloads an update installer, preferring a differential (block-based) update when the install
 * supports one and it would fetch less than 90% of the full installer.
 *
 * If the differential path does not apply or fails, the installer is downloaded in full. The finished
 * artifact -- plus its block map, for sidecar installs -- is cached for the next delta; when the cache
 * is disabled, the cache is cleared instead and only full downloads are used.
 */
internal class DifferentialUpdateDownloader(
    private val client: HttpClient,
    private val config: UpdaterConfig,
    private val installType: () -> InstallType?,
    private val blockMapCache: BlockMapCache
) {
    /**
     * Built once per downloader, so its headers are read at construction, while every other
     * request here calls `headers()` afresh.
     */
    private val preparer = DifferentialUpdatePreparer(
        client = client,
        headers = config.urlSource.headers(),
        blockMapCache = blockMapCache,
        stagingDirectory = config.stagingDirectory
    )

    suspend fun download(
        target: UpdateTarget,
        metadata: UpdateMetadata,
        tempFile: File,
        destFile: File,
        onProgress: suspend (DownloadProgress) -> Unit
    ) {
        // Only a null from the differential attempt triggers the full download; exceptions from
        // `downloadFull` reach the caller.
        val result = downloadDifferential(target, metadata, tempFile, onProgress)
            ?: downloadFull(metadata, tempFile, onProgress)
        // The move happens only after the checksum check, and REPLACE_EXISTING overwrites any
        // earlier file at `destFile`.
        Files.move(tempFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        // Runs after the move so that the cache sees the final destination file rather than the
        // temporary one.
        cacheBlockMap(destFile, target, metadata, result.blockMap)
        // Only this last report carries `file`, and it is forced to 100 percent.
        onProgress(
            DownloadProgress(
                bytesDownloaded = result.bytesDownloaded,
                totalBytes = result.totalBytes,
                percentComplete = 100.0,
                file = destFile
            )
        )
    }

    /**
     * Attempts the differential path; returns null when it does not apply or fails (the caller then
     * downloads in full). Cancellation and errors thrown by [onProgress] are rethrown.
     */
    private suspend fun downloadDifferential(
        target: UpdateTarget,
        metadata: UpdateMetadata,
        tempFile: File,
        onProgress: suspend (DownloadProgress) -> Unit
    ): DownloadResult? {
        // With caching disabled no delta is attempted, since there is no cached base to build one
        // from.
        if (config.isCacheDisabled) return null

        // A null mode means this install type and metadata allow no differential update.
        val mode = preparer.modeFor(installType(), metadata) ?: return null
        // Set by the progress wrapper so the catch below can tell a callback failure apart from a
        // download failure.
        var progressError: Throwable? = null
        return try {
            val prepared = preparer.prepare(mode, metadata, config.currentVersion, tempFile)
            val request = prepared.request
            val plan = request.plan

            // Double arithmetic avoids Long overflow when scaling by 100. With metadata.size 1000,
            // a plan of 900 gives 90000 >= 90000, so the full download is used; a plan of 899
            // proceeds.
            if (plan.size * 100.0 >= metadata.size * 90.0) {
                logger.log(
                    System.Logger.Level.INFO,
                    "Differential update would download ${plan.size} of ${metadata.size} bytes " +
                        "for ${target.version}; using a full download instead"
                )
                return null
            }
            logger.log(
                System.Logger.Level.INFO,
                "Differential update: downloading ${plan.size} of ${metadata.size} bytes " +
                    "for ${target.version}"
            )
            val rangeDownloader = RangeDownloader(
                client = client,
                authHeaders = config.urlSource.headers()
            )
            rangeDownloader.download(
                request = request,
                progress = progressReporter(onProgress) { failure -> progressError = failure }
            )
            ChecksumVerifier.verify(tempFile, metadata.checksum)
            // `totalBytes` is the plan size, so the final report shows delta bytes rather than the
            // installer size.
            DownloadResult(
                bytesDownloaded = plan.size,
                totalBytes = plan.size,
                blockMap = prepared.blockMap
            )
        } catch (e: CancellationException) {
            // Must come before the general catch, because CancellationException is itself an
            // Exception and would otherwise be turned into a fallback.
            throw e
        } catch (e: Exception) {
            // The identity comparison rethrows only the exact throwable recorded by the progress
            // wrapper; every other Exception leads to a full download.
            if (e === progressError) throw e
            // Discards the partial delta output before the full download rewrites the file.
            tempFile.delete()
            logger.log(
                System.Logger.Level.INFO,
                "Differential update failed (${e.message}); falling back to a full download"
            )
            null
        }
    }

    /**
     * Adapts the caller's callback to the (downloaded, total) form used by RangeDownloader,
     * recording any thrown error before rethrowing it.
     */
    private fun progressReporter(
        onProgress: suspend (DownloadProgress) -> Unit,
        onError: (Throwable) -> Unit
    ): suspend (Long, Long) -> Unit = { downloaded, total ->
        try {
            onProgress(
                DownloadProgress(
                    bytesDownloaded = downloaded,
                    totalBytes = total,
                    percentComplete = percent(downloaded, total)
                )
            )
        } catch (e: Throwable) {
            onError(e)
            throw e
        }
    }

    private suspend fun downloadFull(
        metadata: UpdateMetadata,
        tempFile: File,
        onProgress: suspend (DownloadProgress) -> Unit
    ): DownloadResult {
        val request = HttpRequests.createRequest(metadata.downloadUrl, config.urlSource.headers())
        val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        // Any status other than 200, including 206, counts as a failure; the body is closed first
        // so the connection is released.
        if (response.statusCode() != 200) {
            response.body().close()
            throw DownloadException("HTTP ${response.statusCode()} downloading ${metadata.downloadUrl}")
        }

        // The total comes from the metadata, not the response headers, so `percent` caps the value
        // if the server sends more bytes.
        val total = metadata.size
        var downloaded = 0L
        response.body().use { input ->
            tempFile.outputStream().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    output.write(buffer, 0, read)
                    downloaded += read
                    // Reported once per buffer read, each read being at most DEFAULT_BUFFER_SIZE
                    // bytes.
                    onProgress(
                        DownloadProgress(
                            bytesDownloaded = downloaded,
                            totalBytes = total,
                            percentComplete = percent(downloaded, total)
                        )
                    )
                }
            }
        }
        // A mismatch thrown here propagates to the caller, and the temporary file is left in
        // place.
        ChecksumVerifier.verify(tempFile, metadata.checksum)
        return DownloadResult(bytesDownloaded = downloaded, totalBytes = total)
    }

    /** Stores the artifact (and its block map, in sidecar mode) in the cache, or clears the disabled cache. */
    private fun cacheBlockMap(
        file: File,
        target: UpdateTarget,
        metadata: UpdateMetadata,
        blockMap: ByteArray?
    ) {
        if (config.isCacheDisabled) {
            try {
                blockMapCache.clear()
            } catch (_: Exception) {
                // Best effort; disabled cache must not affect the completed update.
            }
            return
        }
        // Recomputes the mode, so only sidecar installs store an artifact; other modes cache
        // nothing.
        if (preparer.modeFor(installType(), metadata) != DifferentialUpdatePreparer.Mode.SIDECAR) return
        try {
            // Reuses the block map from a differential run and fetches one only after a full
            // download.
            val map = blockMap ?: downloadBlockMap(metadata.downloadUrl)
            blockMapCache.store(file, map, config.currentVersion, target.version, metadata.checksum)
        } catch (e: Exception) {
            // Caching is best effort; the update itself already succeeded.
            logger.log(System.Logger.Level.DEBUG, "Could not cache the update artifact: ${e.message}")
        }
    }

    /** Best-effort fetch of the installer's block map (at most 128 MiB). */
    private fun downloadBlockMap(url: String): ByteArray? = try {
        val request = HttpRequests.createRequest(
            url = HttpRequests.blockMapUrl(url),
            headers = config.urlSource.headers()
        )
        val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        // `use` closes the body for every status; a non-200 response yields null instead of
        // throwing.
        response.body().use { input ->
            if (response.statusCode() != 200) null
            else HttpRequests.readLimited(input, DifferentialUpdatePreparer.MAX_BLOCK_MAP)
        }
    } catch (_: Exception) {
        null
    }

    /**
     * For example, 450 of 1000 gives 45.0. A total of zero or less yields 0.0 and avoids dividing
     * by zero.
     */
    private fun percent(downloaded: Long, total: Long): Double =
        if (total > 0) (downloaded.toDouble() / total * 100.0).coerceAtMost(100.0) else 0.0

    /** What [download] reports about how it fulfilled the request. */
    private class DownloadResult(
        val bytesDownloaded: Long,
        val totalBytes: Long,
        val blockMap: ByteArray? = null
    )

    private companion object {
        /**
         * Shared by all instances and used for the INFO fallback messages and the DEBUG caching
         * message.
         */
        private val logger: System.Logger = System.getLogger("com.example.potassium.updater")
    }
}
