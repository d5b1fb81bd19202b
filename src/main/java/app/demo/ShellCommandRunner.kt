package app.demo

import com.altatix.demo.surface.terminal.CommandResult
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

internal class ShellCommandRunner : CommandRunner {
    override suspend fun runCommand(
        command: String,
        workDir: Path,
        timeoutMs: Long,
        tempDir: Path,
    ): CommandResult {
        val logFile = withContext(Dispatchers.IO) {
            Files.createTempFile(tempDir, "command-", ".log")
        }
        val isWindows = System.getProperty("os.name")
            .lowercase(Locale.ROOT)
            .contains("win")
        val args = if (isWindows) {
            listOf("cmd", "/c", command)
        } else {
            // The command runs as a background job, in its own process group where the shell
            // gives it one, so the whole group can be killed when it ends or on a signal.
            listOf(
                "/bin/sh",
                "-c",
                """
                exec 2>/dev/null
                set -m
                ( eval "${'$'}WTFCODE_DEMO_COMMAND" ) 2>&1 &
                job=${'$'}!
                trap 'kill -KILL -"${'$'}job"; exit 143' TERM INT HUP
                wait "${'$'}job"
                status=${'$'}?
                kill -KILL -"${'$'}job"
                exit "${'$'}status"
                """.trimIndent() + "\n",
            )
        }
        val process = try { withContext(Dispatchers.IO) {
            ProcessBuilder(args)
                .directory(workDir.toFile())
                // Output and errors go to the log file; input comes from the null device.
                .redirectErrorStream(true)
                .redirectOutput(logFile.toFile())
                .redirectInput(
                    ProcessBuilder.Redirect.from(
                        if (isWindows) Path.of("NUL").toFile() else Path.of("/dev/null").toFile(),
                    ),
                )
                .apply {
                    // The command travels in an environment variable, so the script evaluates it
                    // as-is instead of quoting it into the script text.
                    environment().putAll(
                        mapOf(
                            "NO_COLOR" to "1",
                            "CLICOLOR" to "0",
                            "TERM" to "dumb",
                            "WTFCODE_DEMO_COMMAND" to command,
                        ),
                    )
                }
                .start()
        } } catch (e: Throwable) {
            // A command that cannot start, such as one in a missing folder, leaves no log behind.
            withContext(NonCancellable + Dispatchers.IO) { Files.deleteIfExists(logFile) }
            throw e
        }
        return try {
            val finished = runInterruptible(Dispatchers.IO) {
                process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
            }
            val output = runInterruptible(Dispatchers.IO) {
                readLogTail(logFile)
            }
            // On timeout there is no exit code; the process is stopped in finally.
            if (finished) {
                CommandResult(output, process.exitValue())
            } else {
                CommandResult(output, null, true)
            }
        } finally {
            // Runs on success, timeout and cancellation alike. The shell gets a polite stop and
            // its descendants are killed outright; they are read first, as once the shell has gone
            // they are no longer its descendants. If the shell hasn't exited within 2 seconds, it
            // is killed too.
            val descendants = process.descendants().toList()
            process.destroy()
            descendants.forEach(ProcessHandle::destroyForcibly)
            process.onExit()
                .completeOnTimeout(process, 2, TimeUnit.SECONDS)
                .thenRun { process.destroyForcibly() }
            // NonCancellable, so the log is deleted even when the job was cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                Files.deleteIfExists(logFile)
            }
        }
    }

    /**
     * Only the last 64 KiB are kept, so a 100 KiB log is read from offset 36 KiB. A cut inside a
     * multi-byte UTF-8 character decodes as a replacement character.
     */
    private fun readLogTail(path: Path): String {
        val size = Files.size(path)
        val bytes = Files.newByteChannel(path).use { channel ->
            channel.position(maxOf(0, size - 64 * 1024))
            val buffer = ByteBuffer.allocate(minOf(size, 64 * 1024L).toInt())
            // A single read may return fewer bytes, so reading repeats until the buffer is full or
            // the file ends.
            while (buffer.hasRemaining() && channel.read(buffer) > 0) {}
            buffer.array()
        }
        val raw = String(bytes, Charsets.UTF_8)
        // Drops ANSI CSI escape sequences and turns CRLF into LF.
        return ANSI_ESCAPE.replace(raw, "").replace("\r\n", "\n")
    }

    companion object {
        private val ANSI_ESCAPE = Regex("""\u001B\[[0-9;?]*[ -/]*[@-~]""")
    }
}
