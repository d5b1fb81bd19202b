/*
 * Whether ffmpeg is present, where from, its version, and whether and how large a download is.
 */
package com.altatix.client.response

data class FfmpegStatusResponse(
    val installed: Boolean,
    val source: String? = null,
    val version: String? = null,
    val downloadable: Boolean = false,
    val downloadSize: Long? = null,
)
