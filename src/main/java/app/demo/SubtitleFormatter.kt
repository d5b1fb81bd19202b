/*
 * Renders the captioned frame scenes of a timeline as SRT subtitle text, numbering cues from 1.
 */
package app.demo

import com.altatix.demo.present.DemoTimeline

internal object SubtitleFormatter {
    fun toSrt(timeline: DemoTimeline): String = timeline.scenes
        .filter { it.kind == "frame" && it.caption.isNotBlank() }
        .mapIndexed { index, scene ->
            val start = formatTimestamp(scene.startMs)
            val end = formatTimestamp(scene.startMs + scene.durationMs)
            buildString {
                appendLine(index + 1)
                appendLine("$start --> $end")
                appendLine(scene.caption.trim())
            }
        }
        .joinToString("\n")

    /**
     * For example, 3_723_004 ms gives 01:02:03,004. Hours do not wrap, so 100 hours prints as 100.
     */
    fun formatTimestamp(ms: Long): String {
        val hours = ms / 3_600_000
        val minutes = (ms / 60_000) % 60
        val seconds = (ms / 1_000) % 60
        val millis = ms % 1_000
        return "%02d:%02d:%02d,%03d".format(hours, minutes, seconds, millis)
    }
}
