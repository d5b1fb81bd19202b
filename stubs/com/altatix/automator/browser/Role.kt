/* Stand-in for the browser-automation library the studio ships with, which is not served: only the members this module calls. */
package com.altatix.automator.browser

/** The ARIA roles: Playwright's list is that list. */
typealias Role = com.microsoft.playwright.options.AriaRole
