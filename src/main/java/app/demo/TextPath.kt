/*
 * Joins path pieces into one slash-led path, so "api" and "/users" give "/api/users", and finds
 * the 1-based line of a text offset.
 */
package app.demo

fun joinPath(a: String, b: String): String {
    val joined = when {
        a.isEmpty() -> b
        b.isEmpty() -> a
        else -> "$a/${b.trimStart('/')}"
    }
    return if (joined.startsWith("/") || joined.isEmpty()) joined.ifEmpty { "/" } else "/$joined"
}

fun lineNumberAt(src: String, index: Int): Int {
    var line = 1
    for (i in 0 until index.coerceIn(0, src.length)) if (src[i] == '\n') line++
    return line
}
