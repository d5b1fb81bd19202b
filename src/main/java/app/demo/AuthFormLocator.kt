/*
 * Answers the current page URL by forwarding to the wrapped BrowserManager. Its companion keeps a
 * login-path regex and ordered CSS targets for password, email or username, submit and
 * one-time-code fields.
 */
package app.demo

import com.altatix.automator.browser.SelectorKind
import com.altatix.automator.browser.Target
import com.altatix.automator.run.Viewport

/**
 * Reports the browser's current URL and holds the CSS selectors that describe sign-in form fields.
 */
class AuthFormLocator(
    private val browser: BrowserManager,
    private val viewport: Viewport = Viewport(1440, 810),
    private val timeoutMs: Double = 5_000.0,
    private val delayMs: Long = 10_000L,
) : UrlSource {

    override fun currentUrl(): String? = browser.currentUrl()

    /**
     * The path regex, ignoring case, needs a whole segment: "/account/Sign-In?next=x" matches, but
     * "/signing" does not, since the word must be followed by /, ?, # or the end of the text.
     */
    private companion object {
        /** Builds a CSS target for the given selector. */
        private fun cssTarget(selector: String): Target = Target(SelectorKind.CSS, selector, nth = 0)

        // Login, sign-up, OAuth/SSO and callback paths
        private val LOGIN_PATH_PATTERN = Regex(
            "(^|/)(log-?in|sign-?in|sign-?up|auth|sso|oauth\\w*|callback|__)(/|$|[?#])",
            RegexOption.IGNORE_CASE,
        )

        // Unlike the cssTarget entries, this one leaves nth to Target's default.
        private val passwordInput = Target(SelectorKind.CSS, "input[type=password]")
        private val passwordTarget = cssTarget("input[type=password]")
        private val emailSelectors: List<Target> = listOf(
            "input[type=email]",
            "input[autocomplete~=username]",
            "input[autocomplete~=email]",
            "input[name*=email i]",
            "input[name*=user i]",
            "input[name*=login i]",
            "input[id*=email i]",
            "input[id*=user i]",
        ).map { cssTarget(it) }
        // The first three accept only controls inside a form that holds a password input, while
        // the last accepts any submit button on the page.
        private val submitSelectors: List<Target> = listOf(
            "form:has(input[type=password]) button[type=submit]",
            "form:has(input[type=password]) input[type=submit]",
            "form:has(input[type=password]) button:not([type])",
            "button[type=submit]",
        ).map { cssTarget(it) }
        private val otpSelectors: List<Target> = listOf(
            "input[autocomplete=one-time-code]",
            "input[name*=otp i]",
            "input[name*=totp i]",
            "input[name*=code i]",
        ).map { cssTarget(it) }
    }
}
