package app.demo

import com.altatix.demo.video.render.Placed
import com.altatix.demo.video.render.SceneCut
import com.altatix.demo.video.render.Shown
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Comparator
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Turns one [SceneCut] into an H.264 transport stream.
 *
 * The pipeline for a scene, all inside ffmpeg:
 *   1. trim the source to the scene's range, normalize its frame rate (30 FPS) and size,
 *   2. collapse the kept frames into the scene's segments (trim+tpad concat, see below),
 *   3. composite the shown objects (rings, boxes) from a PNG concat stream,
 *   4. composite the shown text from a second PNG concat stream,
 *   5. apply the camera move,
 *   6. encode with libx264 (`-preset slow`, CRF 16, GOP 60) and mux to MPEG-TS.
 *
 * In step 2 a held segment is ONE frame stretched with tpad to the segment's length.
 */
object SceneEncoder {
    /**
     * What, besides the identity of the source, decides the encoded bytes.
     *
     * The recipe version has to be bumped whenever [encodeScene] changes in a way that changes the
     * output.
     */
    fun cacheKey(source: Path, outW: Int, outH: Int, cut: SceneCut): String {
        val input = buildString {
            append("x264-slow-crf16-v2|")
            // A source replaced in place changes the key only through its size or modification
            // time.
            append("${source.toAbsolutePath()}|${Files.size(source)}|${Files.getLastModifiedTime(source).toMillis()}|")
            append("${outW}x$outH")
            // The whole timing, not just the length.
            for (s in cut.segments) append("|s${s.fromFrame},${s.frames},${s.hold}")
            for (o in cut.shown) append("|o${o.from},${o.until},${o.text},${o.ring},${o.box}")
            append("|e${cut.effect}")
            for (m in cut.camera) append("|c$m") // camera is filtergraph state, not a PNG input
        }
        // 32 hex characters keep 128 bits of the digest.
        return MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)
    }

    suspend fun encodeScene(
        ffmpeg: Path,
        source: Path,
        width: Int,
        height: Int,
        cut: SceneCut,
        output: Path,
        encoderThreads: Int,
    ) {
        require(cut.frames > 0) { "A scene with nothing to show is not encoded." }
        val workdir = runInterruptible(Dispatchers.IO) {
            // The temp dir sits beside the output, so the final atomic move stays on one
            // filesystem.
            Files.createTempDirectory(output.toAbsolutePath().parent, ".scene-")
        }
        try {
            // Seek to 45 frames (1.5 s) before the first kept source frame; `-t` reads on until
            // 30 frames past the last one.
            val firstSourceFrame = cut.segments.minOf { it.fromFrame }
            // Clamped so the seek never goes before the start of the source; a first kept frame of
            // 100 seeks to frame 55, 1.833333 s.
            val startOutput = (firstSourceFrame - 45).coerceAtLeast(0)
            // A held segment needs only its single still, not its full length.
            val endOutput = cut.segments.maxOf { it.fromFrame + if (it.hold) 1 else it.frames }
            // Example: start 55, a played segment from 100 for 60 frames gives end 160 and reads
            // 160 - 55 + 30 = 135 frames, 4.5 s.
            val inputDuration = endOutput - startOutput + 30
            val outputDuration = cut.frames
            val renderer = ImageOverlay(width, height, cut.effect)
            val (mediaConcat, textConcat) = runInterruptible(Dispatchers.IO) {
                renderLayers(cut, workdir, renderer)
            }

            // ONE scaled tick fans out to every segment; each segment then takes just its frames.
            val segmentChains = cut.segments.mapIndexed { index, segment ->
                val from = segment.fromFrame - startOutput
                if (segment.hold) {
                    // The still is frame [from]; tpad clones it for the rest of the segment.
                    "[s$index]trim=start_frame=$from:end_frame=${from + 1},setpts=PTS-STARTPTS," +
                        "tpad=stop_mode=clone:stop=${segment.frames - 1}[p$index]"
                } else {
                    "[s$index]trim=start_frame=$from:end_frame=${from + segment.frames},setpts=PTS-STARTPTS[p$index]"
                }
            }
            // A filtergraph output pad can be consumed only once, so the scaled stream is split
            // into one branch per segment.
            val split = "[0:v]fps=30:start_time=0," +
                "scale=$width:$height:flags=lanczos+accurate_rnd,setsar=1," +
                "split=${segmentChains.size}${(0 until segmentChains.size).joinToString("") { "[s$it]" }}"
            // `eof_action=pass`: once an overlay concat stream ends, the main video passes through.
            val filterComplex = buildString {
                append(split).append(';')
                append(segmentChains.joinToString(";")).append(';')
                append((0 until segmentChains.size).joinToString("") { "[p$it]" })
                append("concat=n=${segmentChains.size}:v=1:a=0[v];")
                // Resets the overlay stream to time 0 so it lines up with the concatenated video.
                append("[1:v]setpts=PTS-STARTPTS,format=rgba[m];")
                append("[v][m]overlay=0:0:eof_action=pass:format=auto")
                // The camera filter runs after the object overlay and before the text overlay, so
                // rings and boxes move with the picture while text stays put.
                if (cut.camera.isNotEmpty()) append(",").append(cameraFilter(cut.camera, width, height))
                append("[vm];[2:v]setpts=PTS-STARTPTS,format=rgba[c];[vm][c]overlay=0:0:eof_action=pass:format=auto,format=yuv420p[out]")
            }

            val rawScene = workdir.resolve("scene.ts")
            val arguments = listOf(
                "-ss", formatSeconds(startOutput),
                "-t", formatSeconds(inputDuration),
                "-i", source.toString(),
                "-f", "concat", "-safe", "0", "-i", mediaConcat.toString(),
                "-f", "concat", "-safe", "0", "-i", textConcat.toString(),
                "-filter_complex", filterComplex,
                "-map", "[out]",
                "-an",
                "-frames:v",
                outputDuration.toString(),
                "-c:v", "libx264",
                "-threads",
                encoderThreads.toString(),
                "-preset", "slow",
                "-crf", "16",
                "-g", "60",
                "-f", "mpegts",
            )

            FfmpegExporter.export(ffmpeg, arguments, rawScene)
            // The finished stream is moved into place in one step, so the output path never holds
            // a partial file.
            runInterruptible(Dispatchers.IO) { moveFile(rawScene, output) }
        } finally {
            // Runs on success and failure alike; after the move only the PNGs and lists remain.
            runInterruptible(Dispatchers.IO) { deleteRecursively(workdir) }
        }
    }

    /**
     * Writes an ffconcat list of rendered PNGs, each shown for its span of output frames at
     * 30 FPS. Returns the list path; the PNGs are written beside it.
     */
    private fun writeConcatList(cut: SceneCut, workdir: Path, prefix: String, render: (FrameSpec) -> Path): Path {
        // With nothing shown, one entry spans the whole scene, so each overlay input still has a
        // frame and a list is never empty.
        val shownFrames = cut.shown.ifEmpty { listOf(Shown(0, cut.frames)) }
        val frames = shownFrames.mapIndexed { index, shown ->
            render(FrameSpec("$prefix$index.png", shown.from, shown.until, shown.text, shown.ring, shown.box)) to
                (shown.until - shown.from)
        }
        val list = buildString {
            append("ffconcat version 1.0\n")
            frames.forEach { (png, hold) -> append("file '${png.fileName}'\nduration ${formatSeconds(hold)}\n") }
            // The concat demuxer ignores the duration of the final entry, so the last PNG is
            // listed once more to make its span last.
            append("file '${frames.last().first.fileName}'\n")
        }
        val listFile = workdir.resolve("$prefix.txt")
        Files.writeString(listFile, list)
        return listFile
    }

    /**
     * The camera move as a zoompan filter: smoothstep ease at both ends, expressed with `on`, the
     * output frame number. Where no move is active, the view stays centred.
     */
    fun cameraFilter(moves: List<SceneCut.Move>, width: Int, height: Int): String {
        val zoom = "1" + moves.joinToString("") { zoomTerm(it) }
        val active = moves.joinToString("+") { betweenTerm(it) }
        val x = moves.joinToString("+") { xPanTerm(it) } + "+(1-($active))*0.5"
        val y = moves.joinToString("+") { yPanTerm(it) } + "+(1-($active))*0.5"
        // Commas inside expressions are escaped because a bare comma ends a filter in the graph;
        // clip keeps the zoomed view inside the frame.
        return "zoompan=z='$zoom':x='clip(($x)*iw-iw/zoom/2\\,0\\,iw-iw/zoom)':" +
            "y='clip(($y)*ih-ih/zoom/2\\,0\\,ih-ih/zoom)':d=1:s=${width}x$height:fps=30,setsar=1"
    }

    // Output frames at 30 FPS as seconds, with six decimals.
    private fun formatSeconds(outputFrame: Int): String = String.format(Locale.ROOT, "%.6f", outputFrame / 30.0)

    /**
     * Locale.ROOT keeps '.' as the decimal mark, which ffmpeg expressions require.
     */
    private fun formatDouble(value: Double): String = String.format(Locale.ROOT, "%.5f", value)

    private fun easeExpression(move: SceneCut.Move): String {
        val anchor = move.ease.coerceAtLeast(1)
        // t ramps 0 to 1 over `anchor` frames at each end and is 1 in between; the coercion keeps
        // a zero ease from dividing by zero. With from 0 and ease 15, frame 5 gives t = 0.333 and
        // a weight of 0.259.
        val t = "clip(min((on-${move.from})/$anchor\\,(${move.until - 1}-on)/$anchor)\\,0\\,1)"
        return "between(on\\,${move.from}\\,${move.until - 1})*$t*$t*(3-2*$t)"
    }

    private fun betweenExpression(move: SceneCut.Move): String =
        "between(on\\,${move.from}\\,${move.until - 1})"

    private fun zoomTerm(move: SceneCut.Move): String = "+(${formatDouble(move.zoom - 1)})*${easeExpression(move)}"
    private fun betweenTerm(move: SceneCut.Move): String = betweenExpression(move)
    private fun xPanTerm(move: SceneCut.Move): String = "${betweenExpression(move)}*${formatDouble(move.x)}"
    private fun yPanTerm(move: SceneCut.Move): String = "${betweenExpression(move)}*${formatDouble(move.y)}"

    private fun renderShownFrame(renderer: ImageOverlay, workdir: Path, frame: FrameSpec): Path =
        renderer.writePng(frame.toShown(text = null), workdir.resolve(frame.framePath))

    private fun renderTextFrame(renderer: ImageOverlay, workdir: Path, frame: FrameSpec): Path =
        renderer.writePng(Shown(frame.fromFrame, frame.untilFrame, frame.text), workdir.resolve(frame.framePath))

    private class FrameSpec(
        val framePath: String,
        val fromFrame: Int,
        val untilFrame: Int,
        val text: String?,
        val ring: Placed?,
        val box: Placed?,
    ) {
        fun toShown(text: String?): Shown = Shown(fromFrame, untilFrame, text, ring, box)
    }

    private fun renderLayers(cut: SceneCut, workdir: Path, renderer: ImageOverlay): Pair<Path, Path> =
        writeConcatList(cut, workdir, "m") { frame -> renderShownFrame(renderer, workdir, frame) } to
            writeConcatList(cut, workdir, "t") { frame -> renderTextFrame(renderer, workdir, frame) }

    private fun moveFile(source: Path, target: Path): Path =
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)

    private fun deleteFile(path: Path) {
        runCatching { Files.delete(path) }
    }

    private fun deleteRecursively(directory: Path) {
        Files.walk(directory).use { entries ->
            entries.sorted(Comparator.reverseOrder()).forEach(::deleteFile)
        }
    }
}
