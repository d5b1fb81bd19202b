package com.altatix.client.request

/** New words for a recorded demo; a null field keeps what is there. */
data class DemoWording(
    val title: String? = null,
    val summary: String? = null,
    val scenes: List<Scene> = emptyList(),
    val conversation: String? = null,
) {
    data class Scene(val id: String, val title: String? = null, val caption: String? = null)
}
