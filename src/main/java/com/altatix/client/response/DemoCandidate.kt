package com.altatix.client.response

/** Something a project can show: a page, screen or endpoint, where it is declared, and its HTTP method. */
data class DemoCandidate(
    val surface: String,
    val kind: String,
    val path: String,
    val file: String,
    val line: Int,
    val framework: String,
    val method: String? = null,
)
