package com.altatix.client.request

/** A scripted demo: where it runs, what is prepared, and its scenes. */
data class DemoScript(
    val title: String,
    val surface: String,
    val origin: String? = null,
    val summary: String = "",
    val setup: List<DemoStep> = emptyList(),
    val scenes: List<DemoScene> = emptyList(),
    val data: List<DemoDatum> = emptyList(),
    val needs: List<DemoNeed> = emptyList(),
    val mocks: List<DemoMock> = emptyList(),
)
