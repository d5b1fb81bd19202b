/*
 * Saves and loads a demo's recording.json, checks a folder against a byte budget, and describes
 * asset files by relative path, size and SHA-256. Asset folders are created only after their root,
 * with symlinks resolved, is checked to lie outside the workspace.
 */
package app.demo

import com.altatix.client.Json
import com.altatix.client.response.DemoAsset
import com.altatix.client.response.DemoRecording
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object RecordingStore {
  suspend fun saveRecording(dir: Path, record: DemoRecording): Path = withContext(Dispatchers.IO) {
    val temp = Files.createTempFile(dir, "recording-", ".json")
    try {
      Files.writeString(temp, Json.write(record))
      val target = dir.resolve("recording.json")
      // The temp file is created in the same dir so the atomic move swaps recording.json in one
      // step; the move returns the target path, which becomes the result.
      Files.move(
        temp,
        target,
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING,
      )
    } finally {
      Files.deleteIfExists(temp)
    }
  }

  fun loadRecording(path: Path): DemoRecording =
    Json.mapper.readValue(
      Files.readString(path.resolve("recording.json")),
      DemoRecording::class.java,
    )

  fun writeFile(path: Path, budget: Long) {
    // Sums the sizes of regular files across the whole tree and throws IllegalStateException when
    // the total exceeds budget.
    if (Files.walk(path).use { it.filter(Files::isRegularFile).mapToLong(Files::size).sum() } > budget) {
      error("Capture exceeded its $budget byte disk budget.")
    }
  }

  /** The folder under a workspace's [home] that holds one folder per demo. */
  fun demosDir(home: Path): Path = home.resolve("demos")

  fun buildAsset(root: Path, file: Path): DemoAsset {
    check(Files.size(file) > 0) { "An empty asset cannot complete a recording." }
    val digest = MessageDigest.getInstance("SHA-256")
    Files.newInputStream(file).use { input ->
      val buffer = ByteArray(64 * 1_024)
      while (true) {
        val count = input.read(buffer)
        if (count < 0) break
        digest.update(buffer, 0, count)
      }
    }
    return DemoAsset(
      root.relativize(file).joinToString("/"),
      Files.size(file),
      digest.digest().joinToString("") { "%02x".format(it) },
    )
  }

  /**
   * Climbs to the nearest existing ancestor, takes its real path and re-appends the missing names,
   * so /w/link/new with only /w/link present becomes realpath(/w/link)/new.
   */
  fun resolveRealPath(path: Path): Path =
    if (Files.exists(path)) path.toRealPath()
    else requireNotNull(path.parent) { "Required value was null." }
      .let(::resolveRealPath)
      .resolve(path.fileName)

  fun createAssetDirectory(root: Path, workspace: Path, relative: String): Path {
    val candidate = resolveRealPath(root.normalize())
    require(!candidate.startsWith(workspace.toRealPath())) {
      "Demo assets must be outside the open workspace."
    }
    return Files.createDirectories(candidate.resolve(relative))
  }
}
