package app.demo

import com.altatix.demo.video.timeline.Still
import java.nio.file.Path

/**
 * Finds the moments of a recording in which nothing on screen changed.
 */
object FreezeStillDetector {
  private val FREEZE_PATTERN = Regex("""lavfi\.freezedetect\.freeze_(start|end):\s*([0-9.]+)""")

  /**
   * Decodes only the first video stream and discards the output; the stills come from ffmpeg's
   * log. Duration is in milliseconds.
   */
  suspend fun detectStills(
    ffmpeg: Path,
    video: Path,
    duration: Long,
  ): List<Still> =
    FfmpegExporter
      .record(
        ffmpeg = ffmpeg,
        args =
          listOf(
            "-i",
            video.toString(),
            "-map",
            "0:v:0",
            "-an",
            "-vf",
            // n: noise tolerance, d: shortest freeze in seconds
            "freezedetect=n=0.00001:d=1.3",
            "-f",
            "null",
            "-",
          ),
        dir = video.toAbsolutePath().parent,
      ).let { parseStills(it, duration) }

  /** The freeze reports of [freezedetect][FREEZE_PATTERN], read back into stills. */
  fun parseStills(
    log: String,
    duration: Long,
  ): List<Still> {
    val stills = mutableListOf<Still>()
    var opened: Long? = null
    for (report in FREEZE_PATTERN.findAll(log)) {
      val seconds = report.groupValues[2].toDoubleOrNull() ?: continue
      // Seconds become rounded milliseconds: 2.5 gives 2500.
      val moment = Math.round(seconds * 1_000)
      // A start replaces any earlier start that had no end.
      if (report.groupValues[1] == "start") {
        opened = moment
        continue
      }
      // An end with no open start is ignored, and an end not after its start gives no still.
      opened
        ?.let { start -> if (moment > start) stills += Still(fromMs = start, toMs = moment) }
      opened = null
    }
    // A video that ends frozen ends the last still at its end.
    opened?.let { start -> if (duration > start) stills += Still(fromMs = start, toMs = duration) }
    return stills
  }
}
