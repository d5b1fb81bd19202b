/*
 * Builds one self-contained demo.html from a bundled player template. Each distinct scene image is
 * read from the recording directory and inlined as a base64 data URL. The timeline and the image
 * map are then serialized to JSON and substituted into the template. The page is written to a
 * temporary file and moved into place.
 */
package app.demo

import com.altatix.client.Json
import com.altatix.demo.export.ExportedFile
import com.altatix.demo.present.DemoTimeline
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal class HtmlExporter : TimelineExporter {
    override fun getFormat() = "html"

    override suspend fun exportTimeline(
        timeline: DemoTimeline,
        recordingDir: Path,
        outputDir: Path,
    ): List<ExportedFile> = runInterruptible(Dispatchers.IO) {
        // The template comes from the classpath. If the resource is absent, the export fails.
        val template = HtmlExporter::class.java.getResourceAsStream("/demo/player.html")
            ?.use { String(it.readAllBytes(), Charsets.UTF_8) }
            ?: throw IllegalArgumentException("The demo player is missing from the build.")

        val recordingRoot = recordingDir.normalize()
        val images = buildMap {
            timeline.scenes
                .mapNotNull { scene -> scene.image }
                .distinct()
                .forEach { image ->
                    val source = recordingRoot.resolve(image).normalize()
                    // Normalizing before the startsWith check rejects image paths such as
                    // "../x.png" that escape the recording directory.
                    if (!source.startsWith(recordingRoot)) {
                        throw IllegalArgumentException("A frame lies outside its recording.")
                    }
                    // The type is chosen by case-sensitive extension only. For example, "a.JPG" or
                    // "a.webp" is labelled image/png.
                    val mime = if (source.fileName.toString().endsWith(".jpg") || source.fileName.toString().endsWith(".jpeg")) "image/jpeg" else "image/png"
                    val encoded = Base64.getEncoder().encodeToString(Files.readAllBytes(source))
                    put(image, "data:$mime;base64,$encoded")
                }
        }

        val data = Json.write(
            mapOf(
                "timeline" to timeline,
                "images" to images,
            ),
        )
        val html = template
            .replace("__TITLE__", escapeHtml(timeline.title))
            .replace("\"__DATA__\"", escapeScript(data))

        val output = outputDir.resolve("demo.html")
        // The temporary file is created in the same directory, so the atomic move stays on one
        // filesystem and readers never see a partial demo.html.
        val temporary = Files.createTempFile(outputDir, "demo-", ".html")
        Files.writeString(temporary, html)
        Files.move(temporary, output, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        listOf(
            ExportedFile(
                format = getFormat(),
                path = output,
            ),
        )
    }

    companion object {
        /**
         * The ampersand is replaced first so that the entities added afterwards are not escaped
         * twice.
         */
        fun escapeHtml(value: String): String = value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")

        /**
         * Turning <, > and & into unicode escapes keeps a "</script>" inside the data from ending
         * the script element. U+2028 and U+2029 are escaped because older JavaScript treats them
         * as line terminators inside string literals.
         */
        fun escapeScript(value: String): String = value
            .replace("<", "\\u003c")
            .replace(">", "\\u003e")
            .replace("&", "\\u0026")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
    }
}
