/*
 * Bounds a capture's duration and byte size, defaulting to two minutes and 256 MiB, and rejects
 * zero or negative limits.
 */
package com.altatix.demo

public data class CaptureLimits(
    public val durationMs: Long = 120_000,
    public val bytes: Long = 256L * 1024 * 1024,
) {
    init {
        require(durationMs in 1..600_000) { "Capture duration must be between 1 ms and 10 minutes." }
        require(bytes > 0) { "Capture byte limit must be positive." }
    }
}
