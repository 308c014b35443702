/*
 * Defines the updater's exceptions, all under UpdateFailure, so a caller can catch one type. The
 * subclasses only fix the message, as UnsupportedArtifactException does from platform, arch and
 * install type.
 */
package com.galtarex.potassium.updater.errors

/** Any failure of the updater that a caller can report. */
public open class UpdateFailure(message: String, cause: Throwable? = null) : Exception(message, cause)

public class DownloadException(message: String, cause: Throwable? = null) : UpdateFailure(message, cause)

public class InvalidArtifactNameException(message: String) : UpdateFailure(message)

public class UnsupportedArtifactException(platform: String, arch: String, installType: String) :
    UpdateFailure("No update artifact for platform $platform, arch $arch and install type $installType")
