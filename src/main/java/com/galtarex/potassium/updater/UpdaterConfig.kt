/*
 * Holds what the updater is configured with. UpdaterSetup pairs an UpdaterConfig with an optional
 * HTTP client. The config's UrlSource turns a channel and platform, or an artifact file name, into
 * the URLs to fetch, and supplies the headers to send. GenericUrlSource serves both manifests and
 * artifacts from one base URL.
 */
package com.galtarex.potassium.updater

import com.galtarex.potassium.updater.internal.PendingCleaner
import com.galtarex.potassium.updater.internal.UpdateFileNames
import com.galtarex.potassium.updater.runtime.Platform
import java.io.File
import java.net.URLEncoder
import java.net.http.HttpClient

/** What [UpdateChecker] is built from; without an [httpClient] it creates its own. */
public class UpdaterSetup(
    public val config: UpdaterConfig,
    public val httpClient: HttpClient? = null,
)

/**
 * The application's update settings. [executableType] null means the install format is detected at
 * runtime; [cacheDir] null means the block map cache's default folder.
 */
public class UpdaterConfig(
    public val currentVersion: String,
    public val urlSource: UrlSource,
    public val channel: String? = null,
    public val executableType: InstallType? = null,
    public val allowDowngrade: Boolean = false,
    public val disabled: Boolean = false,
    public val cacheDir: File? = null,
    public val isCacheDisabled: Boolean = false,
) {
    /** Where the installed version's artifact is staged during a differential download. */
    internal val stagingDirectory: File get() = PendingCleaner.directory
}

/** Tells where the update manifest and the artifacts are, and which headers the server needs. */
public interface UrlSource {
    public fun manifestUrl(channel: String, platform: Platform, httpClient: HttpClient): String
    /**
     * [version] is passed in, but GenericUrlSource builds the URL from [fileName] alone.
     */
    public fun artifactUrl(fileName: String, version: String): String
    public fun headers(): Map<String, String>
}

/** An update server that keeps the manifests and artifacts side by side under [baseUrl]. */
public class GenericUrlSource(
    baseUrl: String,
    private val headers: Map<String, String> = emptyMap(),
) : UrlSource {
    private val baseUrl = baseUrl.trimEnd('/')

    override fun manifestUrl(channel: String, platform: Platform, httpClient: HttpClient): String =
        "$baseUrl/${UpdateFileNames.fileName(channel, platform)}"

    // The file name is one path segment: "My App 1.0.exe" becomes "My%20App%201.0.exe".
    override fun artifactUrl(fileName: String, version: String): String =
        "$baseUrl/${URLEncoder.encode(fileName, Charsets.UTF_8).replace("+", "%20")}"

    /**
     * Returned unchanged on every call; the tests expect these headers on the manifest request.
     */
    override fun headers(): Map<String, String> = headers
}
