package com.altatix.client.response

import com.altatix.client.request.DemoScript

/** A kept Chrome recording, with the script it converts to and what to know about it. */
data class ChromeFlowResponse(
    val id: String,
    val title: String,
    val origin: String,
    val createdAt: Long,
    val steps: Int,
    val script: DemoScript,
    val warnings: List<String> = emptyList(),
    val notes: List<String> = emptyList(),
    val shots: List<String?> = emptyList(),
    val recorded: List<ChromeRecordedStep> = emptyList(),
    val video: ChromeVideoResponse? = null,
)
