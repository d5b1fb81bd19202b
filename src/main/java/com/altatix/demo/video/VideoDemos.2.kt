package com.altatix.demo.video

import app.ApiException
import app.demo.DemoRepository
import app.demo.ReconcilerModel
import app.demo.ScriptWriter
import app.demo.SpeechService
import com.altatix.client.request.VideoDemoEdit
import com.altatix.client.request.VideoDemoSceneEdit
import com.altatix.client.response.VideoDemoResponse
import com.altatix.demo.chrome.ChromeFlows
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class VideoDemos(
    private val chromeFlows: ChromeFlows,
    private val store: ScriptWriter,
    private val ai: ReconcilerModel,
    /** Looks up voices by name. */
    private val speech: SpeechService?,
    /** Reads and updates the demo files. */
    private val demoStore: DemoRepository,
    /** In-memory work states by demo id. */
    private val workStates: ConcurrentHashMap<String, WorkState>,
) : AutoCloseable {

    /**
     * Writes a script for a demo that is not recorded yet and has a source or scenes to write
     * from.
     */
    suspend fun writeDemoScript(id: String, voice: String): VideoDemoResponse {
        val path = requireFolder()
        val file = demoStore.getDemo(path, id)
        if (file.recording != null) {
            throw ApiException(
                409,
                "This demo is recorded: change its lines one by one, or start a new demo to write another script.",
            )
        }
        // There must be a non-blank source or at least one scene.
        if (file.source.isBlank() && file.scenes.isEmpty()) {
            throw ApiException(409, "There is nothing to write a script from.")
        }
        // A blank voice is passed on as null.
        val voices = voice.trim()
        writeScript(path, id = id, voice = voices.ifEmpty { null })
        return fetchDemo(id)
    }

    /**
     * Edits a demo directly: per scene a new spoken line, a voice or removal, plus the demo's
     * title, voice and effect. At least one scene must survive.
     */
    suspend fun editDemo(id: String, edit: VideoDemoEdit): VideoDemoResponse {
        val path = requireFolder()
        checkNotBusy(id)
        val file = demoStore.getDemo(path, id)
        val byId = LinkedHashMap<String, VideoDemoSceneEdit>()
        // If a scene id appears twice, the later edit replaces the earlier one.
        for (edit in edit.scenes) byId[edit.id] = edit
        val unknown = byId.keys - file.scenes.map { it.id }.toSet()
        if (unknown.isNotEmpty()) {
            throw ApiException(400, "This demo has no scene ${unknown.joinToString()}.")
        }
        for (edit in byId.values) {
            // The 600-character limit is checked on the untrimmed text.
            if ((edit.voice?.length ?: 0) > 600 || (edit.say?.length ?: 0) > 600) {
                throw ApiException(400, "A line is at most 600 characters: say it in two scenes.")
            }
        }
        // A blank demo voice clears it, and a null one keeps the old voice. When speech is null,
        // every named voice is rejected.
        val voice = edit.voice?.trim()?.ifEmpty { null }
        if (voice != null && speech?.findVoice(voice) == null) {
            throw ApiException(400, "There is no voice $voice.")
        }
        edit.effect?.let {
            if (it !in VideoDemoResponse.EFFECTS) {
                throw ApiException(400, "An effect is one of ${VideoDemoResponse.EFFECTS.joinToString()}, not $it.")
            }
        }
        val scenes = ArrayList<SceneFile>()
        for (current in file.scenes) {
            val s = byId[current.id]
            // With no edit a scene stays as it is, and remove drops it. Otherwise a null say keeps
            // the old line and a blank say clears it: say "  " trims to empty and becomes null.
            val scene = if (s == null) {
                current
            } else if (s.remove) {
                null
            } else {
                // A changed spoken line drops the scene's generated audio.
                current.copy(
                    voice = s.voice?.trim() ?: current.voice,
                    say = s.say?.trim()?.ifEmpty { null } ?: if (s.say == null) current.say else null,
                ).let { copy ->
                    if (copy.spoken() == current.spoken()) copy else copy.copy(audio = null, audioMs = null)
                }
            }
            scene?.let(scenes::add)
        }
        // A demo that had no scenes before the edit may stay empty; only emptying a demo that had
        // scenes is refused.
        if (scenes.isEmpty() && file.scenes.isNotEmpty()) {
            throw ApiException(409, "A demo keeps at least one scene; delete the demo instead.")
        }
        // The title is cut to 120 characters first, so a blank title leaves the old one and does
        // not set titled.
        val renamed = edit.title?.trim()?.take(MAX_TITLE_LENGTH)?.ifEmpty { null }
        // `titled` stays set once the demo has been given a title.
        val newFile = file.copy(
            title = renamed ?: file.title,
            updatedAt = System.currentTimeMillis(),
            scenes = scenes,
            voice = if (edit.voice != null) voice else file.voice,
            titled = file.titled || renamed != null,
            effect = edit.effect ?: file.effect,
        )
        // updatedAt is left out because it differs on every edit, so a title-only or voice-only
        // change still counts.
        val changed = newFile.scenes != file.scenes ||
            newFile.voice != file.voice ||
            newFile.title != file.title ||
            newFile.effect != file.effect
        // Merges the edited file into the one the store holds.
        demoStore.updateDemo(path, id, changed) { fresh -> firstOf(newFile, fresh) }
        workStates.remove(id)
        loadResponses(path)
        startBackgroundJob(id, path)
        return fetchDemo(id)
    }

    override fun close() {
        // The finally block closes store even when chromeFlows.close() throws.
        try {
            chromeFlows.close()
        } finally {
            store.close()
        }
    }

    private class Snapshot(
        val createdAt: Long,
        val workStates: Map<String, WorkState>,
        val ids: Set<String>,
        val titles: Map<String, String>,
        val paths: Map<String, String>,
    )

    companion object {
        /** Longer titles are cut to this many characters. */
        const val MAX_TITLE_LENGTH = 120
    }
}
