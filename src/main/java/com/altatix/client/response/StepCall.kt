package com.altatix.client.response

/** A request a step made, and where in the code it is answered. */
data class StepCall(
    val method: String,
    val path: String,
    val status: Int,
    val location: String? = null,
    val file: String? = null,
    val line: Int? = null,
)
