package com.altatix.demo.video.render

import app.demo.FfmpegExporter
import app.demo.SceneEncoder
import app.demo.SubtitleFormatter
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Makes a narrated demo's MP4: each scene is encoded on its own (and kept, so an unchanged scene
 * is not encoded again), then the scenes are joined with each scene's voice at its place, and the
 * lines become subtitles.
 */
object DemoMp4 {
    /** A line said from [atMs] to [endMs] of the video. */
    data class Said(val text: String, val atMs: Long, val endMs: Long)

    /** How many scenes this render had to encode. */
    data class Result(val encoded: Int)

    suspend fun render(
        ffmpeg: Path,
        source: Path,
        videoWidth: Int,
        videoHeight: Int,
        scenes: List<SceneCut>,
        speech: List<Said>,
        exportDir: Path,
        scenesDir: Path,
        newStep: suspend (String, Path) -> Unit,
    ): Result {
        // H.264 in 4:2:0 needs even sizes.
        val width = (if (videoWidth > 0) videoWidth else 1280) / 2 * 2
        val height = (if (videoHeight > 0) videoHeight else 720) / 2 * 2
        runInterruptible(Dispatchers.IO) { Files.createDirectories(scenesDir) }
        var encoded = 0
        val parts = scenes.filter { it.frames > 0 }.map { cut ->
            val file = scenesDir.resolve(SceneEncoder.cacheKey(source, width, height, cut) + ".ts")
            if (!Files.isRegularFile(file)) {
                newStep(cut.id, file)
                SceneEncoder.encodeScene(ffmpeg, source, width, height, cut, file, THREADS)
                encoded++
            }
            cut to file
        }
        require(parts.isNotEmpty()) { "The demo has no scene to show." }

        val list = runInterruptible(Dispatchers.IO) {
            Files.writeString(
                exportDir.resolve("scenes.txt"),
                parts.joinToString("") { (_, file) -> "file '${file.toAbsolutePath()}'\n" },
            )
        }
        val voiced = parts.mapNotNull { (cut, _) -> cut.audio?.let { it to cut.atMs } }
        val arguments = buildList {
            addAll(listOf("-f", "concat", "-safe", "0", "-i", list.toString()))
            voiced.forEach { (audio, _) -> addAll(listOf("-i", audio.toString())) }
            if (voiced.isEmpty()) {
                addAll(listOf("-map", "0:v"))
            } else {
                // Each voice starts at its scene's place; amix lays them over one silence.
                val delays = voiced.mapIndexed { i, (_, atMs) -> "[${i + 1}:a]adelay=delays=$atMs:all=1[a$i]" }
                val mix = voiced.indices.joinToString("") { "[a$it]" } + "amix=inputs=${voiced.size}:normalize=0[a]"
                addAll(listOf("-filter_complex", (delays + mix).joinToString(";"), "-map", "0:v", "-map", "[a]", "-c:a", "aac"))
            }
            addAll(listOf("-c:v", "copy", "-movflags", "+faststart", "-f", "mp4"))
        }
        val part = exportDir.resolve("demo.part.mp4")
        try {
            FfmpegExporter.export(ffmpeg, arguments, part)
            runInterruptible(Dispatchers.IO) {
                Files.move(part, exportDir.resolve("demo.mp4"), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                Files.writeString(exportDir.resolve("demo.srt"), toSrt(speech))
            }
        } finally {
            runInterruptible(Dispatchers.IO) {
                Files.deleteIfExists(part)
                Files.deleteIfExists(list)
            }
        }
        return Result(encoded)
    }

    fun toSrt(speech: List<Said>): String = speech.mapIndexed { index, said ->
        "${index + 1}\n${SubtitleFormatter.formatTimestamp(said.atMs)} --> ${SubtitleFormatter.formatTimestamp(said.endMs)}\n${said.text.trim()}\n"
    }.joinToString("\n")

    private val THREADS = (Runtime.getRuntime().availableProcessors() / 2).coerceIn(1, 4)
}
