/*
 * Finds the project directory that a dev server on a given port comes from. It scans the text of
 * config files for port settings and skips files under dependency or build-output directories.
 */
package app.demo

object DevServerDetector {
    private val configFileRegex = Regex("(?:^|/)(vite\\.config\\.[cm]?[jt]s|package\\.json|application\\.(ya?ml|properties|conf))$")
    private val excludedDirRegex = Regex("(?:^|/)(node_modules|dist|build|\\.next)/")
    private val portRegex = Regex(
        """(?:\bport\s*[:=]\s*|--port[ =]|\s-p\s+|server\.port\s*[:=]\s*)(\d{2,5})\b"""
    )

    fun isConfigFile(path: String): Boolean =
        configFileRegex.containsMatchIn(path) && !excludedDirRegex.containsMatchIn(path)

    /**
     * Example for port 5173: a/vite.config.ts with no port gives root a, and a/b/package.json with
     * --port 5173 gives root a/b. Root a has fewer slashes, so it wins.
     */
    fun findDevServerRoot(port: Int, files: List<Pair<String, String>>): String? =
        files.asSequence()
            .filter { (path, _) -> isConfigFile(path) }
            .mapNotNull { (path, content) ->
                val ports = portRegex.findAll(content).map { it.groupValues[1].toInt() }.toSet()
                val isViteConfig = path.substringAfterLast('/').startsWith("vite.config")
                // A Vite config that declares no port is taken to use Vite's default port 5173.
                val matches = port in ports || (isViteConfig && ports.isEmpty() && port == 5173)
                if (matches) path.substringBeforeLast('/', "") else null
            }
            .distinct()
            // Prefer the shallowest directory.
            .minByOrNull { root -> root.count { it == '/' } }
}
