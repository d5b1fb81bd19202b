package app.demo

import com.altatix.client.Json
import com.altatix.client.response.VideoDemoResponse
import com.altatix.speech.Speech
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * A narrated demo as a web page: the take's video, with each scene's line shown and its voice
 * played at its time.
 */
object DemoPageExporter {
    /** The name the take's video has beside the page. */
    fun videoFileName(video: Path): String = "video." + video.fileName.toString().substringAfterLast('.', "mp4")

    /** "Create an Order!" gives "create-an-order"; a title with no letters or digits gives "demo". */
    fun slugify(title: String): String =
        title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(60).ifEmpty { "demo" }

    fun renderHtml(response: VideoDemoResponse, videoFileName: String): String {
        // The page plays the take itself, not the edited timeline, so a line shows from its scene's
        // first part of the take to the end of its last; a hold shows no more of the take.
        val parts = response.timeline?.segments.orEmpty().filter { !it.hold }.groupBy { it.scene }
        val scenes = response.scenes.map { scene ->
            val own = parts[scene.id].orEmpty()
            val atMs = own.minOfOrNull { it.fromMs } ?: 0
            val untilMs = own.maxOfOrNull { it.fromMs + it.lengthMs } ?: 0
            mapOf("id" to scene.id, "line" to scene.voice, "atMs" to atMs, "untilMs" to untilMs)
        }
        val data = HtmlExporter.escapeScript(Json.write(scenes))
        val title = HtmlExporter.escapeHtml(response.title)
        return """
            <!doctype html>
            <html lang="en">
            <head><meta charset="utf-8"><title>$title</title>
            <style>
              body { margin: 0; background: #0f1117; color: #e8ebf2; font-family: sans-serif; }
              main { max-width: 1100px; margin: 0 auto; padding: 24px; }
              video { width: 100%; border-radius: 8px; background: #000; }
              #line { min-height: 3em; margin-top: 16px; font-size: 20px; text-align: center; }
            </style></head>
            <body><main>
              <h1>$title</h1>
              <video id="video" src="${HtmlExporter.escapeHtml(videoFileName)}" controls playsinline></video>
              <p id="line"></p>
            </main>
            <script>
              const scenes = $data;
              const video = document.getElementById("video");
              const line = document.getElementById("line");
              const voice = new Audio();
              let shown = null;
              video.addEventListener("timeupdate", () => {
                const ms = video.currentTime * 1000;
                const scene = scenes.find(s => ms >= s.atMs && ms < s.untilMs) || null;
                if (scene === shown) return;
                shown = scene;
                line.textContent = scene ? scene.line : "";
                if (scene && !video.paused) { voice.src = "audio/" + scene.id + ".wav"; voice.play().catch(() => {}); }
              });
              video.addEventListener("pause", () => voice.pause());
            </script>
            </body>
            </html>
        """.trimIndent() + "\n"
    }

    /** Writes [zip]: index.html, the take's video and each scene's voice as audio/<scene>.wav. */
    fun export(response: VideoDemoResponse, video: Path, zip: Path, audio: Map<String, Speech>): Path {
        val name = videoFileName(video)
        Files.createDirectories(zip.toAbsolutePath().parent)
        // Written beside the target and moved over it, so a half-written zip is never served.
        val part = Files.createTempFile(zip.toAbsolutePath().parent, ".page-", ".zip")
        try {
            ZipOutputStream(Files.newOutputStream(part)).use { out ->
                out.putNextEntry(ZipEntry("index.html"))
                out.write(renderHtml(response, name).toByteArray())
                out.putNextEntry(ZipEntry(name))
                Files.copy(video, out)
                for ((scene, speech) in audio) {
                    out.putNextEntry(ZipEntry("audio/$scene.wav"))
                    Files.copy(speech.file, out)
                }
            }
            return Files.move(part, zip, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            Files.deleteIfExists(part)
        }
    }
}
