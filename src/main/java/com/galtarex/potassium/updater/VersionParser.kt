/*
 * Parses version text into numbers and pre-release identifiers, and orders versions by them.
 * VersionParser.parse normalises and validates the text. Version.compareTo decides which version
 * is newer, and updateLevel names the first of major, minor or patch that differs.
 */
package com.galtarex.potassium.updater

/**
 * A version such as "v1.2.0-beta.3+build.7": dot-separated numbers (missing ones count as 0), then
 * pre-release identifiers after '-'; build metadata after '+' is ignored.
 */
internal class Version(private val numbers: List<Long>, private val preRelease: List<String>) : Comparable<Version> {
    /**
     * Missing parts read as 0, so "1.0" compares equal to "1.0.0".
     */
    private fun number(index: Int): Long = numbers.getOrElse(index) { 0L }

    override fun compareTo(other: Version): Int {
        for (i in 0 until maxOf(numbers.size, other.numbers.size)) {
            val c = number(i).compareTo(other.number(i))
            if (c != 0) return c
        }
        // A release is newer than any of its pre-releases.
        if (preRelease.isEmpty() || other.preRelease.isEmpty()) {
            // Here at most one side has identifiers. For "1.0.0-alpha" against "1.0.0" this is
            // 0.compareTo(1) = -1, so the pre-release is older; with neither side having
            // identifiers it is 0.
            return other.preRelease.size.compareTo(preRelease.size)
        }
        for ((a, b) in preRelease.zip(other.preRelease)) {
            val c = compareIdentifiers(a, b)
            if (c != 0) return c
        }
        // All shared identifiers are equal, so the longer list is newer: "alpha" sorts before
        // "alpha.1".
        return preRelease.size.compareTo(other.preRelease.size)
    }

    fun updateLevel(other: Version): UpdateLevel {
        // Only the first three numbers count. "1.0.2" against "1.0.1-rc.1" first differs at index
        // 2, giving PATCH; equal first three numbers give PRERELEASE.
        val index = (0..2).firstOrNull { number(it) != other.number(it) } ?: return UpdateLevel.PRERELEASE
        return UpdateLevel.entries[index]
    }

    // Numeric identifiers compare as numbers and sort before alphanumeric ones.
    private fun compareIdentifiers(a: String, b: String): Int {
        val x = a.takeIf { it.all(Char::isDigit) }?.toBigInteger()
        val y = b.takeIf { it.all(Char::isDigit) }?.toBigInteger()
        return when {
            x != null && y != null -> x.compareTo(y)
            x != null -> -1
            y != null -> 1
            else -> a.compareTo(b)
        }
    }
}

internal object VersionParser {
    /** Throws IllegalArgumentException when [text] is not a version. */
    fun parse(text: String): Version {
        val version = text.trim().removePrefix("v").substringBefore('+')
        val numbers = version.substringBefore('-').split('.').map {
            requireNotNull(it.toLongOrNull()) { "Invalid version: '$text'" }
        }
        // "1.0-alpha-beta" yields the single identifier "alpha-beta", since only the first '-'
        // splits.
        val preRelease = if ('-' in version) version.substringAfter('-').split('.') else emptyList()
        require(preRelease.none { it.isEmpty() }) { "Invalid version: '$text'" }
        return Version(numbers, preRelease)
    }
}
