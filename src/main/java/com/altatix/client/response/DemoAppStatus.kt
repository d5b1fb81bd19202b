package com.altatix.client.response

/** Whether an app answers at [url]: ready, down or failed; [origin] is where it answers once ready. */
data class DemoAppStatus(val url: String, val state: String, val origin: String? = null, val problem: String? = null)
