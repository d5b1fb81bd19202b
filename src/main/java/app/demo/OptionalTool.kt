/*
 * A capability that may be absent. The shared unavailable instance reports false, and its extract
 * always returns null.
 */
package app.demo

import java.nio.file.Path

/**
 * A capability that may be unavailable.
 */
interface OptionalTool {
    val available: Boolean
    suspend fun extract(name: String, path: Path): String?

    companion object {
        val unavailable: OptionalTool = object : OptionalTool {
            override val available = false
            override suspend fun extract(name: String, path: Path) = null
        }
    }
}
