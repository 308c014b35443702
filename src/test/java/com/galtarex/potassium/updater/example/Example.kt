/*
 * A command-line run of the updater: it checks the base URL for a newer version and prints the
 * result. When an update is available, it downloads it while printing progress, and with --install
 * it hands the file to the installer.
 */
package com.galtarex.potassium.updater.example

import com.galtarex.potassium.updater.GenericUrlSource
import com.galtarex.potassium.updater.InstallType
import com.galtarex.potassium.updater.UpdateChecker
import com.galtarex.potassium.updater.UpdateResult
import com.galtarex.potassium.updater.UpdaterConfig
import com.galtarex.potassium.updater.UpdaterSetup
import java.io.File
import kotlinx.coroutines.runBlocking

/** Usage: <base URL> <current version> [executable type] [--install] */
fun main(args: Array<String>): Unit = runBlocking {
    // The first argument after the two required ones that isn't --install picks an InstallType by
    // id. It is null when absent, and first throws for an unknown id.
    val type = args.drop(2).firstOrNull { it != "--install" }?.let { id -> InstallType.entries.first { it.id == id } }
    val checker = UpdateChecker(UpdaterSetup(UpdaterConfig(args[1], GenericUrlSource(args[0]), executableType = type)))
    val result = checker.checkForUpdates()
    println(result)
    if (result !is UpdateResult.Available) return@runBlocking
    var file: File? = null
    checker.downloadUpdate(result.target).collect { progress ->
        println("${progress.bytesDownloaded} of ${progress.totalBytes} bytes (${"%.1f".format(progress.percentComplete)}%)")
        // Keeps the last non-null file, since only the final event carries it.
        file = progress.file ?: file
    }
    println("Downloaded $file")
    // file!! relies on the final progress event having delivered a file.
    if ("--install" in args) checker.install(file!!)
}
