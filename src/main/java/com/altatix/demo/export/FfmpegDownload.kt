/*
 * Picks a prebuilt static FFmpeg for the running OS and CPU from a fixed table and keeps it in a
 * cache under home, downloading it only when no executable copy is there. ensureFfmpeg checks the
 * cache first. Under a mutex it streams the gzip to a temp file while hashing it, and rejects it
 * unless the SHA-256 matches the table. It then decompresses to a second temp file and atomically
 * moves that into place. Every expected failure surfaces as a 503 CodedException with install
 * guidance, and both temp files are removed on every exit.
 */
package com.altatix.demo.export

import app.demo.CodedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.Duration
import java.util.zip.GZIPInputStream

/**
 * Fetches a prebuilt static FFmpeg for this machine into a local cache under [home]. Every
 * unhappy path names, in one sentence, how to get FFmpeg some other way.
 *
 * Pinned: one build variant per machine, with its size and sha256 written down ahead of time.
 * The digest gates the keeping, so a corrupted transfer never becomes the encoder.
 */
class FfmpegDownload(
    private val home: Path,
    private val baseUri: URI = URI(
        "https://github.com/eugeneware/ffmpeg-static/releases/download/b6.1.1/",
    ),
    private val client: HttpClient =
        HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(20))
            .build(),
    private val platform: String? = platformKey(),
    private val builds: Map<String, Build> = Companion.builds,
) {
    // Serialises fetches so concurrent callers do not download the encoder twice.
    private val lock = Mutex()

    /**
     * One published asset: its file name, resolved against baseUri; its compressed size in bytes;
     * and the lowercase hex SHA-256 that the downloaded gzip must match.
     */
    data class Build(val asset: String, val bytes: Long, val sha256: String)

    /** Download size of this machine's build, or null when none is published for it. */
    fun expectedSize(): Long? = builds[platform]?.bytes

    /** A previously fetched encoder, if this machine has one. */
    fun findExecutable(): Path? = targetPath()?.takeIf { Files.isExecutable(it) }

    /**
     * Returns the cached encoder, fetching (verified, atomic) if this machine has none. Throws a
     * [CodedException] 503 with the install instruction whenever the fetch cannot be trusted.
     */
    suspend fun ensureFfmpeg(): Path {
        // This fast path takes no lock and touches no network. A file that is present but not
        // executable falls through to a fresh download.
        findExecutable()?.let { return it }
        // A null platform, or one with no table entry, fails here, before any directory or temp
        // file is created.
        val build = builds[platform] ?: throw CodedException(
            503,
            "No FFmpeg is published for this machine (${platform ?: "unknown"}). Install it from " +
                "Demo Studio (Install FFmpeg), or on macOS with brew install ffmpeg, or set " +
                "WTFCODE_FFMPEG to its path, then try again.",
        )
        // This cannot be null: the builds lookup above succeeds only when platform is non-null.
        val path = checkNotNull(targetPath())
        return lock.withLock {
            // Another caller may have fetched it while this one waited for the lock.
            findExecutable()?.let { return@withLock it }

            // The blocking HTTP and file work runs on the IO dispatcher. Cancelling the coroutine
            // interrupts that thread, and the mutex stays held until the download returns or
            // throws.
            runInterruptible(Dispatchers.IO) {
                download(build, path)
            }
        }
    }

    private fun targetPath(): Path? = platform?.let {
        // For example, key "win32-x64" gives ffmpeg.exe inside the release folder, and every other
        // key gives plain ffmpeg.
        home.resolve("b6.1.1").resolve(if (it.startsWith("win32")) "ffmpeg.exe" else "ffmpeg")
    }

    private fun download(build: Build, path: Path): Path {
        Files.createDirectories(path.parent) // ensure the parent directory exists
        // Both temp files sit in the target's own directory, so the final move stays on one file
        // system, where ATOMIC_MOVE can work.
        val gz = Files.createTempFile(path.parent, ".ffmpeg-", ".gz")
        val bin = Files.createTempFile(path.parent, ".ffmpeg-", ".bin")
        try {
            val response = try {
                // The request has a ten-minute overall timeout. The default client adds a
                // twenty-second connect timeout and follows normal redirects.
                client.send(
                    HttpRequest.newBuilder(baseUri.resolve(build.asset))
                        .timeout(Duration.ofMinutes(10))
                        .GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream(),
                )
            } catch (e: IOException) {
                // The underlying cause goes only to stderr. The thrown message stays readable for
                // the user.
                System.err.println("Demo export: fetching the encoder failed: $e")
                throw CodedException(503, "FFmpeg could not be fetched: check the connection. " +
                    "Install it from Demo Studio (Install FFmpeg), or on macOS with brew install " +
                    "ffmpeg, or set WTFCODE_FFMPEG to its path, then try again.")
            }
            if (response.statusCode() != 200) {
                // Closing the unread body releases the connection before the error is thrown.
                response.body().close()
                throw CodedException(
                    503,
                    "FFmpeg could not be fetched (the download answered ${response.statusCode()}). " +
                        "Install it from Demo Studio (Install FFmpeg), or on macOS with brew install ffmpeg, or " +
                        "set WTFCODE_FFMPEG to its path, then try again.",
                )
            }
            // The checksum is taken while copying.
            val digest = MessageDigest.getInstance("SHA-256")
            try {
                // Hashing happens as the bytes stream to disk, so the network body is read only
                // once. The use block closes the stream even when copying fails.
                DigestInputStream(response.body(), digest).use { stream -> Files.copy(stream, gz, StandardCopyOption.REPLACE_EXISTING) }
            } catch (e: IOException) {
                System.err.println("Demo export: fetching the encoder stopped: $e")
                throw CodedException(503, "FFmpeg's download stopped part way. Install it from " +
                    "Demo Studio (Install FFmpeg), or on macOS with brew install ffmpeg, or set " +
                    "WTFCODE_FFMPEG to its path, then try again.")
            }
            // Each digest byte becomes two lowercase hex digits (byte 0x0A becomes "0a"), and the
            // result must equal the table string exactly. On a mismatch nothing reaches path.
            if (digest.digest().joinToString("") { "%02x".format(it) } != build.sha256) {
                throw CodedException(
                    503,
                    "The FFmpeg that was fetched is not the published one (its checksum differs), so it was not kept. " +
                        "Install it from Demo Studio (Install FFmpeg), or on macOS with brew install ffmpeg, or set WTFCODE_FFMPEG " +
                        "to its path, then try again.",
                )
            }

            // Only a gzip whose digest matched is decompressed, into the second temp file.
            GZIPInputStream(Files.newInputStream(gz)).use { stream -> Files.copy(stream, bin, StandardCopyOption.REPLACE_EXISTING)}
            // Execute permission is set before the move, so the file appears at path already
            // passing findExecutable's check.
            bin.toFile().setExecutable(true)
            // REPLACE_EXISTING overwrites a present but non-executable file. The atomic move means
            // path never holds a partly written encoder.
            return Files.move(bin, path, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move, bin no longer exists, so these deletes only clean up after
            // a failure, plus the gzip in every case.
            Files.deleteIfExists(gz)
            Files.deleteIfExists(bin)
        }
    }

    companion object {
        /**
         * Maps JVM os.name and os.arch to a table key. For example, "Mac OS X" with "aarch64"
         * gives "darwin-arm64". An unrecognised OS or CPU, or a pair absent from builds such as
         * "win32-arm64", yields null.
         */
        fun platformKey(
            osName: String = System.getProperty("os.name").orEmpty(),
            arch: String = System.getProperty("os.arch").orEmpty(),
        ): String? {
            val os = osName.lowercase()
            val platform =
                when {
                    // This order matters: "darwin" contains "win", so the mac/darwin test must run
                    // before the win test.
                    os.contains("mac") || os.contains("darwin") -> "darwin"
                    os.contains("win") -> "win32"
                    os.contains("linux") -> "linux"

                    else -> return null
                }
            val cpu =
                when (arch.lowercase()) {
                    "aarch64", "arm64" -> "arm64"
                    "amd64", "x86_64" -> "x64"
                    else -> return null
                }
            val key = "$platform-$cpu"
            return key.takeIf { it in builds }
        }

        /**
         * This table decides which machines can download. Its keys must match platformKey's
         * "os-cpu" form.
         */
        val builds: Map<String, Build> =
            mapOf(
                "darwin-arm64" to
                    Build(
                        "ffmpeg-darwin-arm64.gz",
                        19_246_198,
                        "8923876afa8db5585022d7860ec7e589af192f441c56793971276d450ed3bbfa",
                    ),
                "darwin-x64" to
                    Build(
                        "ffmpeg-darwin-x64.gz",
                        25_296_431,
                        "929b375c1182d956c51f7ac25e0b2b0411fb01f6f407aa15c9758efeb4242106",
                    ),
                "linux-arm64" to
                    Build(
                        "ffmpeg-linux-arm64.gz",
                        25_568_691,
                        "754a678672298bc68156adff58aa7385a592c2b30b1d0ae8750c45c915c4bac0",
                    ),
                "linux-x64" to
                    Build(
                        "ffmpeg-linux-x64.gz",
                        29_354_986,
                        "bfe8a8fc511530457b528c48d77b5737527b504a3797a9bc4866aeca69c2dffa",
                    ),
                "win32-x64" to
                    Build(
                        "ffmpeg-win32-x64.gz",
                        29_581_307,
                        "8883a3dffbd0a16cf4ef95206ea05283f78908dbfb118f73c83f4951dcc06d77",
                    ),
            )
    }
}
