package com.altatix.client.request

/** One action of a script, with its target and value where the action takes them. */
data class DemoStep(val action: String, val target: DemoTarget? = null, val value: String? = null)
