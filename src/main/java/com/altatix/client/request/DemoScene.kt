package com.altatix.client.request

/** One captured scene: what runs in it and what the viewer is told. */
data class DemoScene(
    val id: String,
    val title: String,
    val caption: String = "",
    val focus: DemoTarget? = null,
    val steps: List<DemoStep> = emptyList(),
)
