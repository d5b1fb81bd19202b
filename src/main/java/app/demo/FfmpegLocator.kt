/*
 * Finds an ffmpeg executable: a non-blank override variable wins if it names an executable file;
 * otherwise PATH directories, then three fixed directories, are searched in order, returning the
 * first executable match or null.
 */
package app.demo

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * Locates an `ffmpeg` executable by searching `PATH`, then a few common install directories.
 * Override with env `WTFCODE_FFMPEG`.
 */
object FfmpegLocator {
    fun findFfmpeg(env: Map<String, String> = System.getenv()): Path? {
        env["WTFCODE_FFMPEG"]?.takeIf { it.isNotBlank() }?.let { explicit ->
            val path = Path.of(explicit)
            // A non-executable override falls through to the search rather than failing.
            if (Files.isExecutable(path)) return path
        }

        val os = System.getProperty("os.name").lowercase()
        val names = if (os.contains("win")) listOf("ffmpeg.exe") else listOf("ffmpeg")
        // A missing PATH yields no directories; empty segments are dropped.
        val pathDirs = (env["PATH"] ?: "").split(File.pathSeparator).filter { it.isNotBlank() }
        val fallback = listOf("/opt/homebrew/bin", "/usr/local/bin", "/usr/bin")

        return (pathDirs + fallback)
            .asSequence()
            .flatMap { dir -> names.asSequence().map { name -> Path.of(dir, name) } }
            .firstOrNull { Files.isExecutable(it) }
    }
}
