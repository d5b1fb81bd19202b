package com.altatix.client.response

/** A narrated demo's scenes as a script for the Chrome recorder to follow. */
data class ChromeScriptResponse(val flowId: String, val flowTitle: String, val scenes: List<ChromeScriptScene>)
