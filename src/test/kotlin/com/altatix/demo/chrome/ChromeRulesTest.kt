/*
 * Checks conversion rules that need no server: ChromeScript.convert turning a posted flow into a
 * script with one scene per page, ChromeDemo.build turning steps and pictures into a captioned
 * demo, FreezeStillDetector.parseStills reading ffmpeg freezedetect lines, and which posted shots
 * ChromeFlows.record keeps. Only the last test needs a Workspace and a coroutine.
 */
package com.altatix.demo.chrome

import app.demo.FreezeStillDetector
import app.demo.Notifier
import app.demo.Workspace
import com.altatix.demo.video.timeline.Still
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class ChromeRulesTest {
    @Test
    fun `a recording converts to one scene per page, without secrets, with a note`() {
        val flow = recordedFlow(null)
        // Six steps in all: the appended secret fill on /login and the scroll on /orders are
        // counted in the summary, but neither becomes a scene step; both secret fills still give a
        // single note.
        val converted = ChromeScript.convert(flow.copy(steps = flow.steps + flow.steps[1].copy(secret = true) + flow.steps[3].copy(action = "scroll")))
        assertEquals(listOf("Sign in" to 2, "Orders" to 1), converted.script.scenes.map { it.title to it.steps.size })
        assertEquals("Sign in", converted.script.scenes[0].focus!!.name)
        assertEquals("Recorded in Chrome: 6 steps on localhost.", converted.script.summary)
        assertEquals(1, converted.notes.size)
        // 31 pages with blank titles: each scene takes its path as its title, and pages past the
        // thirtieth are dropped, with a closing note.
        val pages = ChromeScript.convert(flow.copy(steps = (0 until 31).map { flow.steps[0].copy(url = "http://localhost:5173/p$it", pageTitle = "") }))
        assertEquals(30, pages.script.scenes.size)
        assertEquals("/p0", pages.script.scenes[0].title)
        assertEquals("Only the first 30 pages were kept; the rest were left out.", pages.notes.last())
    }

    @Test
    fun `a demo of pictures groups steps by path and closes on where the last step leads`() {
        val flow = recordedFlow(null)
        val pictures = flow.steps.indices.map { Path.of("$it.jpg") }
        // Without the last step, the three /login steps make s1, and the click's afterUrl adds s2,
        // whose caption names where it leads.
        val built = ChromeDemo.build(flow.copy(steps = flow.steps.dropLast(1)), pictures)
        assertEquals(listOf("s1", "s2"), built.script.scenes.map { it.id })
        // Caption parts are joined with commas and "then", and the secret fill's value is not
        // quoted.
        assertEquals("Type “ada@example.com” in “Email”, fill in “Password”, then click “Sign in”", built.script.scenes[0].caption)
        assertEquals("Where it leads: /orders", built.script.scenes[1].caption)
        // The sign-in click left the page, so the scene's picture is the last step that stayed on it.
        assertEquals(Path.of("1.jpg"), built.frames[0].picture)
        // When only the last step has a picture, one scene remains, and since that step has no
        // afterUrl no closing scene follows.
        assertEquals(listOf("s1"), ChromeDemo.build(flow, listOf(null, null, null, Path.of("3.jpg"))).script.scenes.map { it.id })
    }

    @Test
    fun `freeze reports become stills`() {
        val log = """
            lavfi.freezedetect.freeze_start: 1.2
            lavfi.freezedetect.freeze_end: 2.5
            lavfi.freezedetect.freeze_end: 3.0
            lavfi.freezedetect.freeze_start: 4
            lavfi.freezedetect.freeze_start: 5.5
        """.trimIndent()
        // Traced: start 1.2 and end 2.5 give 1 200 to 2 500; the end at 3.0 has no open start and
        // is ignored; the start at 5.5 replaces the open one at 4, and with no end it runs to the
        // 7 000 ms length.
        assertEquals(listOf(Still(1_200, 2_500), Still(5_500, 7_000)), FreezeStillDetector.parseStills(log, 7_000))
        // A start at 9 s, past the 7 000 ms length, yields no still.
        assertEquals(emptyList(), FreezeStillDetector.parseStills("lavfi.freezedetect.freeze_start: 9", 7_000))
    }

    @Test
    fun `only a JPEG data URL of at most three million characters is kept as a shot`() = runBlocking {
        Workspace().use { ws ->
            val flows = ChromeFlows({ ws.home }, { ws.folder }, { emptyList() }, Notifier.create(), { null })
            val flow = recordedFlow(null)
            val steps = listOf(
                flow.steps[0],
                flow.steps[1].copy(shot = "data:image/png;base64,AAAA"),
                flow.steps[2].copy(shot = "data:image/jpeg;base64," + "A".repeat(3_000_000)),
                flow.steps[3].copy(shot = "data:image/jpeg;base64,@@@"),
            )
            // Only the first shot is kept: the second is PNG, the third is over three million
            // characters once its prefix is counted, and the fourth is not valid base64.
            assertEquals(listOf(true, false, false, false), flows.record(flow.copy(steps = steps)).shots.map { it != null })
        }
    }
}
