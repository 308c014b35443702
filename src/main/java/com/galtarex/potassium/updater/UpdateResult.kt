/*
 * Describes the outcome of an update check and the data that travels with it. An UpdateResult is
 * UpToDate, Available with the offered UpdateTarget and its UpdateLevel, or a Failure carrying an
 * UpdateFailure. An UpdateTarget lists every UpdateMetadata of the release beside the selected
 * one. DownloadProgress reports a download until its last event hands over the verified file.
 */
package com.galtarex.potassium.updater

import com.galtarex.potassium.updater.errors.UpdateFailure
import java.io.File

/** An installer format; [id] is its name in settings and in [UpdateChecker]'s messages. */
public enum class InstallType(public val id: String) {
    EXE("exe"),
    NSIS("nsis"),
    /**
     * Ids are matched as written, so a preferred type must be given as "nsis-web" and not as the
     * enum name.
     */
    NSIS_WEB("nsis-web"),
    MSI("msi"),
    DMG("dmg"),
    ZIP("zip"),
    APPIMAGE("appimage"),
    DEB("deb"),
    RPM("rpm"),
}

public sealed class UpdateResult {
    public data object UpToDate : UpdateResult()
    public data class Available(val target: UpdateTarget, val level: UpdateLevel) : UpdateResult()
    public data class Failure(val error: UpdateFailure) : UpdateResult()
}

/** The first version part that differs between the installed and the offered version. */
public enum class UpdateLevel { MAJOR, MINOR, PATCH, PRERELEASE }

public data class UpdateTarget(
    val version: String,
    val channel: String?,
    val artifacts: List<UpdateMetadata>,
    val selected: UpdateMetadata,
)

/**
 * One artifact of a release. [checksum] is the Base64 SHA-512 of the file; [blockMap] is the size of
 * the block map embedded at the end of the artifact, or null when it has none.
 */
public data class UpdateMetadata(
    val downloadUrl: String,
    val checksum: String,
    val size: Long,
    val blockMap: Long?,
    val fileName: String,
)

/** Download progress; [file] is set only on the last event, and is the verified artifact. */
public data class DownloadProgress(
    val bytesDownloaded: Long,
    val totalBytes: Long,
    val percentComplete: Double,
    val file: File? = null,
)
