package com.altatix.client.response

/** A file of a recording, by its path under the recording's folder, with its size and SHA-256. */
data class DemoAsset(val path: String, val bytes: Long, val sha256: String)
