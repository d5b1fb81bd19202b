package com.altatix.ai

/** Reads the JSON a model put in its answer. */
object ModelJson {
    private val FENCE = Regex("```(?:json)?\\s*(.*?)```", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))

    /** The JSON object in [text], bare or in a ``` fence, or null when there is none. */
    fun extractJson(text: String): String? {
        val body = FENCE.find(text)?.groupValues?.get(1) ?: text
        val start = body.indexOf('{')
        val end = body.lastIndexOf('}')
        return if (start < 0 || end < start) null else body.substring(start, end + 1)
    }
}
