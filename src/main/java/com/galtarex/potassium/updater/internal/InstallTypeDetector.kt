/*
 * Works out how the running application was installed, from the platform, the launcher path and
 * the `APPIMAGE` variable. On Linux it also asks the package managers whether they own the
 * launcher. A null result means the type could not be told.
 */
package com.galtarex.potassium.updater.internal

import com.galtarex.potassium.updater.InstallType
import com.galtarex.potassium.updater.runtime.Platform
import java.io.File
import java.io.IOException

/**
 * Tells how the running application was installed. A packaged application names its launcher in
 * the `jpackage.app-path` system property; an AppImage is named by the `APPIMAGE` variable.
 */
internal class InstallTypeDetector {
    fun detect(): InstallType? {
        val launcher = System.getProperty("jpackage.app-path")?.let(::File)
        return when (Platform.current()) {
            Platform.Linux -> when {
                // Checked first, so the application counts as an AppImage even when a launcher
                // path is also known.
                System.getenv("APPIMAGE") != null -> InstallType.APPIMAGE
                launcher == null -> null
                // Each query blocks until the tool exits; dpkg is asked before rpm.
                succeeds("dpkg", "-S", launcher.path) -> InstallType.DEB
                succeeds("rpm", "-qf", launcher.path) -> InstallType.RPM
                else -> null
            }
            Platform.MacOS -> InstallType.DMG.takeIf { launcher != null && ".app/" in launcher.path }
            Platform.Windows -> when {
                launcher == null -> null
                // An Uninstall*.exe beside the launcher is read as an NSIS install; any other
                // packaged Windows install counts as MSI.
                launcher.absoluteFile.parentFile.listFiles().orEmpty().any {
                    it.name.startsWith("Uninstall", ignoreCase = true) && it.name.endsWith(".exe", ignoreCase = true)
                } -> InstallType.NSIS
                else -> InstallType.MSI
            }
            Platform.Unknown -> null
        }
    }

    // A missing tool counts as a failure.
    private fun succeeds(vararg command: String): Boolean = try {
        ProcessBuilder(*command)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
            .waitFor() == 0
    } catch (_: IOException) {
        false
    }
}
