package com.altatix.client.response

/** A line the fit wrote again: from what, to what, and why. */
data class VideoDemoChange(val scene: String, val from: String, val to: String, val why: String = "")
