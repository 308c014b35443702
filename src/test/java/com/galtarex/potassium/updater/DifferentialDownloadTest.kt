/*
 * Checks that an update download reuses bytes it already has, so that only the changed 4096-byte
 * blocks come from the TestServer, and that it falls back to a full download when it must. The
 * download helper serves the bytes, builds the config and metadata, collects the download flow and
 * checks the SHA-512 of the resulting file. Within a test, every download shares cacheDir, so call
 * order matters: an earlier download fills the cache that a later one diffs against.
 */
package com.galtarex.potassium.updater

import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import kotlin.random.Random
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class DifferentialDownloadTest {
    private val server = TestServer()
    private val cacheDir = Files.createTempDirectory("cache").toFile()
    /**
     * The seed makes b the same 16 blocks (65536 bytes) on every run.
     */
    private val b = Random(1).nextBytes(BLOCK * 16)
    /**
     * c differs from b only in the first byte of blocks 3 and 9, so a differential download of c
     * against b should fetch 2 * BLOCK = 8192 bytes.
     */
    private val c = changed(b, 3, 9)

    /**
     * Increments the first byte of each listed block in a copy and leaves data unchanged; a byte
     * of 127 wraps to -128, which still differs.
     */
    private fun changed(data: ByteArray, vararg blocks: Int) = data.copyOf().also { copy -> blocks.forEach { copy[it * BLOCK]++ } }

    private fun appImage(content: ByteArray): ByteArray {
        val map = blockMap(content, BLOCK)
        // The layout is content, then the block map, then the map's length as 4 big-endian bytes,
        // so the trailer is map.size + 4 bytes long.
        return content + map + ByteBuffer.allocate(4).putInt(map.size).array()
    }

    /** Serves [data] as [name], with [map] beside it when given, and downloads it as the version that [name] starts with. */
    private fun download(
        installed: String,
        name: String,
        data: ByteArray,
        map: ByteArray? = null,
        type: InstallType = InstallType.DEB,
        blockMapSize: Long? = null,
        isCacheDisabled: Boolean = false,
    ): File = runBlocking {
        server.files[name] = data
        if (map != null) server.files["$name.blockmap"] = map
        val config = UpdaterConfig(installed, GenericUrlSource(server.url), executableType = type, cacheDir = cacheDir, isCacheDisabled = isCacheDisabled)
        val metadata = UpdateMetadata("${server.url}/$name", sha512(data), data.size.toLong(), blockMapSize, name)
        // The version is the name up to its first dot, so "B.deb" becomes "B". Only the last
        // progress event carries the downloaded file.
        val file = UpdateChecker(UpdaterSetup(config)).downloadUpdate(UpdateTarget(name.substringBefore('.'), null, listOf(metadata), metadata)).toList().last().file!!
        assertEquals(sha512(data), sha512(file.readBytes()))
        file
    }

    @AfterEach
    fun stopServer() = server.close()

    @Test
    fun `a cached installer turns the next download into its changed blocks`() {
        // The stale "0.9" folder is gone after the next download, as the check below shows.
        File(cacheDir, "0.9").mkdirs()
        download("1.0", "B.deb", b, blockMap(b, BLOCK))
        // Nothing is cached for "1.0", so all 65536 bytes are sent.
        assertEquals(b.size, server.sent("B.deb"))
        assertEquals(setOf("B"), cacheDir.list()!!.toSet())

        download("B", "C.deb", c, blockMap(c, BLOCK))
        // Only blocks 3 and 9 are fetched, and the rest is copied from the cached B.
        assertEquals(2 * BLOCK, server.sent("C.deb"))
        assertEquals(setOf("B", "C"), cacheDir.list()!!.toSet())

        // With the cache disabled, D comes in full and the whole cache directory is removed.
        download("C", "D.deb", b, blockMap(b, BLOCK), isCacheDisabled = true)
        assertEquals(b.size, server.sent("D.deb"))
        assertFalse(cacheDir.exists())
    }

    @Test
    fun `an AppImage fetches the new block map and its changed blocks`() {
        // Relies on APPIMAGE naming a writable path; the installed AppImage is the base for the
        // diff.
        val installed = File(System.getenv("APPIMAGE"))
        installed.parentFile.mkdirs()
        installed.writeBytes(appImage(b))
        val new = appImage(c)

        // blockMapSize is the map alone, without the 4-byte length field.
        download("1.0", "C.AppImage", new, type = InstallType.APPIMAGE, blockMapSize = new.size - c.size - 4L)

        // The fetched bytes are the new map and its length field (new.size - c.size) plus blocks 3
        // and 9.
        assertEquals(new.size - c.size + 2 * BLOCK, server.sent("C.AppImage"))
    }

    @Test
    fun `a large, missing or wrong differential download falls back to a full one`() {
        download("1.0", "B.deb", b, blockMap(b, BLOCK))
        val other = Random(2).nextBytes(b.size)
        // Every block of unrelated random data differs, so the differential plan is dropped and
        // all bytes are sent.
        download("B", "Other.deb", other, blockMap(other, BLOCK))
        // With no .blockmap served, c is downloaded in full.
        download("B", "NoMap.deb", c)
        // The served map describes c, but block 12 also changed. Blocks 3 and 9 are fetched (2 *
        // BLOCK), the checksum then fails, and a full download follows, giving 2 * BLOCK + c.size.
        download("B", "Wrong.deb", changed(c, 12), blockMap(c, BLOCK))
        assertEquals(listOf(other.size, c.size, 2 * BLOCK + c.size), listOf("Other.deb", "NoMap.deb", "Wrong.deb").map(server::sent))
    }

    private companion object {
        const val BLOCK = 4096
    }
}
