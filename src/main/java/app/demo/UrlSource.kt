package app.demo

/**
 * Source of a current page URL. The default implementation has none and returns null.
 */
interface UrlSource {
    fun currentUrl(): String? = null

    companion object DEFAULTS {
        /**
         * One shared instance; create() always returns this same object.
         */
        private val EMPTY_SOURCE: UrlSource = object : UrlSource {}

        fun create(): UrlSource = EMPTY_SOURCE
    }
}
