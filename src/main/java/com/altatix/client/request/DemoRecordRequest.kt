package com.altatix.client.request

/** Records [script] and exports it in the [exports] formats. */
data class DemoRecordRequest(val script: DemoScript, val exports: List<String> = listOf("html"), val conversation: String? = null)
