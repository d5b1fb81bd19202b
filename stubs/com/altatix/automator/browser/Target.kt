/* Stand-in for the browser-automation library the studio ships with, which is not served: only the members this module calls. */
package com.altatix.automator.browser

/** An element as a person finds it: by [kind] and [name], a [role] for ROLE, and the [nth] match. */
data class Target(
    val kind: SelectorKind,
    val name: String,
    val role: Role? = null,
    val exact: Boolean = false,
    val nth: Int? = null,
)
