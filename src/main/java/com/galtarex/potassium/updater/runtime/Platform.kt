/*
 * Identifies the operating system by the prefix of the lower-cased `os.name` property; an absent
 * or unmatched name gives Unknown.
 */
package com.galtarex.potassium.updater.runtime

public enum class Platform {
    Windows,
    MacOS,
    Linux,
    Unknown;

    public companion object {
        /** The platform this process runs on, from the `os.name` system property. */
        public fun current(): Platform {
            val os = System.getProperty("os.name").orEmpty().lowercase()
            return when {
                os.startsWith("windows") -> Windows
                os.startsWith("mac") -> MacOS
                os.startsWith("linux") -> Linux
                else -> Unknown
            }
        }
    }
}
