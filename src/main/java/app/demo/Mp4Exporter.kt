package app.demo

import com.altatix.demo.export.ExportedFile
import com.altatix.demo.present.DemoTimeline
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Renders the demo's frames to an H.264 MP4 through an FFmpeg process, and writes
 * an SRT subtitle file and a PNG poster next to it.
 */
class Mp4Exporter(
    /** Defaults to half the processors, clamped to 1..4. */
    private val threadCount: Int = (Runtime.getRuntime().availableProcessors() / 2).coerceIn(1, 4),
    /** Locates the FFmpeg binary; null when it is not installed. */
    private val ffmpegPathProvider: () -> Path? = { FfmpegLocator.findFfmpeg() },
) : TimelineExporter {
    override fun getFormat(): String = "mp4"

    init {
        // This guards values passed explicitly, since the default is already at least 1.
        require(threadCount >= 1) { "The encoder needs at least one thread." }
    }

    override suspend fun exportTimeline(
        timeline: DemoTimeline,
        videoPath: Path,
        outputDir: Path,
    ): List<ExportedFile> {
        val ffmpegPath =
            ffmpegPathProvider()
                ?: throw CodedException(
                    503,
                    "Demos need FFmpeg for their video, pictures and MP4, and it is not installed. " +
                        "Install it from Demo Studio (Install FFmpeg), or on macOS with brew install ffmpeg, " +
                        "or set WTFCODE_FFMPEG to its path, then try again.",
                )

        val frames = FrameRenderer(timeline, videoPath)
        // Encoding goes to a separate name, so a failed run never leaves a partial demo.mp4.
        val part = outputDir.resolve("demo.part.mp4")
        val errorLog = outputDir.resolve("ffmpeg.log")
        // Starting the process blocks, so it runs interruptibly on the IO dispatcher.
        val process =
            runInterruptible(Dispatchers.IO) { startFfmpeg(ffmpegPath, timeline, outputPath = part, logPath = errorLog) }
        // Set once the encoder has exited after a full feed. Both the cancellation watcher and the
        // outer finally read it, so they never kill a finished process.
        val pipeCompleted = AtomicBoolean(false)
        try {
            coroutineScope {
                // Kills the encoder if this scope is cancelled before the pipe completes.
                val cancellation =
                    launch {
                        try {
                            awaitCancellation()
                        } finally {
                            // Killing the encoder also unblocks a stalled stdin write or waitFor
                            // on the IO thread.
                            if (!pipeCompleted.get()) process.destroyForcibly()
                        }
                    }

                // Feed raw bgr24 frames to the encoder's stdin, then wait for it to exit.
                val code =
                    withContext(Dispatchers.IO) {
                        // Integer division drops any partial frame; 2500 ms at 30 fps gives 75
                        // frames.
                        val totalFrames = timeline.durationMs * timeline.fps / 1000
                        process.outputStream.buffered(1024 * 1024).use { stdin ->
                            for (i in 0 until totalFrames) {
                                // Check for cancellation between frames.
                                ensureActive()
                                // The frame timestamp is truncated to whole milliseconds; frame 45
                                // at 30 fps renders at 1500 ms.
                                stdin.write(frames.render(i * 1000 / timeline.fps))
                            }
                        }
                        // Waiting for the encoder to exit blocks, so it runs interruptibly.
                        runInterruptible { process.waitFor() }
                    }
                // This must be set before the watcher is cancelled, or its finally would kill the
                // encoder that has already exited.
                pipeCompleted.set(true)
                cancellation.cancel()
                if (code != 0) {
                    // An unreadable log gives an empty message rather than hiding the exit code.
                    val log = runCatching { Files.readString(errorLog) }.getOrDefault("")
                    FfmpegExporter.fail("the video", code, log)
                }
            }

            return runInterruptible(Dispatchers.IO) {
                packageOutputs(outputDir, part, timeline, errorLog, frames)
            }
        } finally {
            // This covers failures between start and exit, such as a broken pipe or a failed exit
            // code, so no encoder is left running.
            if (!pipeCompleted.get()) process.destroyForcibly()
            // After a successful move the part file is already gone, so this only cleans up failed
            // runs.
            runCatching { Files.deleteIfExists(part) }
        }
    }

    private fun startFfmpeg(
        ffmpegPath: Path,
        timeline: DemoTimeline,
        outputPath: Path,
        logPath: Path,
    ): Process =
        ProcessBuilder(
            ffmpegPath.toString(),
            "-hide_banner",
            "-loglevel", "error",
            "-y",
            // raw frames from stdin
            "-f", "rawvideo",
            "-pix_fmt", "bgr24",
            "-s", "${timeline.width}x${timeline.height}",
            "-r", timeline.fps.toString(),
            "-i", "-",
            // H.264; +faststart puts the index at the start of the file.
            "-c:v", "libx264",
            "-threads", threadCount.toString(),
            "-preset", "veryfast",
            "-crf", "20",
            "-pix_fmt", "yuv420p",
            "-movflags", "+faststart",
            // No audio track.
            "-f", "mp4",
            outputPath.toString(),
        ).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(logPath.toFile())
            .start()

    private fun packageOutputs(
        outputDir: Path,
        partPath: Path,
        timeline: DemoTimeline,
        logPath: Path,
        frames: FrameRenderer,
    ): List<ExportedFile> {
        val mp4 = outputDir.resolve("demo.mp4")
        // Replaces any earlier demo.mp4 in one step.
        Files.move(partPath, mp4, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)

        val srt = outputDir.resolve("demo.srt")
        Files.writeString(srt, SubtitleFormatter.toSrt(timeline))

        // The poster is taken at the start of the first "frame" scene, or at time 0.
        val poster = outputDir.resolve("poster.png")
        val posterTimeMs = timeline.scenes.firstOrNull { it.kind == "frame" }?.startMs ?: 0L
        frames.saveFrame(posterTimeMs, poster)

        // The log is removed only on success, so a failed run keeps it.
        Files.deleteIfExists(logPath)
        return listOf(
            ExportedFile("mp4", mp4),
            ExportedFile("srt", srt),
            ExportedFile("poster", poster),
        )
    }
}
