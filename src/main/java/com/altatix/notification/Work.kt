package com.altatix.notification

/**
 * A piece of background work shown to the user: its [kind], its [title], the folder it belongs to
 * ([context]), where it leads ([anchor]), and whether its end is announced to the user ([notify]).
 */
data class Work(
    val kind: String,
    val title: String,
    val context: String? = null,
    val anchor: Link? = null,
    val notify: Boolean = false,
)
