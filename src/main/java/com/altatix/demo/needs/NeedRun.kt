/*
 * Holds a run's optional id, a readiness flag and optional problem text.
 */
package com.altatix.demo.needs

data class NeedRun(
    val runId: String?,
    val ready: Boolean,
    val problem: String? = null,
)
