/*
 * Picks the update metadata file name for the running machine: fileName joins a prefix with a
 * platform suffix, and only Linux adds an architecture tag, read from the JVM os.arch property.
 */
package com.galtarex.potassium.updater.internal

import com.galtarex.potassium.updater.runtime.Platform

internal object UpdateFileNames {
    fun currentPlatform(): Platform = Platform.current()

    fun currentArch(): Arch {
        val osArch = System.getProperty("os.arch").lowercase()
        // Any value without aarch64 or arm64, such as amd64, falls back to X64.
        return if (osArch.contains("aarch64") || osArch.contains("arm64")) Arch.ARM64 else Arch.X64
    }

    // Builds the update metadata file name, e.g. "latest.yml", "latest-mac.yml" or "latest-linux-arm64.yml".
    fun fileName(prefix: String, platform: Platform): String {
        val suffix = platformSuffix(platform)
        return if (suffix.isEmpty()) "$prefix.yml" else "$prefix-$suffix.yml"
    }

    private fun platformSuffix(platform: Platform): String = when (platform) {
        Platform.MacOS -> "mac"
        Platform.Linux -> "linux${archSuffix()}"
        // Windows and Unknown share the empty suffix, so fileName omits the dash.
        Platform.Windows, Platform.Unknown -> ""
    }

    private fun archSuffix(): String = when (currentArch()) {
        Arch.X64 -> ""
        Arch.ARM64 -> "-arm64"
    }
}
