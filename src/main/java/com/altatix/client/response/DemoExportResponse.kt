/*
 * One exported file of a demo: its format, name, size and URL.
 */
package com.altatix.client.response

data class DemoExportResponse(val format: String, val name: String, val bytes: Long, val url: String)
