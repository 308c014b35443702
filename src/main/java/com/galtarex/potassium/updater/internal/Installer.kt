/*
 * Starts the right installer for a downloaded artifact, chosen by platform and file extension, and
 * may then end the application. An AppImage is installed by replacing the running file. Deb and
 * rpm packages go through pkexec, an MSI through msiexec, and macOS files through open.
 */
package com.galtarex.potassium.updater.internal

import com.galtarex.potassium.updater.errors.UpdateFailure
import com.galtarex.potassium.updater.runtime.Platform
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.system.exitProcess

/** Hands a downloaded artifact to the platform's installer. */
internal object Installer {
    fun install(file: File, platform: Platform, quitOnInstall: Boolean) {
        val name = file.name.lowercase()
        // Order matters: the MSI case must come before the catch-all Windows case, which runs any
        // other file directly.
        when {
            platform == Platform.Windows && name.endsWith(".msi") -> start("msiexec", "/i", file.path)
            platform == Platform.Windows -> start(file.path)
            platform == Platform.MacOS -> start("open", file.path)
            platform == Platform.Linux && name.endsWith(".appimage") -> start(replaceAppImage(file).path)
            platform == Platform.Linux && name.endsWith(".deb") -> start("pkexec", "dpkg", "-i", file.path)
            platform == Platform.Linux && name.endsWith(".rpm") -> start("pkexec", "rpm", "-U", file.path)
            else -> throw UpdateFailure("Cannot install ${file.name} on $platform")
        }
        // start returns as soon as the process is launched, so the exit follows at once.
        if (quitOnInstall) exitProcess(0)
    }

    /**
     * Puts [file] in place of the AppImage named by `APPIMAGE`. The new file is written beside it
     * and renamed over it, since a running executable cannot be written to.
     */
    private fun replaceAppImage(file: File): File {
        val installed = File(System.getenv("APPIMAGE") ?: throw UpdateFailure("APPIMAGE is not set"))
        val staged = file.copyTo(File(installed.path + ".new"), overwrite = true)
        staged.setExecutable(true)
        // REPLACE_EXISTING lets the move overwrite the installed file; the returned path is then
        // started as the new AppImage.
        Files.move(staged.toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING)
        return installed
    }

    private fun start(vararg command: String) {
        ProcessBuilder(*command).inheritIO().start()
    }
}
