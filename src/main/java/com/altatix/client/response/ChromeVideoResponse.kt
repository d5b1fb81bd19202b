/*
 * A recorded video: its URL, length in ms, pixel size, bytes, start.
 */
package com.altatix.client.response

data class ChromeVideoResponse(
    val url: String,
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val bytes: Long,
    val startedAt: Long = 0,
)
