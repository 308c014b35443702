/*
 * Caches the artifact of a version on disk, so that a later differential download has an old copy
 * to take blocks from. store writes one version's folder and prunes the others. lookup returns an
 * entry only while its artifact still hashes to the stored value, and clear drops everything.
 */
package com.galtarex.potassium.updater.internal

import java.io.File

/**
 * Keeps the last downloaded artifact with its block map, so that the next update can be downloaded
 * as the blocks that changed. One folder a version: `artifact`, `artifact.blockmap`, `artifact.sha512`.
 */
internal class BlockMapCache(
    private val directory: File = File(System.getProperty("user.home"), ".cache/potassium-updater"),
) {
    class Entry(val file: File, val blockMap: ByteArray)

    /**
     * Stores [file] as the entry of [version], then deletes every other version's entry but that of
     * [installedVersion], which stays while the update is pending. Without a block map, nothing is stored.
     */
    fun store(file: File, blockMap: ByteArray?, installedVersion: String, version: String, hash: String) {
        /**
         * Returning before any deletion leaves the existing cache untouched.
         */
        if (blockMap == null) return
        val folder = File(directory, version)
        /**
         * Emptying the folder first lets copyTo, which refuses an existing target, succeed when
         * the same version is stored again.
         */
        folder.deleteRecursively()
        folder.mkdirs()
        file.copyTo(File(folder, ARTIFACT))
        File(folder, "$ARTIFACT.blockmap").writeBytes(blockMap)
        File(folder, "$ARTIFACT.sha512").writeText(hash)
        directory.listFiles().orEmpty()
            .filter { it.name != installedVersion && it.name != version }
            .forEach { it.deleteRecursively() }
    }

    /** The entry of [version], while its artifact still matches the stored hash. */
    fun lookup(version: String): Entry? {
        val folder = File(directory, version)
        val file = File(folder, ARTIFACT)
        val hash = File(folder, "$ARTIFACT.sha512")
        val blockMap = File(folder, "$ARTIFACT.blockmap")
        if (!file.isFile || !hash.isFile || !blockMap.isFile) return null
        // The stored hash must be in ChecksumVerifier's Base64 form. A changed or partly written
        // artifact hashes differently and yields null.
        if (ChecksumVerifier.sha512(file) != hash.readText()) return null
        return Entry(file, blockMap.readBytes())
    }

    fun clear() {
        directory.deleteRecursively()
    }

    private companion object {
        const val ARTIFACT = "artifact"
    }
}
