/* Stand-in for the browser-automation library the studio ships with, which is not served: only the members this module calls. */
package com.altatix.automator.live

/** A bearer token the page sent to its [origin]. */
data class CapturedToken(val origin: String, val token: String)
