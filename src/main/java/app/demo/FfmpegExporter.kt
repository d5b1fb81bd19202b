package app.demo

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Runs ffmpeg as a child process for exports and recordings. Its stdin reads from the null
 * device, stdout is discarded and stderr goes to a temporary log file that is deleted afterwards.
 */
object FfmpegExporter {
    /**
     * Runs one encode and waits for ffmpeg to exit.
     *
     * @throws IllegalStateException with a friendly export message when ffmpeg exits nonzero.
     */
    suspend fun export(ffmpeg: Path, args: List<String>, output: Path) {
        // ffmpeg's error stream goes to this file, next to the output, instead of a pipe.
        val log = Files.createTempFile(output.toAbsolutePath().parent, ".ffmpeg-", ".log")
        try {
            val process =
                runInterruptible(Dispatchers.IO) {
                    startEncoder(ffmpeg, args, output, log)
                }
            try {
                val code = runInterruptible(Dispatchers.IO) { awaitEncoder(process) }
                if (code != 0) {
                    // An unreadable log only loses the detail, and the exit code is still
                    // reported.
                    val reason = runCatching { readLog(log) }.getOrDefault("")
                    fail("the export", code, reason)
                }
            } finally {
                // Cancellation interrupts waitFor but leaves ffmpeg running, so it is killed here
                // to avoid an orphaned encoder.
                if (process.isAlive) process.destroyForcibly()
            }
        } finally {
            // This is wrapped so that a failed delete never hides an exception that is already
            // propagating.
            runCatching { Files.deleteIfExists(log) }
        }
    }

    /**
     * Runs one recording, waits for ffmpeg to exit and returns what ffmpeg logged.
     *
     * @throws IllegalStateException with a plain message when ffmpeg exits nonzero.
     */
    suspend fun record(ffmpeg: Path, args: List<String>, dir: Path): String {
        // ffmpeg's error stream goes to this file in [dir] instead of a pipe.
        val log = Files.createTempFile(dir, ".ffmpeg-", ".log")
        val process =
            try {
                runInterruptible(Dispatchers.IO) {
                    startRecorder(ffmpeg, args, log)
                }
            } catch (failure: Throwable) {
                // The outer finally below has not been entered yet, so the log is removed here
                // before rethrowing.
                runCatching { Files.deleteIfExists(log) }
                throw failure
            }
        return try {
            try {
                val code = runInterruptible(Dispatchers.IO) { awaitRecorder(process) }
                // The log is read after exit, even on failure, so fail receives it, and a read
                // error here propagates.
                val message = runInterruptible(Dispatchers.IO) { readLog(log) }
                if (code != 0) fail("the recording", code, message)
                message
            } finally {
                if (process.isAlive) process.destroyForcibly()
            }
        } finally {
            runCatching { Files.deleteIfExists(log) }
        }
    }

    fun fail(
        action: String,
        exit: Int,
        stderr: String,
    ): Nothing {
        System.err.println("Demo export: the encoder ended with exit $exit making $action: ${stderr.trim()}")
        // For example, "the export" becomes "The export could not be finished. Try again.", and
        // the detail goes only to stderr.
        throw IllegalStateException(
            action.replaceFirstChar { it.uppercase() } + " could not be finished. Try again.",
        )
    }

    /**
     * Builds the encoder command from the caller's arguments, with the output path last.
     */
    private fun startEncoder(
        ffmpeg: Path,
        args: List<String>,
        output: Path,
        log: Path,
    ): Process {
        val command =
            buildList {
                add(ffmpeg.toString())
                add("-hide_banner")
                add("-loglevel")
                add("error")
                // Overwrite without asking, because stdin is the null device and a prompt could
                // never be answered.
                add("-y")
                addAll(args)
                // It is kept last so ffmpeg treats it as the output file.
                add(output.toString())
            }
        val os = System.getProperty("os.name").lowercase(Locale.ROOT)
        // NUL on Windows and /dev/null elsewhere, so ffmpeg never reads the parent's stdin.
        val nullDevice = if (os.contains("win")) "NUL" else "/dev/null"
        return ProcessBuilder(command)
            .redirectInput(ProcessBuilder.Redirect.from(File(nullDevice)))
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(log.toFile())
            .start()
    }

    private fun awaitEncoder(process: Process): Int = process.waitFor()

    private fun startRecorder(
        ffmpeg: Path,
        args: List<String>,
        log: Path,
    ): Process {
        val command =
            buildList {
                add(ffmpeg.toString())
                add("-hide_banner")
                // Progress stats are suppressed, while info-level messages stay in the returned
                // log.
                add("-nostats")
                add("-loglevel")
                add("info")
                addAll(args)
            }
        val os = System.getProperty("os.name").lowercase(Locale.ROOT)
        val nullDevice = if (os.contains("win")) "NUL" else "/dev/null"
        return ProcessBuilder(command)
            .redirectInput(ProcessBuilder.Redirect.from(File(nullDevice)))
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(log.toFile())
            .start()
    }

    private fun awaitRecorder(process: Process): Int = process.waitFor()

    private fun readLog(log: Path): String = Files.readString(log)
}
