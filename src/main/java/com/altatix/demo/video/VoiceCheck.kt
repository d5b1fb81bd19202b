package com.altatix.demo.video

import app.demo.SpeechService
import app.demo.VoiceException
import app.demo.WorkHandle
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reads the spoken lines of one demo aloud and, when transcription is available, also checks what was heard against what was written.
 *
 * The transcript of what was actually said is stored on the line as heard, and the line that was read as heardOf, so later
 * runs have something to compare.
 */
internal class VoiceCheck(
    private val passRequested: AtomicBoolean,
    private val demos: VideoDemos,
    private val path: Path,
    private val demoId: String,
    private val voiceService: SpeechService,
) {
    /** @throws CancellationException when cancelled mid-read; an open work item is withdrawn first. */
    suspend operator fun invoke() {
        // Kept across passes so all passes share one work item. It is begun only when something
        // must be read aloud; checking alone opens none.
        var handle: WorkHandle? = null

        try {
            // Repeats as long as a new pass has been requested meanwhile.
            while (passRequested.getAndSet(false)) {
                // A demo that cannot be read ends the passes; a cancellation still ends the read as
                // cancelled, not as done.
                val current = runCatching { demos.demoStore.getDemo(path, demoId) }
                    .onFailure { if (it is CancellationException) throw it }.getOrNull() ?: break

                // Without a voice there is nothing to read with.
                val voice = current.voice ?: break

                val lines = current.scenes.filter { it.spoken().isNotBlank() }

                // Lines that have no recording in this voice yet.
                val unspeakable = lines.filter { voiceService.find(voice, it.spoken()) == null }

                // Lines whose transcript differs from the script, checked only when transcription is available.
                val unheard = when {
                    // A line whose transcript still differs stays in this list and is transcribed
                    // again on each pass.
                    demos.check.available -> lines.filter { it.heardOf != it.spoken() }
                    else -> emptyList()
                }

                // Continue, not break: the loop test runs again, so a pass requested meanwhile
                // still runs, and the loop ends otherwise.
                if (unspeakable.isEmpty() && unheard.isEmpty()) continue

                if (handle == null && unspeakable.isNotEmpty()) {
                    handle = demos.notifier.begin(
                        Work(
                            kind = "demo-voice",
                            title = "Voice · " + current.title,
                            context = path.toString(),
                            anchor = Link.forDemo(demoId),
                        )
                    )
                }

                // All missing recordings are made before any check, so lines read aloud in this
                // pass can be found and checked below.
                unspeakable.forEachIndexed { index, line ->
                    // Point the label at the current line before composing.
                    demos.pendingTexts[demoId] = (
                        "Reading line ${index + 1} of ${unspeakable.size} aloud in the narrator's " +
                            "voice"
                        )

                    demos.loadResponses(path)

                    voiceService.synthesize(voice, line.spoken())
                }

                unheard.forEachIndexed { index, line ->
                    demos.pendingTexts[demoId] = (
                        "Checking line ${index + 1} of ${unheard.size}: listening to it and " +
                            "comparing with what was written"
                        )

                    demos.loadResponses(path)

                    val spoken = line.spoken()

                    // No recording yet, so there is nothing to compare.
                    val take = voiceService.find(voice, spoken) ?: return@forEachIndexed

                    val heard = try {
                        demos.check.extract(spoken, take.file)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A failed transcription is reported and the line skipped.
                        demos.phaseLabels[demoId] = (
                            "The voice could not be checked against the script " +
                                "(${e.message ?: e.javaClass.simpleName})."
                            )

                        return@forEachIndexed
                    }

                    // Store the transcript on the line.
                    demos.demoStore.updateDemo(path, demoId) { file ->
                        file.replaceSceneSpeech(
                            scene = line,
                            spoken = spoken,
                            heard = heard,
                        )
                    }
                }
            }

            handle?.done("Every line is read aloud.")
        } catch (e: CancellationException) {
            handle?.cancel()
            throw e
        } catch (e: VoiceException) {
            // The engine's own message is shown when it gives one.
            val message = e.message ?: "The lines could not be read aloud (${e.javaClass.simpleName})."

            demos.phaseLabels[demoId] = message
            // A failure before any work item was begun still gets one to fail. The demo title is
            // out of scope here, so a plain title is used.
            val h = handle ?: demos.notifier.begin(
                Work(
                    kind = "demo-voice",
                    title = "Voice",
                    context = path.toString(),
                    anchor = Link.forDemo(demoId),
                )
            )

            h.fail(message)
        } catch (e: Exception) {
            val message = "The lines could not be read aloud " +
                "(${e.javaClass.simpleName})."

            demos.phaseLabels[demoId] = message
            val h = handle ?: demos.notifier.begin(
                Work(
                    kind = "demo-voice",
                    title = "Voice",
                    context = path.toString(),
                    anchor = Link.forDemo(demoId),
                )
            )

            h.fail(message)
        } finally {
            // Runs on every exit, so the demo is never left marked as started.
            demos.busyFlags.remove(demoId)
            demos.pendingTexts.remove(demoId)

            // runCatching keeps a failed refresh from replacing the exception already leaving this
            // method.
            if (demos.workspace() == path) {
                runCatching { demos.loadResponses(path) }
            }
        }
    }

    /**
     * Sets what was heard for the line that was read, matched by id AND by the line that was read.
     */
    private fun DemoFile.replaceSceneSpeech(scene: SceneFile, spoken: String, heard: String?): DemoFile =
        copy(scenes = scenes.map { candidate ->
            when {
                // Matching on the spoken text as well as the id means a transcript is not written
                // onto a line whose script was edited after it was read.
                candidate.id == scene.id && candidate.spoken() == spoken -> {
                    candidate.copy(heard = heard, heardOf = spoken)
                }
                else -> candidate
            }
        })

}
