/*
 * Exercises narration and export on VideoDemos through the Studio fixture: speaking each scene's
 * line in a chosen voice, exporting an MP4 with subtitles, and serving the page, a zip, a still of
 * the take and single files. Speech is written under the workspace's "speech" folder, and the
 * transcriber answers with the byte count it read, so a test can see that each spoken file was
 * heard. After every create, edit or export the tests wait with settled, because that work runs in
 * the background. The tests need ffmpeg and ffprobe, and the voicing test also needs espeak-ng.
 */
package com.altatix.demo.video

import app.demo.OptionalTool
import app.demo.SpeechService
import app.demo.Workspace
import app.demo.refusal
import com.altatix.client.request.VideoDemoCreate
import com.altatix.client.request.VideoDemoEdit
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class NarrationTest {
    /**
     * Always available, and answers with the size of the file it was given, so a scene's heard
     * text shows which file reached it.
     */
    private val transcriber = object : OptionalTool {
        override val available = true
        override suspend fun extract(name: String, path: Path): String = "heard ${Files.size(path)} bytes"
    }

    private fun Workspace.speech() = SpeechService(home.resolve("speech"))

    /**
     * csv=p=0 prints only the values, one line per entry, without section names; the trimmed text
     * is compared as a whole.
     */
    private fun ffprobe(file: Path, entries: String) =
        ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", file.toString())
            .start().inputStream.bufferedReader().readText().trim()

    @Test
    fun `reads every line aloud in the demo's voice and keeps what was heard`() = runBlocking {
        Workspace().use { ws ->
            Studio(ws, ai = true, speech = ws.speech(), check = transcriber).use { studio ->
                val demo = studio.settled(studio.demos.create(VideoDemoCreate(recording = studio.recording())).id)
                // espeak-ng lists "English_(Great_Britain)" by that name but does not take it with -v.
                for (voice in listOf("no-such-voice", "English_(Great_Britain)")) {
                    // An unknown voice and a name that espeak-ng lists but does not accept are
                    // both refused with 400.
                    assertEquals(400, refusal { studio.demos.editDemo(demo.id, VideoDemoEdit(voice = voice)) }.code)
                }
                // Setting a voice starts speaking each line in the background, and settled waits
                // for that to finish.
                studio.demos.editDemo(demo.id, VideoDemoEdit(voice = "en"))
                val voiced = studio.settled(demo.id)
                for (scene in voiced.scenes) {
                    // Every scene got audio longer than half a second.
                    assertTrue(scene.audioMs!! > 500, scene.id)
                    // Each scene's audio URL carries a v query parameter.
                    assertContains(scene.audio!!, "/audio/${scene.id}.wav?v=")
                    // The timeline holds each scene at least as long as its line.
                    assertTrue(scene.untilMs - scene.atMs >= scene.audioMs!!, scene.id)
                    assertTrue(scene.heard!!.startsWith("heard "), scene.id)
                }
                val wav = studio.demos.getSceneSpeechFile(demo.id, "step-1")
                // The served file starts with a RIFF header, as a WAV file does.
                assertEquals("RIFF", String(Files.readAllBytes(wav).copyOf(4)))
                // An unknown scene id gets 404.
                assertEquals(404, refusal { studio.demos.getSceneSpeechFile(demo.id, "nope") }.code)
            }
        }
    }

    @Test
    fun `exports the MP4 with the voice and subtitles, and reuses the scenes it encoded`() = runBlocking {
        Workspace().use { ws ->
            Studio(ws, ai = true, speech = ws.speech()).use { studio ->
                val text = studio.demos.create(VideoDemoCreate(source = "Open the orders"))
                studio.settled(text.id)
                // A demo written only from text has no take, so its export is refused with 409.
                assertEquals(409, refusal { studio.demos.exportMp4(text.id) }.code)
                val demo = studio.demos.create(VideoDemoCreate(recording = studio.recording()))
                studio.settled(demo.id)
                studio.demos.editDemo(demo.id, VideoDemoEdit(voice = "en"))
                studio.settled(demo.id)
                // exportMp4 returns at once in state "exporting", and the file is ready only after
                // settled.
                assertEquals("exporting", studio.demos.exportMp4(demo.id).state)
                val exported = studio.settled(demo.id)
                assertEquals(listOf("demo.mp4", "demo.srt"), exported.downloads.map { it.name })
                val mp4 = studio.demos.loadDemoPath(demo.id, "export/demo.mp4")
                // The file holds exactly one video stream followed by one audio stream.
                assertEquals("video\naudio", ffprobe(mp4, "stream=codec_type"))
                // The MP4 runs within 0.3 s of the demo's length.
                assertEquals(exported.lengthMs / 1000.0, ffprobe(mp4, "format=duration").toDouble(), 0.3)
                assertContains(Files.readString(mp4.resolveSibling("demo.srt")), "Type “ada@example.com” in “Email”.")
                // The first export reports encoding all 4 scenes.
                assertEquals("The MP4 and its subtitles are ready: 4 scenes encoded.", studio.notifier.works.last().message)
                studio.demos.exportMp4(demo.id)
                studio.settled(demo.id)
                // Exporting again with nothing changed gives the message without a count, so the
                // encoded scenes were reused.
                assertEquals("The MP4 and its subtitles are ready.", studio.notifier.works.last().message)
            }
            // A new Studio on the same workspace finds the demo stored earlier; without ffmpeg the
            // export is refused and says why.
            Studio(ws, ai = true, ffmpeg = { null }).use { studio ->
                assertContains(refusal { studio.demos.exportMp4(studio.demos.listDemos().first().id) }.message, "Demos need FFmpeg")
            }
        }
    }

    @Test
    fun `serves the demo's page, its zip, a still of the take and its files`() = runBlocking {
        Workspace().use { ws ->
            Studio(ws, ai = true, speech = ws.speech()).use { studio ->
                val demo = studio.demos.create(VideoDemoCreate(recording = studio.recording()))
                studio.settled(demo.id)
                studio.demos.editDemo(demo.id, VideoDemoEdit(voice = "en"))
                studio.settled(demo.id)
                val html = studio.demos.getDemoLink(demo.id)
                // The page refers to the video by a relative name, matching the layout inside the
                // zip.
                assertContains(html, "src=\"video.mp4\"")
                assertContains(html, "Type “ada@example.com” in “Email”.")
                // The zip holds the page, the video and one WAV per scene.
                ZipFile(studio.demos.renderVideo(demo.id).toFile()).use { zip ->
                    assertEquals(
                        setOf("index.html", "video.mp4", "audio/step-1.wav", "audio/step-2.wav", "audio/step-3.wav", "audio/step-4.wav"),
                        zip.entries().toList().map { it.name }.toSet(),
                    )
                }
                // The still is taken at the video's 320 width.
                assertEquals(320, ImageIO.read(studio.demos.exportClip(demo.id).toFile()).width)
                assertEquals("video.mp4", studio.demos.getRecordingFile(demo.id).fileName.toString())
                assertContains(Files.readString(studio.demos.loadDemoPath(demo.id, "index.html")), "<video")
                // A text-only demo has no rendered zip to serve.
                assertEquals("This demo has no page.zip yet.", refusal { studio.demos.loadDemoPath(studio.demos.create(VideoDemoCreate(source = "x")).id, "page.zip") }.message)
            }
        }
    }
}
