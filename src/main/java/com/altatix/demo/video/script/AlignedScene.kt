package com.altatix.demo.video.script

/**
 * One scene of an alignment: the step index matched to each of its lines ([lines], null where
 * none was), further step indices belonging to the scene ([extras]), and its [status].
 */
data class AlignedScene(
    val id: String,
    val lines: List<Int?>,
    val extras: List<Int>,
    val status: String,
) {

    /** All matched and extra step indices of the scene, in ascending order. */
    val steps: List<Int>
        get() = (lines.filterNotNull() + extras).sorted()
}
