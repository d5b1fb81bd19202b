/*
 * One step the Chrome recorder took, with its page URL, title, time and secret flag.
 */
package com.altatix.client.response

import com.altatix.client.request.DemoTarget

data class ChromeRecordedStep(
    val action: String,
    val target: DemoTarget?,
    val value: String?,
    val url: String,
    val pageTitle: String,
    val at: Long,
    val secret: Boolean,
)
