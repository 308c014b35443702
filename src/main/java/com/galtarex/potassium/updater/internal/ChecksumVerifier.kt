/*
 * Computes and checks the Base64 SHA-512 of a file, the form in which metadata gives checksums and
 * the block map cache stores them.
 */
package com.galtarex.potassium.updater.internal

import com.galtarex.potassium.updater.errors.DownloadException
import java.io.File
import java.security.MessageDigest
import java.util.Base64

internal object ChecksumVerifier {
    /** Throws a DownloadException when the Base64 SHA-512 of [file] is not [expected]. */
    fun verify(file: File, expected: String) {
        val actual = sha512(file)
        if (actual != expected) {
            throw DownloadException("Checksum mismatch for ${file.name}: expected $expected, got $actual")
        }
    }

    fun sha512(file: File): String {
        val digest = MessageDigest.getInstance("SHA-512")
        // The file is read in blocks, so a large artifact is never held in memory whole.
        file.forEachBlock { buffer, read -> digest.update(buffer, 0, read) }
        return Base64.getEncoder().encodeToString(digest.digest())
    }
}
