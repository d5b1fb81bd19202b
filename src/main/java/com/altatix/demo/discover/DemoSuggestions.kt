package com.altatix.demo.discover

import com.altatix.client.Json
import com.altatix.client.response.DemoCandidatesResponse
import com.altatix.client.response.DemoSuggestionsResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Cache for per-step option suggestions, stored as suggestions.json under the
 * resolved home directory. The file is keyed on a hash of the INPUT (scan
 * candidates + origins): an unchanged scan reuses the cached options, and any
 * change to the input changes the key so stale options are discarded.
 */
class DemoSuggestions(
    private val home: (Path) -> Path,
) {
    /** One persisted snapshot. */
    private data class Kept(
        val key: String,
        val options: List<Map<String, Any?>>,
        val note: String?,
        val at: Long,
    )

    /** SHA-256 of the candidate set (surface, method, path, file) + origins, order-independent. */
    fun computeKey(response: DemoCandidatesResponse): String {
        /**
         * A null method becomes an empty field, so null and "" hash alike, e.g. "s  /p f".
         */
        val candidates =
            response.candidates
                .map { "${it.surface} ${it.method ?: ""} ${it.path} ${it.file}" }
                .sorted()
        /**
         * Sorting both lists keeps the key independent of response order; the "origin " prefix
         * keeps origin lines apart from candidate lines.
         */
        val origins = response.origins.map { "origin ${it.url}" }.sorted()
        val digest = MessageDigest.getInstance("SHA-256")
        /**
         * Each digest byte becomes two lowercase hex digits, giving a 64-character key.
         */
        return digest
            .digest((candidates + origins).joinToString("\n").toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Load the cached options for exactly this scan, or null when there is none,
     * the file is unreadable, it was keyed to a different input, or it holds no
     * options — so stale options are never served.
     */
    suspend fun loadSuggestions(
        startIn: Path,
        response: DemoCandidatesResponse,
    ): DemoSuggestionsResponse? =
        runInterruptible(Dispatchers.IO) {
            val target = suggestionsFile(startIn)
            if (!Files.isRegularFile(target)) return@runInterruptible null
            // A parse failure counts as a cache miss, not an error.
            val kept = runCatching { Json.mapper.readValue(Files.readString(target), Kept::class.java) }.getOrNull()
            if (kept == null || kept.key != computeKey(response)) return@runInterruptible null
            val options = kept.options
            // An empty options list counts as a cache miss.
            if (options.isEmpty()) return@runInterruptible null
            DemoSuggestionsResponse(options, kept.note, kept.at)
        }

    /** Persist the accumulated per-step options for this scan (keyed to the input). */
    suspend fun saveSuggestions(
        startIn: Path,
        response: DemoCandidatesResponse,
        steps: List<Map<String, Any?>>,
        note: String?,
    ): Path =
        runInterruptible(Dispatchers.IO) {
            val target = suggestionsFile(startIn)
            // The temp file is created in the target's own directory, so it must exist first, and
            // the atomic move then stays within one file store.
            Files.createDirectories(target.parent)
            // Write to a temp file then atomic move so a crash mid-write never leaves
            // a torn, unreadable suggestions.json.
            val tmp = Files.createTempFile(target.parent, "suggestions-", ".json")
            try {
                val kept =
                    Kept(
                        key = computeKey(response),
                        options = steps,
                        note = note,
                        at = System.currentTimeMillis(),
                    )
                Files.writeString(tmp, Json.write(kept))
                Files.move(
                    tmp,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } finally {
                // After a successful move the temp file is gone, so this is a no-op; if writing or
                // moving throws, it removes the leftover temp file.
                Files.deleteIfExists(tmp)
            }
        }

    private fun suggestionsFile(startIn: Path): Path = home(startIn).resolve("suggestions.json")
}
