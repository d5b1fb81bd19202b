package com.altatix.demo.video.script

/** One spoken line as it was asked for, and whether it was done. */
data class AskedLine(
    val text: String,
    val done: Boolean,
)
