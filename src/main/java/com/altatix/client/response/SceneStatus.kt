package com.altatix.client.response

/** The statuses a fitted scene can have. */
object SceneStatus {
    /** A scene whose take differs from its script: every status but "done". */
    val DIFFERS = setOf("skipped", "reordered", "extra")
}
