package com.altatix.client.response

/** A narrated demo as the studio shows it: its take, scenes on the timeline, state and downloads. */
data class VideoDemoResponse(
    val id: String,
    val title: String,
    val source: String = "",
    val createdAt: Long,
    val updatedAt: Long,
    val origin: String = "",
    val recording: String? = null,
    val video: ChromeVideoResponse? = null,
    val scenes: List<VideoDemoScene> = emptyList(),
    val changes: List<VideoDemoChange> = emptyList(),
    val note: String? = null,
    val timeline: VideoDemoTimeline? = null,
    val lengthMs: Long = 0,
    val voice: String? = null,
    val effect: String = "zoom",
    val active: Boolean = false,
    val state: String = "ready",
    val phase: String? = null,
    val progress: String? = null,
    val downloads: List<DemoExportResponse> = emptyList(),
    val page: String? = null,
    val downloadUrl: String? = null,
    val thumbnailUrl: String? = null,
    val snapshotAt: Long = 0,
) {
    companion object {
        /** How a scene's target is pointed out in the video. */
        val EFFECTS = listOf("zoom", "highlight", "spotlight", "none")
    }
}
