package app.demo

/**
 * Source of a current page URL. The default implementation has none and returns null.
 */
interface UrlSource {
    fun currentUrl(): String? = null

    companion object Defaults {
        /**
         * One shared instance; emptySource() always returns this same object.
         */
        private val EMPTY_SOURCE: UrlSource = object : UrlSource {}

        fun emptySource(): UrlSource = EMPTY_SOURCE
    }
}
