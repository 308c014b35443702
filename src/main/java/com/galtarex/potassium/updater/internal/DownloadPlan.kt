/*
 * Describes how a new file is assembled. A DownloadRequest pairs a DownloadPlan of ordered Copy
 * and Fetch ranges with the old file the Copy ranges read from, the output file, and optional
 * trailing bytes.
 */
package com.galtarex.potassium.updater.internal

import java.io.File
import java.net.URI

/** Builds [file] from [plan]'s segments, in order, followed by [suffix]. */
internal class DownloadRequest(
    val plan: DownloadPlan,
    val file: File,
    val oldFile: File,
    val suffix: ByteArray? = null,
)

/** The segments of the new file, in its order; [uri] is where the Fetch segments come from. */
internal class DownloadPlan(val uri: URI, val segments: List<Segment>) {
    /** The bytes to fetch. */
    val size: Long get() = segments.filterIsInstance<Segment.Fetch>().sumOf { it.length }
}

/** A byte range, [end] exclusive. */
internal sealed class Segment(val start: Long, val end: Long) {
    /**
     * Ranges are half-open, so Copy(10, 35) is 25 bytes.
     */
    val length: Long get() = end - start

    /** A range of the old file. */
    class Copy(start: Long, end: Long) : Segment(start, end)

    /** A range of the new file, fetched from the server. */
    class Fetch(start: Long, end: Long) : Segment(start, end)
}
