package com.altatix.demo.video.script

import com.altatix.client.request.DemoTarget

/**
 * One scene of the reconciled cut: its [voice] text, an optional [say] line and [highlight]
 * target, the reason for it ([why]) and the step indices it covers ([steps]).
 */
data class Reconciled(
    val id: String,
    val voice: String,
    val say: String? = null,
    val highlight: DemoTarget? = null,
    val why: String = "",
    val steps: List<Int> = emptyList(),
)
