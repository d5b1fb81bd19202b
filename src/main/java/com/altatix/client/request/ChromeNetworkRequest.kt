package com.altatix.client.request

/** A request the page sent while it was recorded, at [at] epoch millis. */
data class ChromeNetworkRequest(val method: String, val path: String, val status: Int, val at: Long)
