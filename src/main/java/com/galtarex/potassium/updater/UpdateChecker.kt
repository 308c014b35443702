/*
 * Checks a remote manifest for a newer (or, when allowed, older) version, downloads the chosen
 * artifact and hands it to the platform installer. checkForUpdates fetches and parses the
 * manifest, compares versions and picks the artifact for this platform, architecture and install
 * type. It returns an UpdateTarget inside UpdateResult.Available. Callers pass that target to
 * downloadUpdate, whose flow reports progress until a finished file is emitted, and then call
 * install with that file. pendingVersion is the only mutable state: collecting downloadUpdate sets
 * it, and install reads it to clean up pending files.
 */
package com.galtarex.potassium.updater

import com.galtarex.potassium.updater.errors.DownloadException
import com.galtarex.potassium.updater.errors.InvalidArtifactNameException
import com.galtarex.potassium.updater.errors.UnsupportedArtifactException
import com.galtarex.potassium.updater.errors.UpdateFailure
import com.galtarex.potassium.updater.internal.Arch
import com.galtarex.potassium.updater.internal.ArtifactSelector
import com.galtarex.potassium.updater.internal.BlockMapCache
import com.galtarex.potassium.updater.internal.DifferentialUpdateDownloader
import com.galtarex.potassium.updater.internal.InstallTypeDetector
import com.galtarex.potassium.updater.internal.InstallTypeMapper
import com.galtarex.potassium.updater.internal.Installer
import com.galtarex.potassium.updater.internal.ManifestParser
import com.galtarex.potassium.updater.internal.PendingCleaner
import com.galtarex.potassium.updater.internal.UpdateFileNames
import com.galtarex.potassium.updater.runtime.Platform
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

public class UpdateChecker(setup: UpdaterSetup) {
    private val config: UpdaterConfig = setup.config
    /**
     * When no client is supplied, the default one follows redirects except from HTTPS to HTTP,
     * which is the NORMAL policy.
     */
    private val httpClient: HttpClient = setup.httpClient ?: HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()
    private val installTypeDetector: InstallTypeDetector = InstallTypeDetector()
    /**
     * Stays null until a downloadUpdate flow is collected, so install skips cleanup if no download
     * ran in this instance.
     */
    private var pendingVersion: String? = null

    init {
        // Runs during construction, so a mismatched executableType makes the constructor throw
        // IllegalArgumentException.
        validateExecutableType()
    }

    /**
     * Only a definite mismatch fails. Checking is skipped when no type is configured, when the
     * mapper knows no platform for the type, or when the current platform is Unknown.
     */
    private fun validateExecutableType() {
        val type = config.executableType ?: return
        val typePlatform = InstallTypeMapper.platformOf(type) ?: return
        val current = UpdateFileNames.currentPlatform()
        if (current == Platform.Unknown) return
        require(typePlatform == current) {
            "executableType is set to '${type.id}', a ${typePlatform.name} " +
                "install format, but this process is running on ${current.name}. " +
                "Set executableType per platform, or leave it null to detect " +
                "the install format at runtime."
        }
    }

    public val currentVersion: String get() = config.currentVersion
    /**
     * Recomputed on every read from config and the current version.
     */
    public val channel: String get() = resolveChannel()

    /**
     * A configured type is accepted even when it is MSI. A detected type must be in the non-MSI
     * set, so a detected MSI or a failed detection gives false.
     */
    public fun isSelfUpdatable(): Boolean {
        config.executableType?.let { type ->
            return type in INSTALL_TYPES_WITH_MSI
        }
        val detected = installTypeDetector.detect() ?: return false
        return detected in NON_MSI_INSTALL_TYPES
    }

