/*
 * Chooses which of a release's artifacts fits this machine, judging each one only by its file
 * name. The extension gives the install types the file could be, and arch words in the name give
 * its architecture. The first artifact, in list order, that passes the platform, arch and
 * preferred-type tests wins.
 */
package com.galtarex.potassium.updater.internal

import com.galtarex.potassium.updater.InstallType
import com.galtarex.potassium.updater.UpdateMetadata
import com.galtarex.potassium.updater.runtime.Platform

internal object ArtifactSelector {
    /**
     * The first artifact whose install type belongs to [platform] (a zip to every platform) and
     * whose arch fits [arch], of [preferredInstallType] when one is given.
     */
    fun select(
        artifacts: List<UpdateMetadata>,
        platform: Platform,
        arch: Arch,
        preferredInstallType: String?,
    ): UpdateMetadata? = artifacts.firstOrNull { artifact ->
        val types = installTypesOf(artifact.fileName)
        val archOfName = archOf(artifact.fileName)
        // A .zip passes for every platform, so on macOS with no preferred type "a.zip" is picked
        // from a list of deb, rpm, exe and zip.
        types.any { it == InstallType.ZIP || InstallTypeMapper.platformOf(it) == platform } &&
            (archOfName == null || archOfName == arch) &&
            (preferredInstallType == null || types.any { it.id == preferredInstallType })
    }

    /**
     * An ".exe" could be any of three Windows types, so a preferred "nsis" still selects it. An
     * unknown extension gives no types, and such a file is never selected.
     */
    private fun installTypesOf(fileName: String): List<InstallType> =
        when (fileName.substringAfterLast('.').lowercase()) {
            "exe" -> listOf(InstallType.EXE, InstallType.NSIS, InstallType.NSIS_WEB)
            "msi" -> listOf(InstallType.MSI)
            "dmg" -> listOf(InstallType.DMG)
            "zip" -> listOf(InstallType.ZIP)
            "appimage" -> listOf(InstallType.APPIMAGE)
            "deb" -> listOf(InstallType.DEB)
            "rpm" -> listOf(InstallType.RPM)
            else -> emptyList()
        }

    // A name that names no arch fits every arch.
    private fun archOf(fileName: String): Arch? {
        val name = fileName.lowercase()
        return when {
            "arm64" in name || "aarch64" in name -> Arch.ARM64
            "x64" in name || "x86_64" in name || "amd64" in name -> Arch.X64
            else -> null
        }
    }
}
