package com.altatix.client.response

import com.altatix.client.request.DemoTarget

/** A scene of a narrated demo, placed on its timeline, with its voice and the marks and camera moves over it. */
data class VideoDemoScene(
    val id: String,
    val screen: List<VideoDemoScreenLine> = emptyList(),
    val voice: String = "",
    val say: String? = null,
    val status: String = "scripted",
    val lines: List<Int> = emptyList(),
    val atMs: Long = 0,
    val untilMs: Long = 0,
    val audio: String? = null,
    val audioMs: Long? = null,
    val heard: String? = null,
    val highlight: DemoTarget? = null,
    val box: VideoDemoMark? = null,
    val rings: List<VideoDemoMark> = emptyList(),
    val camera: List<VideoDemoCamera> = emptyList(),
)
