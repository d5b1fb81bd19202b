package com.altatix.client.request

/** What a Chrome recorder posts: the steps of one flow, the requests it made and its tab's video. */
data class ChromeFlowRequest(
    val title: String = "",
    val origin: String,
    val startUrl: String = origin,
    val steps: List<ChromeStep> = emptyList(),
    val requests: List<ChromeNetworkRequest> = emptyList(),
    val video: Video? = null,
) {
    /** The uploaded video of the tab: its upload [id], and when it started, in epoch millis. */
    data class Video(
        val id: String,
        val container: String? = null,
        val encoder: String? = null,
        val durationMs: Long = 0,
        val width: Int = 0,
        val height: Int = 0,
        val bytes: Long = 0,
        val startedAt: Long = 0,
    )
}
