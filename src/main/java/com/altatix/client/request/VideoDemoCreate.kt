package com.altatix.client.request

/** A narrated demo made from a description ([source]) or a Chrome recording. */
data class VideoDemoCreate(val source: String? = null, val recording: String? = null, val title: String? = null)
