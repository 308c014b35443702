/*
 * Keeps the staging folder for differential downloads under the system temp directory. clean
 * removes the staged copies of both the current and the pending version.
 */
package com.galtarex.potassium.updater.internal

import java.io.File

/** Owns the folder where artifacts are staged for a differential download, one folder a version. */
internal object PendingCleaner {
    val directory: File = File(System.getProperty("java.io.tmpdir"), "potassium-updater-staging")

    fun clean(currentVersion: String, pendingVersion: String) {
        File(directory, currentVersion).deleteRecursively()
        File(directory, pendingVersion).deleteRecursively()
    }
}
