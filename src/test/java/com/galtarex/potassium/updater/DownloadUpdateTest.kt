/*
 * Exercises UpdateChecker.downloadUpdate for a DEB artifact served by TestServer. On success it
 * expects a single file event at the end, steady progress, the Authorization header from
 * GenericUrlSource and one remaining temp folder. A bad checksum or a 404 must throw
 * DownloadException and leave no new temp folder, and a name containing "../" is refused.
 */
package com.galtarex.potassium.updater

import com.galtarex.potassium.updater.errors.DownloadException
import com.galtarex.potassium.updater.errors.InvalidArtifactNameException
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DownloadUpdateTest {
    private val server = TestServer()
    /**
     * 100000 bytes from a fixed seed.
     */
    private val data = Random(1).nextBytes(100_000)
    /**
     * The checker is shared by both tests; the header map passed to GenericUrlSource is what puts
     * the Authorization header on requests.
     */
    private val checker = UpdateChecker(
        UpdaterSetup(
            UpdaterConfig(
                currentVersion = "1.0.0",
                urlSource = GenericUrlSource(server.url, mapOf("Authorization" to "Bearer token")),
                executableType = InstallType.DEB,
                cacheDir = Files.createTempDirectory("cache").toFile(),
            ),
        ),
    )

    /**
     * blockMapSize is null, so the download is always a full one. Passing another checksum forces
     * a mismatch.
     */
    private fun target(name: String, checksum: String = sha512(data)): UpdateTarget {
        val metadata = UpdateMetadata("${server.url}/$name", checksum, data.size.toLong(), null, name)
        return UpdateTarget("1.1.0", null, listOf(metadata), metadata)
    }

    /**
     * Compares the names of potassium-update-* folders before and after a call, to detect folders
     * that were created or left behind.
     */
    private fun tempFolders() = File(System.getProperty("java.io.tmpdir")).list()!!.filter { it.startsWith("potassium-update-") }.toSet()

    @AfterEach
    fun stopServer() = server.close()

    @Test
    fun `the selected artifact is downloaded and verified`() = runBlocking<Unit> {
        server.files["Demo.deb"] = data
        val before = tempFolders()

        val events = checker.downloadUpdate(target("Demo.deb")).toList()

        val file = events.last().file!!
        assertEquals("Demo.deb", file.name)
        // Exactly one new temp folder remains, and it is the one holding the file.
        assertEquals(before + file.parentFile.name, tempFolders())
        assertEquals(sha512(data), sha512(file.readBytes()))
        assertTrue(events.dropLast(1).all { it.file == null })
        // Progress must never decrease: the sorted list equals the emitted one.
        assertEquals(events.map { it.bytesDownloaded }.sorted(), events.map { it.bytesDownloaded })
        assertEquals(data.size.toLong(), events.last().bytesDownloaded)
        assertEquals("Bearer token", server.requests.first { it.path == "Demo.deb" }.headers.getFirst("Authorization"))
    }

    @Test
    fun `a wrong checksum or a missing file fails and leaves no temp folder`() = runBlocking<Unit> {
        server.files["Demo.deb"] = data
        val before = tempFolders()
        // The digest of an empty array cannot match 100000 random bytes.
        val mismatch = assertThrows<DownloadException> { checker.downloadUpdate(target("Demo.deb", sha512(byteArrayOf()))).toList() }
        assertTrue("mismatch" in mismatch.message!!)
        val missing = assertThrows<DownloadException> { checker.downloadUpdate(target("Missing.deb")).toList() }
        // TestServer answers 404 for a path it has no file for.
        assertTrue("HTTP 404" in missing.message!!)
        assertEquals(before, tempFolders())
        // Only the exception type is checked for a name that contains "../".
        assertThrows<InvalidArtifactNameException> { checker.downloadUpdate(target("../x")).toList() }
    }
}
