package app.demo

import com.altatix.speech.Speech
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioSystem

/** The speech engine failed to read a line aloud. */
class VoiceException(message: String) : RuntimeException(message)

/**
 * Reads lines aloud with espeak-ng into WAV files kept under [dir], one per voice and text, so a
 * line is made once and found again.
 */
class SpeechService(private val dir: Path, private val engine: String = "espeak-ng") {

    private val voices: Set<String> by lazy {
        runCatching {
            // Columns: Pty Language Age/Gender VoiceName File Other Languages.
            run(listOf(engine, "--voices"), null).lineSequence().drop(1)
                .map { it.trim().split(Regex("\\s+")) }
                .filter { it.size >= 5 }
                .flatMap { listOf(it[1], it[3], it[4], it[4].substringAfterLast('/')) }
                .map { it.lowercase() }.toSet()
        }.getOrDefault(emptySet())
    }

    /**
     * The voice when the engine lists one of that name and takes it with -v, or null. The VoiceName
     * column shows spaces as underscores, a form that -v does not take.
     */
    fun findVoice(name: String): String? = name.takeIf {
        it.trim().lowercase() in voices && runCatching { run(listOf(engine, "-q", "-v", it, ""), null) }.isSuccess
    }

    /** The line as read before in this voice, or null when it has not been read yet. */
    fun find(voice: String, text: String): Speech? {
        val file = fileOf(voice, text)
        return if (Files.isRegularFile(file)) Speech(file, durationOf(file)) else null
    }

    /** Reads [text] aloud in [voice], or finds it read already. */
    fun synthesize(voice: String, text: String): Speech {
        find(voice, text)?.let { return it }
        val file = fileOf(voice, text)
        Files.createDirectories(file.parent)
        val part = Files.createTempFile(file.parent, ".speech-", ".wav")
        try {
            run(listOf(engine, "-v", voice, "-w", part.toString(), "--stdin"), text)
            Files.move(part, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            Files.deleteIfExists(part)
        }
        return Speech(file, durationOf(file))
    }

    /** The file name starts with the hash of voice and text, so a changed line gets a new name. */
    private fun fileOf(voice: String, text: String): Path {
        val hash = MessageDigest.getInstance("SHA-256").digest("$voice\n$text".toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)
        return dir.resolve(voice.replace(Regex("[^A-Za-z0-9_-]"), "_")).resolve("$hash.wav")
    }

    private fun durationOf(file: Path): Long {
        val format = AudioSystem.getAudioFileFormat(file.toFile())
        return (format.frameLength * 1000L / format.format.frameRate).toLong()
    }

    private fun run(command: List<String>, input: String?): String {
        val process = try {
            ProcessBuilder(command).redirectErrorStream(true).start()
        } catch (missing: java.io.IOException) {
            throw VoiceException("The voice engine $engine is not installed.")
        }
        process.outputStream.use { if (input != null) it.write(input.toByteArray()) }
        val output = process.inputStream.bufferedReader().readText()
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            throw VoiceException("The voice engine did not finish reading the line.")
        }
        if (process.exitValue() != 0) throw VoiceException("The voice engine failed: ${output.trim().take(200)}")
        return output
    }
}
