/*
 * Names the processor architectures that artifact file names are matched against.
 */
package com.galtarex.potassium.updater.internal

internal enum class Arch { X64, ARM64 }
