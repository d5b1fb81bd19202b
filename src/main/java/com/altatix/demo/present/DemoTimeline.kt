/*
 * Turns a recording and an optional script into a playback timeline: an intro card, then one frame
 * scene per checkpoint, placed end to end by a running cursor. at() maps a global time to the
 * active scene and its local offset.
 */
package com.altatix.demo.present

import com.altatix.client.response.DemoRecording
import com.altatix.client.request.DemoScript

data class DemoTimeline(
    val title: String,
    val summary: String,
    val surface: String,
    val width: Int = 1920,
    val height: Int = 1080,
    val fps: Int = 30,
    val scenes: List<TimelineScene>,
) {
    /**
     * End of the last scene is the total length because scenes are laid back to back; 0 when there
     * are no scenes.
     */
    val durationMs: Long
        get() = scenes.lastOrNull()?.let { it.startMs + it.durationMs } ?: 0L

    /**
     * @return the active scene and the local time inside it.
     */
    fun at(ms: Long): Pair<TimelineScene, Long> {
        // Clamps out-of-range times so playback past the end stays on the last scene; with scenes
        // ending at 5600, at(99999) uses 5599.
        val capped = ms.coerceIn(0, maxOf(0, durationMs - 1))
        // Needs startMs ascending and a scene at or before the capped time; fromRecording always
        // puts the intro at 0.
        val scene = scenes.last { it.startMs <= capped }
        return scene to (capped - scene.startMs)
    }

    companion object {
        const val CARD_MS = 2400L
        const val FRAME = "frame"
        const val CARD = "card"

        fun fromRecording(recording: DemoRecording, script: DemoScript?): DemoTimeline {
            // A null script gives no captions; on duplicate ids the later caption wins.
            val captions = script?.scenes?.associate { it.id to it.caption }.orEmpty()
            var cursor = 0L
            val scenes = mutableListOf<TimelineScene>()

            scenes += TimelineScene(
                id = "intro",
                kind = CARD,
                title = recording.title,
                caption = script?.summary ?: "",
                image = null,
                frameWidth = 0,
                frameHeight = 0,
                focus = null,
                zoom = 1.0,
                startMs = cursor,
                durationMs = CARD_MS,
            )
            cursor += CARD_MS

            for (checkpoint in recording.checkpoints) {
                val caption = captions[checkpoint.id].orEmpty()
                val focus = checkpoint.frame.boxes["focus"]
                val frameWidth = checkpoint.frame.width
                val frameHeight = checkpoint.frame.height
                // Longer captions stay longer: 40 chars gives 1800+2200=4000ms; 25 or fewer clamp
                // up to 3200, 131 or more down to 9000.
                val duration = (1800 + caption.length * 55L).coerceIn(3200L, 9000L)
                scenes += TimelineScene(
                    id = checkpoint.id,
                    kind = FRAME,
                    title = checkpoint.title,
                    caption = caption,
                    image = checkpoint.image.path,
                    frameWidth = frameWidth,
                    frameHeight = frameHeight,
                    focus = focus,
                    zoom = Camera.computeZoom(focus, frameWidth, frameHeight),
                    startMs = cursor,
                    durationMs = duration,
                )
                cursor += duration
            }

            return DemoTimeline(
                title = recording.title,
                summary = script?.summary.orEmpty(),
                surface = recording.surface,
                scenes = scenes,
            )
        }
    }
}
