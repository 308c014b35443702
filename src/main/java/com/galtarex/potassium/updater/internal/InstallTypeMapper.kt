/*
 * Maps each install type to the platform that installs it. The when is exhaustive, so a new
 * InstallType must be given a platform here before the code compiles.
 */
package com.galtarex.potassium.updater.internal

import com.galtarex.potassium.updater.InstallType
import com.galtarex.potassium.updater.runtime.Platform

internal object InstallTypeMapper {
    /** The platform an install type belongs to; null for ZIP, which belongs to none. */
    fun platformOf(type: InstallType): Platform? = when (type) {
        InstallType.EXE, InstallType.NSIS, InstallType.NSIS_WEB, InstallType.MSI -> Platform.Windows
        InstallType.DMG -> Platform.MacOS
        InstallType.APPIMAGE, InstallType.DEB, InstallType.RPM -> Platform.Linux
        InstallType.ZIP -> null
    }
}
