package com.altatix.notification

/** Where a notice leads: a demo job (with its preview), a narrated demo or a Chrome recording. */
data class Link(val kind: String, val id: String, val preview: String? = null) {
    companion object {
        fun forJob(id: String, preview: String? = null): Link = Link("job", id, preview)

        fun forDemo(id: String): Link = Link("demo", id)

        fun chromeFlow(id: String): Link = Link("chrome-flow", id)
    }
}
