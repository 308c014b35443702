/*
 * Exercises update checking end to end against a local TestServer, and tests version ordering,
 * manifest parsing and artifact selection directly. Each check builds a fresh UpdateChecker whose
 * config prefers DEB and sends an Authorization header. The manifest is stored under the file name
 * for the `latest` channel on the platform running the test.
 */
package com.galtarex.potassium.updater

import com.galtarex.potassium.updater.errors.UnsupportedArtifactException
import com.galtarex.potassium.updater.errors.UpdateFailure
import com.galtarex.potassium.updater.internal.Arch
import com.galtarex.potassium.updater.internal.ArtifactSelector
import com.galtarex.potassium.updater.internal.ManifestParser
import com.galtarex.potassium.updater.internal.UpdateFileNames
import com.galtarex.potassium.updater.runtime.Platform
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CheckForUpdatesTest {
    private val server = TestServer()
    private val manifestName = UpdateFileNames.fileName("latest", Platform.current())

    /**
     * runBlocking runs checkForUpdates to completion on the test thread. channel and
     * allowDowngrade are passed by position after the URL source.
     */
    private fun check(currentVersion: String, allowDowngrade: Boolean = false, channel: String? = null) = runBlocking {
        val source = GenericUrlSource(server.url, mapOf("Authorization" to "Bearer token"))
        val config = UpdaterConfig(currentVersion, source, channel, InstallType.DEB, allowDowngrade)
        UpdateChecker(UpdaterSetup(config)).checkForUpdates()
    }

    @AfterEach
    fun stopServer() = server.close()

    @Test
    fun `a newer version is offered with the artifact for this machine`() {
        server.files[manifestName] = manifest(
            "1.2.0",
            Triple("Demo 1.2.0.exe", byteArrayOf(1), null),
            Triple("Demo 1.2.0.deb", byteArrayOf(2), null),
        ).toByteArray()

        // 1.1.5 to 1.2.0 first differs in the minor number, so the level is MINOR. The DEB
        // preference picks the .deb, whose URL is expected back with its space encoded.
        val result = check("1.1.5") as UpdateResult.Available

        assertEquals(UpdateLevel.MINOR, result.level)
        assertEquals("1.2.0", result.target.version)
        assertEquals("${server.url}/Demo%201.2.0.deb", result.target.selected.downloadUrl)
        assertEquals(sha512(byteArrayOf(2)), result.target.selected.checksum)
        assertEquals(2, result.target.artifacts.size)
        assertEquals("Bearer token", server.requests.single().headers.getFirst("Authorization"))
    }

    @Test
    fun `equal, older, missing and unsupported releases are not offered`() {
        server.files[manifestName] = manifest("1.2.0", Triple("Demo.deb", byteArrayOf(2), null)).toByteArray()
        // An equal version and an older release both give UpToDate; only allowDowngrade offers
        // 1.2.0 when 1.3.0 is installed.
        assertEquals(UpdateResult.UpToDate, check("1.2.0"))
        assertEquals(UpdateResult.UpToDate, check("1.3.0"))
        assertInstanceOf(UpdateResult.Available::class.java, check("1.3.0", allowDowngrade = true))
        // No manifest was put on the server for channel beta, so that check is expected to end in
        // Failure.
        assertInstanceOf(UpdateResult.Failure::class.java, check("1.0.0", channel = "beta"))

        server.files[manifestName] = manifest("1.2.0", Triple("Demo.exe", byteArrayOf(2), null)).toByteArray()
        // With only an .exe on offer, nothing fits the DEB preference, which is expected to
        // surface as UnsupportedArtifactException.
        val failure = check("1.0.0") as UpdateResult.Failure
        assertInstanceOf(UnsupportedArtifactException::class.java, failure.error)
    }

    @Test
    fun `channel comes from the version, and a foreign install type is refused`() {
        fun channel(version: String) = UpdateChecker(UpdaterSetup(UpdaterConfig(version, GenericUrlSource(server.url)))).channel
        // The channel is expected to come from the first pre-release identifier: "alpha-beta"
        // gives alpha, while "Beta" falls back to latest.
        assertEquals("beta", channel("2.0.0-beta.3"))
        assertEquals("alpha", channel("1.0-alpha-beta"))
        assertEquals("latest", channel("1.0-Beta"))
        // The constructor is expected to reject DMG, the macOS install type, with
        // IllegalArgumentException.
        assertThrows<IllegalArgumentException> {
            UpdateChecker(UpdaterSetup(UpdaterConfig("1.0.0", GenericUrlSource(server.url), executableType = InstallType.DMG)))
        }
    }

    @Test
    fun `versions order as releases and pre-releases`() {
        // Each neighbouring pair must be strictly ascending. The suffix "+build.5" is dropped,
        // leaving the release 1.0.0 above every pre-release.
        val ordered = listOf("1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta", "1.0.0-beta.2", "1.0.0-beta.11", "v1.0.0+build.5", "1.0.1", "1.10.0")
        ordered.zipWithNext().forEach { (a, b) -> assertTrue(VersionParser.parse(a) < VersionParser.parse(b), "$a < $b") }
        assertEquals(0, VersionParser.parse("1.0").compareTo(VersionParser.parse("1.0.0")))
        assertEquals(UpdateLevel.MAJOR, VersionParser.parse("2.0.0").updateLevel(VersionParser.parse("1.9.9")))
        assertEquals(UpdateLevel.PATCH, VersionParser.parse("1.0.2").updateLevel(VersionParser.parse("1.0.1-rc.1")))
        assertEquals(UpdateLevel.PRERELEASE, VersionParser.parse("1.0.0-rc.2").updateLevel(VersionParser.parse("1.0.0-rc.1")))
        // Each text fails a different check: "" and "1..0" have an empty number, "one" is not a
        // number, and "1.0.0-" has an empty identifier.
        listOf("", "1..0", "one", "1.0.0-").forEach { assertThrows<IllegalArgumentException> { VersionParser.parse(it) } }
    }

    @Test
    fun `a manifest without version, files or a file key is refused`() {
        val parsed = ManifestParser.parse("version: 1.2\nchannel: beta\nfiles:\n  - {url: a.AppImage, sha512: x, size: 10, blockMapSize: 4}")
        assertEquals(UpdateMetadata("a.AppImage", "x", 10, 4, "a.AppImage"), parsed.artifacts.single())
        assertEquals("1.2" to "beta", parsed.version to parsed.channel)
        // Each text lacks one required part, and the failure's message must name it.
        listOf(
            "files: []" to "version",
            "version: 1.0.0" to "files",
            "version: 1.0.0\nfiles:\n  - {url: a.deb, size: 1}" to "sha512",
        ).forEach { (text, missing) ->
            assertTrue(missing in assertThrows<UpdateFailure> { ManifestParser.parse(text) }.message!!)
        }
    }

    @Test
    fun `artifacts are chosen by platform, arch and install type`() {
        fun artifact(name: String) = UpdateMetadata(name, "", 1, null, name)
        val artifacts = listOf("a-arm64.deb", "a-x86_64.deb", "a.rpm", "a.exe", "a.zip").map(::artifact)
        fun select(platform: Platform, arch: Arch, type: String?) = ArtifactSelector.select(artifacts, platform, arch, type)?.fileName
        assertEquals("a-arm64.deb", select(Platform.Linux, Arch.ARM64, null))
        assertEquals("a-x86_64.deb", select(Platform.Linux, Arch.X64, "deb"))
        // a.rpm names no arch, so it fits ARM64.
        assertEquals("a.rpm", select(Platform.Linux, Arch.ARM64, "rpm"))
        assertEquals("a.exe", select(Platform.Windows, Arch.X64, "nsis"))
        assertEquals("a.zip", select(Platform.MacOS, Arch.X64, null))
        // The zip fits macOS but is not a dmg, so nothing is selected.
        assertEquals(null, select(Platform.MacOS, Arch.X64, "dmg"))
    }
}
