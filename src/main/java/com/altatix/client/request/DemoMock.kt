package com.altatix.client.request

/** A canned answer to the app's requests for one method and path. */
data class DemoMock(
    val method: String,
    val path: String,
    val status: Int = 200,
    val contentType: String = "application/json",
    val body: String = "",
)
