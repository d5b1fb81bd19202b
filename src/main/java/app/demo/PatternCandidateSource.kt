package app.demo

import com.altatix.client.response.DemoCandidate

/**
 * A source whose route is derived from the path of the file itself.
 *
 * Without a [methodRegex] each matching file yields one candidate; with it, every match in the
 * file's content yields one, carrying the regex's first group.
 */
class PatternCandidateSource(
    val framework: String,
    private val surface: String,
    private val kind: String,
    private val pattern: Regex,
    private val methodRegex: Regex? = null
) : CandidateLookup {

    override fun isSupported(path: String): Boolean = pattern.containsMatchIn(path)

    override fun findCandidates(path: String, content: String): List<DemoCandidate> {
        // Group 1 of [pattern] holds the route part of the path. For example, "(shop)/cart/index"
        // gives "/cart", and an empty group gives "/".
        val match = pattern.find(path) ?: return emptyList()
        val segments = match.groupValues[1]
            .split('/')
            .filter { it.isNotEmpty() }
            // Parenthesized groups and `index` add no URL segment.
            .filterNot { it.startsWith("(") && it.endsWith(")") || it == "index" }
        // A single segment starting with "_" drops the whole file.
        if (segments.any { it.startsWith("_") }) return emptyList()
        val route = "/" + segments.joinToString("/")

        if (methodRegex == null) {
            return listOf(
                DemoCandidate(
                    surface,
                    kind,
                    route,
                    path,
                    1,
                    framework
                )
            )
        }

        // Every match shares the route. [methodRegex] needs at least one group, or groupValues[1]
        // throws and the scan drops this file.
        return methodRegex.findAll(content).map { match ->
            DemoCandidate(
                surface,
                kind,
                route,
                path,
                lineNumberAt(content, match.range.first),
                framework,
                match.groupValues[1]
            )
        }.toList()
    }
}
