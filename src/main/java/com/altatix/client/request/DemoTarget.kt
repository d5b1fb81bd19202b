package com.altatix.client.request

/** How a person finds an element: by role, label, text, placeholder or title, and its visible name. */
data class DemoTarget(val by: String, val name: String, val role: String? = null, val exact: Boolean = false)
