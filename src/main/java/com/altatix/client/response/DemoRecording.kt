package com.altatix.client.response

/** What one capture kept, written as recording.json in its folder. */
data class DemoRecording(
    val id: String,
    val title: String,
    val workspace: String,
    val origin: String = "",
    val startedAt: Long,
    val finishedAt: Long,
    val status: DemoCaptureStatus,
    val checkpoints: List<DemoCheckpoint> = emptyList(),
    val assets: List<DemoAsset> = emptyList(),
    val problem: String? = null,
    val surface: String,
    val conversation: String? = null,
)
