package com.altatix.demo.video.script

/**
 * The script lined up against the recording: one [AlignedScene] per scene and the step indices
 * that belong to no scene ([loose]).
 */
data class Alignment(
    val scenes: List<AlignedScene>,
    val loose: List<Int>,
) {

    /** Whether at least one line of any scene was matched to a step. */
    val followed: Boolean
        get() = scenes.any { scene -> scene.lines.any { it != null } }
}
