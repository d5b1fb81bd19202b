/*
 * Saved demo suggestions, as loose maps, with a note and a time.
 */
package com.altatix.client.response

data class DemoSuggestionsResponse(val options: List<Map<String, Any?>>, val note: String?, val at: Long)
