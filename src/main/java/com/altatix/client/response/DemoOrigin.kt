package com.altatix.client.response

/** An address the app serves at, and the file and line that says so. */
data class DemoOrigin(val url: String, val file: String, val line: Int, val framework: String)
