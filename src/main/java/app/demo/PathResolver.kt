package app.demo

import java.nio.file.Path

/** Where the browser profile of one app origin is kept under a folder. */
object PathResolver {
    /** "http://localhost:5173" under dir gives dir/profiles/http-localhost-5173.json. */
    fun resolve(dir: Path, origin: String): Path =
        dir.resolve("profiles").resolve(origin.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-') + ".json")
}
