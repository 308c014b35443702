/*
 * Exercises Installer.install on Linux: a downloaded AppImage overwrites the file at APPIMAGE, is
 * made executable and is launched. Files that no installer handles throw UpdateFailure.
 * PendingCleaner.clean must remove the staged folders of the versions it is given and keep the
 * others.
 */
package com.galtarex.potassium.updater

import com.galtarex.potassium.updater.errors.UpdateFailure
import com.galtarex.potassium.updater.internal.Installer
import com.galtarex.potassium.updater.internal.PendingCleaner
import com.galtarex.potassium.updater.runtime.Platform
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class InstallTest {
    private val folder = Files.createTempDirectory("install").toFile()

    @Test
    fun `a new AppImage replaces the installed one and is started`() {
        val installed = File(System.getenv("APPIMAGE"))
        installed.parentFile.mkdirs()
        installed.writeText("old")
        val started = File(folder, "started")
        // When run, the script writes "new" into started, which proves that the replaced AppImage
        // was launched.
        val script = "#!/bin/sh\necho new > '$started'\n"
        val download = File(folder, "Demo-1.1.0.AppImage").apply { writeText(script) }

        // With quitOnInstall false, the test JVM keeps running after the launch.
        Installer.install(download, Platform.Linux, quitOnInstall = false)

        assertEquals(script, installed.readText())
        assertTrue(installed.canExecute())
        // Waits up to 100 × 50 ms = 5 s for the launched script to write its file.
        repeat(100) { if (!started.exists()) Thread.sleep(50) }
        assertEquals("new\n", started.readText())
    }

    @Test
    fun `a file that no installer takes is refused`() {
        assertThrows<UpdateFailure> { Installer.install(File(folder, "Demo.tar.gz"), Platform.Linux, quitOnInstall = false) }
        // A .tar.gz on Linux and an .exe on Platform.Unknown are both refused.
        assertThrows<UpdateFailure> { Installer.install(File(folder, "Demo.exe"), Platform.Unknown, quitOnInstall = false) }
    }

    @Test
    fun `the staged folders of other versions stay`() {
        val versions = listOf("1.0.0", "1.1.0", "0.9.0").map { File(PendingCleaner.directory, it).apply { mkdirs() } }
        // 1.0.0 and 1.1.0 are removed and 0.9.0 is kept, as the expected [false, false, true]
        // shows.
        PendingCleaner.clean("1.0.0", "1.1.0")
        assertEquals(listOf(false, false, true), versions.map { it.exists() })
    }
}
