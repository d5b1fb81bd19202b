package com.altatix.demo.video

/**
 * What a demo is doing to its files, for as long as that work is happening.
 */
data class WorkState(
    val state: String,
    val running: Boolean,
    val phase: String? = null,
    val problem: String? = null
)
