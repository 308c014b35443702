/*
 * Turns a full download into a DownloadRequest that rebuilds the new artifact from an older local
 * copy plus fetched ranges. modeFor picks SIDECAR or EMBEDDED from the install type. prepare gets
 * both block maps, stages the old artifact and calls plan, which matches blocks by checksum and
 * size. In SIDECAR mode the returned Prepared also carries the new block map, for caching.
 */
package com.galtarex.potassium.updater.internal

import com.galtarex.potassium.updater.InstallType
import com.galtarex.potassium.updater.UpdateMetadata
import com.galtarex.potassium.updater.errors.DownloadException
import com.galtarex.potassium.updater.errors.UpdateFailure
import java.io.File
import java.io.RandomAccessFile
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.util.zip.GZIPInputStream
import org.yaml.snakeyaml.Yaml

/**
 * Plans a differential download: compares the installed artifact's block map with the new one, so
 * that unchanged blocks are copied from the installed artifact and only changed blocks are fetched.
 *
 * A block map is gzip-compressed JSON whose files' blocks, in order, describe the artifact from
 * offset 0: `{"version":"2","files":[{"name":"file","offset":0,"checksums":[...],"sizes":[...]}]}`.
 */
internal class DifferentialUpdatePreparer(
    private val client: HttpClient,
    private val headers: Map<String, String>,
    private val blockMapCache: BlockMapCache,
    private val stagingDirectory: File,
) {
    /**
     * SIDECAR: the installed artifact and its block map come from [BlockMapCache], the new block map
     * from the `.blockmap` file beside the installer. EMBEDDED: the artifact is the running AppImage,
     * and each block map is stored at the end of its artifact, followed by its length in 4 bytes.
     */
    enum class Mode { SIDECAR, EMBEDDED }

    /** [blockMap] is the new artifact's block map, to be cached; null in EMBEDDED mode. */
    class Prepared(val request: DownloadRequest, val blockMap: ByteArray?)

    /**
     * [offset] is where the block starts in its artifact, summed from the sizes of all the blocks
     * before it.
     */
    private class Block(val checksum: String, val size: Long, val offset: Long)

    fun modeFor(installType: InstallType?, metadata: UpdateMetadata): Mode? = when (installType) {
        /**
         * An AppImage needs the manifest's blockMapSize to find the map's tail. A null result
         * means no differential download, as for NSIS_WEB or an undetected type.
         */
        InstallType.APPIMAGE -> if (metadata.blockMap != null) Mode.EMBEDDED else null
        InstallType.EXE, InstallType.NSIS, InstallType.MSI, InstallType.DMG,
        InstallType.ZIP, InstallType.DEB, InstallType.RPM -> Mode.SIDECAR
        else -> null
    }

    /** Throws when no differential download can be planned; the caller then downloads in full. */
    fun prepare(mode: Mode, metadata: UpdateMetadata, installedVersion: String, tempFile: File): Prepared {
        val uri = URI.create(metadata.downloadUrl)
        return when (mode) {
            Mode.SIDECAR -> {
                // A cache miss ends the attempt, since there is no old artifact to copy blocks
                // from.
                val cached = blockMapCache.lookup(installedVersion)
                    ?: throw UpdateFailure("No cached artifact of version $installedVersion")
                val newMap = fetch(uri = URI.create(HttpRequests.blockMapUrl(metadata.downloadUrl)), range = null)
                val request = DownloadRequest(
                    plan = plan(uri, blocks(cached.blockMap), blocks(newMap)),
                    file = tempFile,
                    oldFile = stage(cached.file, installedVersion),
                )
                Prepared(request, newMap)
            }
            Mode.EMBEDDED -> {
                val appImage = File(System.getenv("APPIMAGE") ?: throw UpdateFailure("APPIMAGE is not set"))
                val mapSize = metadata.blockMap ?: throw UpdateFailure("The manifest gives no blockMapSize")
                // The new map and its length, the last bytes of the new artifact.
                val tail = fetch(uri, "bytes=${metadata.size - mapSize - 4}-${metadata.size - 1}")
                // A body of any other length cannot be split into the map and its length, so it
                // ends the attempt.
                if (tail.size.toLong() != mapSize + 4) throw DownloadException("Expected ${mapSize + 4} bytes of block map")
                val request = DownloadRequest(
                    plan = plan(uri, blocks(embeddedBlockMap(appImage)), blocks(tail.copyOf(mapSize.toInt()))),
                    file = tempFile,
                    oldFile = stage(appImage, installedVersion),
                    suffix = tail,
                )
                Prepared(request, null)
            }
        }
    }

    private fun fetch(uri: URI, range: String?): ByteArray {
        val response = client.send(HttpRequests.build(uri, headers, range), HttpResponse.BodyHandlers.ofInputStream())
        // use closes the body stream even when the status check throws.
        return response.body().use { input ->
            val expected = if (range == null) 200 else 206
            if (response.statusCode() != expected) throw DownloadException("HTTP ${response.statusCode()} for $uri")
            HttpRequests.readLimited(input, MAX_BLOCK_MAP)
        }
    }

    // A copy that nothing can change while the download reads it.
    private fun stage(file: File, installedVersion: String): File =
        file.copyTo(File(File(stagingDirectory, installedVersion), file.name), overwrite = true)

    private fun embeddedBlockMap(file: File): ByteArray = RandomAccessFile(file, "r").use { raf ->
        val length = ByteArray(4)
        // The last 4 bytes hold the map's length, read big-endian as ByteBuffer does by default;
        // the map lies just before them.
        raf.seek(raf.length() - 4)
        raf.readFully(length)
        val map = ByteArray(ByteBuffer.wrap(length).int)
        raf.seek(raf.length() - 4 - map.size)
        raf.readFully(map)
        map
    }

    private fun blocks(blockMap: ByteArray): List<Block> {
        // The block map is gzip-compressed; its JSON text is read by the YAML parser into maps and
        // lists.
        val json = GZIPInputStream(blockMap.inputStream()).use { it.readBytes().decodeToString() }
        val files = Yaml().load<Map<*, *>>(json)["files"] as List<*>
        // Offsets are a running total over every file's sizes, starting from 0; the `offset` keys
        // are not read.
        var offset = 0L
        return files.flatMap { file ->
            val checksums = (file as Map<*, *>)["checksums"] as List<*>
            val sizes = file["sizes"] as List<*>
            checksums.indices.map { i ->
                val size = (sizes[i] as Number).toLong()
                // also adds the size only after the Block is built, so each block gets the offset
                // that precedes its own bytes.
                Block(checksums[i].toString(), size, offset).also { offset += size }
            }
        }
    }

    /**
     * Each new block is a Copy of an old block with the same checksum and size, else a Fetch of its
     * own range; neighbouring Fetches merge, and so do Copies that are contiguous in the old file.
     */
    private fun plan(uri: URI, oldBlocks: List<Block>, newBlocks: List<Block>): DownloadPlan {
        val oldOffsets = HashMap<Pair<String, Long>, Long>()
        // putIfAbsent keeps the first offset when several old blocks share a checksum and size.
        oldBlocks.forEach { oldOffsets.putIfAbsent(it.checksum to it.size, it.offset) }
        val segments = mutableListOf<Segment>()
        for (block in newBlocks) {
            val from = oldOffsets[block.checksum to block.size]
            val last = segments.lastOrNull()
            val merged = when {
                // New blocks are contiguous, so a Fetch grows by moving its end to this block's
                // end.
                from == null && last is Segment.Fetch -> Segment.Fetch(last.start, block.offset + block.size)
                // Example: old blocks are A at 0 (10 bytes), B at 10 (20 bytes) and C at 30 (5
                // bytes). New blocks A, X (7 bytes, unknown), B and C give Copy 0-10, then Fetch
                // 10-17, then Copy 10-30, which C extends to Copy 10-35.
                from != null && last is Segment.Copy && last.end == from -> Segment.Copy(last.start, from + block.size)
                else -> null
            }
            when {
                merged != null -> segments[segments.lastIndex] = merged
                from == null -> segments += Segment.Fetch(block.offset, block.offset + block.size)
                else -> segments += Segment.Copy(from, from + block.size)
            }
        }
        return DownloadPlan(uri, segments)
    }

    companion object {
        const val MAX_BLOCK_MAP = 128L * 1024 * 1024
    }
}
