package com.altatix.client.response

import com.altatix.client.request.DemoTarget

/** A step on screen, described; [done] says whether the take did it, once the take is fitted. */
data class VideoDemoScreenLine(
    val action: String,
    val target: DemoTarget? = null,
    val value: String? = null,
    val description: String = "",
    val done: Boolean? = null,
)
