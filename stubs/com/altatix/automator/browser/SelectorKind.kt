/* Stand-in for the browser-automation library the studio ships with, which is not served: only the members this module calls. */
package com.altatix.automator.browser

enum class SelectorKind { ROLE, LABEL, TEXT, PLACEHOLDER, TITLE, CSS }
