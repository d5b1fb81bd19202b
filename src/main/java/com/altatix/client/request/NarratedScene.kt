package com.altatix.client.request

/** A narrated scene: the steps on screen and the narrator's line. */
data class NarratedScene(val id: String, val screen: List<DemoStep> = emptyList(), val voice: String = "", val say: String? = null)
