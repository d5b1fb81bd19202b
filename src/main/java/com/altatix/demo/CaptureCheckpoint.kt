/*
 * Holds one named capture step, a BrowserPage action plus named targets, and validates it on
 * construction.
 */
package com.altatix.demo

import app.demo.BrowserPage
import com.altatix.automator.browser.Target

public data class CaptureCheckpoint(
    public val id: String,
    public val title: String,
    public val targets: Map<String, Target> = emptyMap(),
    public val perform: BrowserPage.() -> Unit,
) {
    init {
        // IDs run up to 64 characters and must start with a letter, so "step-2" passes and
        // "2-step" fails.
        require(id.matches(Regex("[a-z][a-z0-9-]{0,63}"))) { "Checkpoint ID must be a short lowercase name." }
        require(title.isNotBlank()) { "Give the checkpoint a title." }
        require(targets.keys.all(String::isNotBlank)) { "Capture targets need names." }
    }
}
