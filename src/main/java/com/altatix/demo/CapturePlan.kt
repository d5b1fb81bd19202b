/*
 * Gathers everything one demo capture needs: origin URL, up to 50 checkpoints, viewport and scale,
 * video and full-page flags, an optional preparation action and a session path. Construction
 * throws IllegalArgumentException when any field is out of range.
 */
package com.altatix.demo

import app.demo.BrowserPage
import app.demo.AddressValidator
import com.altatix.automator.run.Viewport
import java.nio.file.Path

public data class CapturePlan(
    public val title: String,
    public val origin: String,
    public val checkpoints: List<CaptureCheckpoint>,
    public val viewport: Viewport = Viewport(1_440, 810),
    public val deviceScaleFactor: Double = 2.0,
    public val recordVideo: Boolean = true,
    public val prepare: (BrowserPage.() -> Unit)? = null,
    public val session: Path? = null,
    public val fullPage: Boolean = false,
) {
    init {
        require(title.isNotBlank()) { "Give the demo a title." }
        // A non-null result from validateUrl becomes the exception message.
        AddressValidator.validateUrl(origin)?.let { throw IllegalArgumentException(it) }
        require(checkpoints.isNotEmpty() && checkpoints.size <= 50) { "Choose between 1 and 50 checkpoints." }
        // Duplicate IDs shrink the distinct count: [a, b, a] gives 2 against a size of 3, so the
        // check fails.
        require(checkpoints.map(CaptureCheckpoint::id).distinct().size == checkpoints.size) {
            "Checkpoint IDs must be unique."
        }
        require(deviceScaleFactor.isFinite() && deviceScaleFactor in 1.0..3.0) {
            "deviceScaleFactor must be between 1 and 3."
        }
    }
}