    @Suppress("TooGenericExceptionCaught")
    public suspend fun checkForUpdates(): UpdateResult {
        // A disabled or non-self-updatable setup reports UpToDate without any network call, not
        // Failure.
        if (config.disabled) return UpdateResult.UpToDate
        if (!isSelfUpdatable()) return UpdateResult.UpToDate

        // HttpClient.send blocks, so the work runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                fetchUpdateResult()
            } catch (e: UpdateFailure) {
                UpdateResult.Failure(e)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                UpdateResult.Failure(DownloadException("Failed to check for updates", e))
            }
        }
    }

    @Suppress("CognitiveComplexMethod", "NestedBlockDepth")
    public fun downloadUpdate(target: UpdateTarget): Flow<DownloadProgress> = channelFlow {
        pendingVersion = target.version
        val metadata = target.selected
        // Validated before the temp directory exists, so a bad name leaves no directory behind and
        // every path stays directly inside tempDir.
        val artifactName = validateArtifactName(metadata.fileName)
        val tempDir = Files.createTempDirectory("potassium-update-").toFile()
        // Bytes go to the ".download" file, and targetFile holds the final artifact name the
        // downloader produces.
        val tempFile = File(tempDir, "$artifactName.download")
        val targetFile = File(tempDir, artifactName)
        // Once the finished download has been reported, the temp directory is left in place on failure.
        var completed = false

        try {
            val downloader = DifferentialUpdateDownloader(
                httpClient,
                config,
                { resolveInstallType() },
                createBlockMapCache(),
            )
            // A progress event carrying a file marks the download finished; it is sent to the
            // collector in the same step.
            downloader.download(target, metadata, tempFile, targetFile) { progress ->
                if (progress.file != null) completed = true
                send(progress)
            }
        } catch (e: UpdateFailure) {
            // The directory is kept once the finished file has been handed out, because the
            // collector may still install it.
            if (!completed) tempDir.deleteRecursively()
            throw e
        } catch (e: CancellationException) {
            if (!completed) tempDir.deleteRecursively()
            throw e
        } catch (e: Exception) {
            if (!completed) tempDir.deleteRecursively()
            throw DownloadException("Download failed", e)
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Errors from cleanup are swallowed so the install always proceeds. The installer is asked to
     * quit the running app.
     */
    public fun install(file: File) {
        @Suppress("TooGenericExceptionCaught")
        try {
            pendingVersion?.let {
                PendingCleaner.clean(config.currentVersion, it)
            }
        } catch (_: Exception) {
        }
        val platform = UpdateFileNames.currentPlatform()
        Installer.install(file, platform, quitOnInstall = true)
    }

    /**
     * Runs on IO from checkForUpdates, where any exception it throws is turned into a Failure.
     */
    private fun fetchUpdateResult(): UpdateResult {
        val platform = UpdateFileNames.currentPlatform()
        val arch = UpdateFileNames.currentArch()
        val manifestUrl = config.urlSource.manifestUrl(channel, platform, httpClient)

        val request = HttpRequest.newBuilder()
            .uri(URI.create(manifestUrl))
            .GET()
            .applyHeaders()
            .build()

        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
        // Only 200 counts as success; any other status, including redirects the client did not
        // follow, becomes a Failure.
        if (response.statusCode() != 200) {
            return UpdateResult.Failure(DownloadException("HTTP ${response.statusCode()} for $manifestUrl"))
        }

        val manifest = ManifestParser.parse(response.body())
        val current = VersionParser.parse(config.currentVersion)
        val remote = VersionParser.parse(manifest.version)
        val isNewer = remote > current
        val isOlder = remote < current
        // Example: current 1.2.0 and remote 1.3.0 gives an update. Remote 1.1.0 gives one only
        // with allowDowngrade. An equal version is always UpToDate.
        if (!isNewer && !(config.allowDowngrade && isOlder)) {
            return UpdateResult.UpToDate
        }

        // A null install type passes no preference to the selector and is reported as "auto" if
        // nothing matches.
        val installType = resolveInstallType()
        val artifact = ArtifactSelector.select(
            artifacts = manifest.artifacts,
            platform = platform,
            arch = arch,
            preferredInstallType = installType?.id,
        ) ?: return UpdateResult.Failure(
            UnsupportedArtifactException(
                platform = platform.name,
                arch = arch.name,
                installType = installType?.id ?: "auto",
            ),
        )

        // Every manifest artifact gets full metadata, and the chosen one is built again separately
        // as selected.
        val allMetadata = manifest.artifacts.map { entry ->
            UpdateMetadata(
                downloadUrl = config.urlSource.artifactUrl(entry.fileName, manifest.version),
                checksum = entry.checksum,
                size = entry.size,
                blockMap = entry.blockMap,
                fileName = entry.fileName,
            )
        }
        val selected = UpdateMetadata(
            downloadUrl = config.urlSource.artifactUrl(artifact.fileName, manifest.version),
            checksum = artifact.checksum,
            size = artifact.size,
            blockMap = artifact.blockMap,
            fileName = artifact.fileName,
        )
        val target = UpdateTarget(
            version = manifest.version,
            channel = manifest.channel,
            artifacts = allMetadata,
            selected = selected,
        )

        // The update level compares the remote version with the current one, so a downgrade is
        // measured from current as well.
        return UpdateResult.Available(target, remote.updateLevel(current))
    }

    private fun validateArtifactName(name: String): String {
        // Rejects the empty name, "." and "..", and any path separator, so the name can only point
        // at a file inside the temp directory.
        if (name.isEmpty() || name == "." || name == ".." || name.contains('/') || name.contains('\\')) {
            throw InvalidArtifactNameException(
                "Update manifest names an artifact that is not a plain file name: '$name'",
            )
        }
        return name
    }

    private fun resolveInstallType(): InstallType? {
        // A configured executableType always wins over runtime detection.
        return config.executableType ?: installTypeDetector.detect()
    }

    private fun createBlockMapCache(): BlockMapCache {
        val configuredCacheDir = config.cacheDir
        return if (configuredCacheDir != null) {
            BlockMapCache(configuredCacheDir)
        } else {
            BlockMapCache()
        }
    }

    private fun HttpRequest.Builder.applyHeaders(): HttpRequest.Builder {
        // Headers from the URL source are added to the manifest request built here.
        config.urlSource.headers().forEach { (key, value) ->
            header(key, value)
        }
        return this
    }

    private fun resolveChannel(): String {
        config.channel?.let { return it }
        val version = currentVersion
        // Case-sensitive substring checks, with alpha tested first: "2.0.0-beta.1" gives "beta",
        // "3.0-alpha-beta" gives "alpha", and "1.0.0" gives "latest".
        return when {
            version.contains("alpha") -> "alpha"
            version.contains("beta") -> "beta"
            else -> "latest"
        }
    }

    public companion object {
        private val NON_MSI_INSTALL_TYPES = setOf(
            InstallType.EXE,
            InstallType.NSIS,
            InstallType.NSIS_WEB,
            InstallType.DMG,
            InstallType.ZIP,
            InstallType.APPIMAGE,
            InstallType.DEB,
            InstallType.RPM,
        )
        /**
         * The same list plus MSI, used only when executableType is configured explicitly.
         */
        private val INSTALL_TYPES_WITH_MSI = NON_MSI_INSTALL_TYPES + InstallType.MSI
    }
}
