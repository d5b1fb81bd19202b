package com.altatix.client.response

import com.altatix.client.request.DemoScript

/** A scripted demo and what is being done with it: recording, exporting, succeeded, failed or cancelled. */
data class DemoJobResponse(
    val id: String,
    val title: String,
    val surface: String,
    val workspace: String,
    val state: String,
    val statusText: String,
    val startedAt: Long,
    val problem: String? = null,
    val recording: DemoRecording? = null,
    val exports: List<DemoExportResponse> = emptyList(),
    val script: DemoScript? = null,
)
