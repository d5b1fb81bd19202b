package com.altatix.client.response

/** Whether a need is ready, down or failed, with the run that started it and why it failed. */
data class DemoNeedStatus(val name: String, val state: String, val runId: String? = null, val problem: String? = null)
