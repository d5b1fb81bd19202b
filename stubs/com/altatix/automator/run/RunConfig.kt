/* Stand-in for the browser-automation library the studio ships with, which is not served: only the members this module calls. */
package com.altatix.automator.run

import java.nio.file.Path

/**
 * One run: where its files go, whether the browser is headless ([record]), its viewport and scale,
 * whether video is recorded, and the storage state file it starts from ([session]).
 */
data class RunConfig(
    val outputDir: Path,
    val record: Boolean,
    val viewport: Viewport,
    val captureOptions: CaptureOptions = CaptureOptions(),
    val recordVideo: Boolean = false,
    val heal: Boolean = false,
    val session: Path? = null,
)
