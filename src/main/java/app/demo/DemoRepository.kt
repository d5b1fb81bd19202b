package app.demo

import com.altatix.client.Json
import com.altatix.client.response.DemoExportResponse
import com.altatix.demo.video.DemoFile
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Persists demos as `<narrated-dir>/<id>/demo.json` plus an `export/` sub-directory. `narrated-dir`
 * is the `narrated` directory under the path the resolver maps the given root to. Each demo folder
 * sits directly under it and `demo.json` is the record itself. Saving, updating and deleting are
 * serialised with a single mutex.
 */
class DemoRepository(
    private val rootResolver: (Path) -> Path,
) {
    private val mutex = Mutex()

    /** All stored demos; folders whose `demo.json` cannot be read are skipped. */
    suspend fun listDemos(root: Path): List<DemoFile> = runInterruptible(Dispatchers.IO) {
        val narratedDir = resolveNarratedDir(root)
        if (!narratedDir.isDirectory()) return@runInterruptible emptyList()
        // Entries without a readable demo.json, including plain files, are skipped.
        Files.list(narratedDir).use { stream -> stream.toList() }.mapNotNull { demoDir ->
            runCatching { Json.mapper.readValue(demoDir.resolve("demo.json").toFile(), DemoFile::class.java) }.getOrNull()
        }
    }

    suspend fun getDemo(root: Path, id: String): DemoFile {
        // Only lowercase hex ids in 8-4-4-4-12 form reach the file system; any other id gets the
        // same 404 as a missing demo.
        if (!demoIdPattern.matches(id)) throw CodedException(404, "There is no demo $id.")
        return runInterruptible(Dispatchers.IO) { readDemo(root, id) }
    }

    suspend fun saveDemo(root: Path, file: DemoFile): DemoFile = mutex.withLock {
        runInterruptible(Dispatchers.IO) {
            val demoDir = resolveNarratedDir(root).resolve(file.id).createDirectories()
            writeDemo(demoDir, file)
            file
        }
    }

    suspend fun updateDemo(root: Path, id: String, clean: Boolean = false, transform: (DemoFile) -> DemoFile): DemoFile = mutex.withLock {
        if (!demoIdPattern.matches(id)) throw CodedException(404, "There is no demo $id.")
        runInterruptible(Dispatchers.IO) {
            // The read, transform and write all happen under the mutex, so concurrent updates
            // cannot overwrite each other's changes.
            val updated = transform(readDemo(root, id))
            val demoDir = resolveNarratedDir(root).resolve(id)
            writeDemo(demoDir, updated)
            if (clean) {
                // Drops exports built from the old record; missing files are ignored.
                for (name in exportFileNames) demoDir.resolve("export").resolve(name).deleteIfExists()
            }
            updated
        }
    }

    suspend fun deleteDemo(root: Path, id: String) = mutex.withLock {
        // Rejects malformed ids and throws 404 when demo.json is missing, before anything is
        // deleted.
        getDemo(root, id)
        runInterruptible(Dispatchers.IO) {
            val narratedDir = resolveNarratedDir(root)
            val demoDir = narratedDir.resolve(id)
            // Reverse path order puts every entry before its parent directory, so each directory
            // is already empty when it is deleted.
            Files.walk(demoDir).use { walk ->
                walk.sorted(Comparator.reverseOrder()).forEach(Files::delete)
            }
        }
    }

    /** The folder of one demo. */
    fun demoDir(root: Path, id: String): Path = resolveNarratedDir(root).resolve(id)

    /** A file of one demo, by its name in the demo's folder. */
    fun assetPath(root: Path, id: String, name: String): Path = demoDir(root, id).resolve(name)

    /** Returns the export directory of a demo, creating it if needed. */
    fun createExportDirectory(root: Path, id: String): Path =
        resolveNarratedDir(root).resolve(id).resolve("export").createDirectories()

    fun listExports(root: Path, id: String, baseUrl: String): List<DemoExportResponse> {
        val exportDir = resolveNarratedDir(root).resolve(id).resolve("export")
        return exportFileNames.mapNotNull { name ->
            exportDir.resolve(name).takeIf { path -> path.isRegularFile() }?.let { file ->
                DemoExportResponse(
                    format = name.substringAfterLast('.'),
                    name = name,
                    bytes = Files.size(file),
                    url = "$baseUrl/$id/files/$name",
                )
            }
        }
    }

    /** Resolves an export file by its canonical name, or null when it is unknown or missing. */
    fun getExportFile(root: Path, id: String, name: String): Path? {
        val file = resolveNarratedDir(root).resolve(id).resolve("export").resolve(name)
        // Only the names in exportFileNames are served, such as demo.mp4, and only for a well-formed
        // id, so the path stays inside the demo's folder; anything else returns null.
        return file.takeIf { demoIdPattern.matches(id) && name in exportFileNames && file.isRegularFile() }
    }

    private fun readDemo(root: Path, id: String): DemoFile {
        val file = resolveNarratedDir(root).resolve(id).resolve("demo.json")
        if (!file.isRegularFile()) throw CodedException(404, "There is no demo $id.")
        return Json.mapper.readValue(file.toFile(), DemoFile::class.java)
    }

    /** Writes to a temporary file first and moves it over `demo.json` atomically. */
    private fun writeDemo(demoDir: Path, file: DemoFile) {
        // The temp file is created inside the demo folder so the move stays on one file system,
        // which ATOMIC_MOVE requires; readers never see a half-written demo.json.
        val tmp = Files.createTempFile(demoDir, "demo-", ".json")
        try {
            Json.mapper.writeValue(tmp.toFile(), file)
            Files.move(
                tmp,
                demoDir.resolve("demo.json"),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the temp file is gone, so this only removes a leftover when
            // writing or moving failed.
            tmp.deleteIfExists()
        }
    }

    private fun resolveNarratedDir(root: Path) = rootResolver(root).resolve("narrated")

    companion object {
        private val demoIdPattern = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        private val exportFileNames = listOf("demo.mp4", "demo.srt")
    }
}
