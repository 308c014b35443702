/*
 * Reads the YAML update manifest into a Manifest: a version, an optional channel, and one
 * UpdateMetadata for each entry of `files`. Any missing or mistyped required part throws an
 * UpdateFailure that names it.
 */
package com.galtarex.potassium.updater.internal

import com.galtarex.potassium.updater.UpdateMetadata
import com.galtarex.potassium.updater.errors.UpdateFailure
import org.yaml.snakeyaml.Yaml

/** A parsed update manifest; each artifact's download URL is still the manifest's `url`. */
internal class Manifest(val version: String, val channel: String?, val artifacts: List<UpdateMetadata>)

internal object ManifestParser {
    fun parse(text: String): Manifest {
        val root = Yaml().load<Any?>(text) as? Map<*, *> ?: throw UpdateFailure("Update manifest is not a YAML mapping")
        // toString also accepts a number: "version: 1.2" loads as a number and becomes "1.2".
        val version = root["version"]?.toString() ?: throw UpdateFailure("Update manifest has no version")
        val files = root["files"] as? List<*> ?: throw UpdateFailure("Update manifest has no files list")
        val artifacts = files.map { entry ->
            val file = entry as? Map<*, *> ?: throw UpdateFailure("Update manifest has a file entry that is not a mapping")
            // The keys url, sha512 and size are required; blockMapSize is optional and is null
            // when absent.
            fun value(key: String) = file[key]?.toString() ?: throw UpdateFailure("Update manifest file entry has no $key")
            val url = value("url")
            // fileName is the url unchanged, so ArtifactSelector judges the entry by the url's
            // extension.
            UpdateMetadata(
                downloadUrl = url,
                checksum = value("sha512"),
                size = value("size").toLong(),
                blockMap = file["blockMapSize"]?.toString()?.toLong(),
                fileName = url,
            )
        }
        return Manifest(version, root["channel"]?.toString(), artifacts)
    }
}
