package com.altatix.client.request

/** A named test value that a script refers to as {{name}}. */
data class DemoDatum(val name: String, val kind: String = "text", val value: String, val pattern: String? = null)
