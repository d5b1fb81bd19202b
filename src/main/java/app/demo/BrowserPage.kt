package app.demo

import com.altatix.automator.browser.SelectorKind
import com.altatix.automator.browser.Target
import com.microsoft.playwright.Locator
import com.microsoft.playwright.Page
import com.microsoft.playwright.Route
import com.microsoft.playwright.options.AriaRole
import com.microsoft.playwright.options.BoundingBox
import com.microsoft.playwright.options.SelectOption
import com.microsoft.playwright.options.WaitForSelectorState
import java.net.URI
import java.nio.file.Path

/**
 * One page of the app at [origin], driven the way a person uses it: targets are found by role,
 * label, text, placeholder or title, and paths are relative to the origin.
 */
class BrowserPage(private val page: Page, private val origin: String) {

    /** What [capture] saw: the viewport in CSS pixels, its scale and scroll, and the targets' boxes. */
    class Captured(
        val width: Int,
        val height: Int,
        val deviceScaleFactor: Double,
        val scrollX: Double,
        val scrollY: Double,
        val boxes: Map<String, BoundingBox>,
    )

    fun navigate(path: String) {
        page.navigate(origin.trimEnd('/') + path)
    }

    fun click(target: Target) = locate(target).click()

    fun fill(target: Target, value: String) = locate(target).fill(value)

    fun press(target: Target, key: String) = locate(target).press(key)

    fun pressKeys(keys: String) = page.keyboard().press(keys)

    fun select(target: Target, label: String) {
        locate(target).selectOption(SelectOption().setLabel(label))
    }

    /** Opens a combobox and picks the option named [option]. */
    fun pick(target: Target, option: String) {
        locate(target).click()
        page.getByRole(AriaRole.OPTION, Page.GetByRoleOptions().setName(option)).first().click()
    }

    fun setChecked(target: Target, checked: Boolean) = locate(target).setChecked(checked)

    fun hover(target: Target) = locate(target).hover()

    fun reveal(target: Target) = locate(target).scrollIntoViewIfNeeded()

    fun scrollTo(target: Target) = reveal(target)

    fun waitVisible(target: Target) =
        locate(target).waitFor(Locator.WaitForOptions().setState(WaitForSelectorState.VISIBLE))

    fun waitHidden(target: Target) =
        locate(target).waitFor(Locator.WaitForOptions().setState(WaitForSelectorState.HIDDEN))

    fun waitForText(target: Target, text: String) =
        locate(target, first = false).filter(Locator.FilterOptions().setHasText(text)).first().waitFor()

    /** Waits until the address's path is [path]. */
    fun waitForRoute(path: String) = page.waitForURL({ url: String -> URI(url).rawPath == path })

    /** Answers the app's [method] requests to [path] on its own origin with this status and body. */
    fun addMock(method: String, path: String, status: Int, contentType: String, body: String) {
        val root = URI(origin)
        page.route({ url: String ->
            val uri = URI(url)
            uri.scheme == root.scheme && uri.host == root.host && uri.port == root.port && uri.rawPath == path
        }) { route ->
            if (route.request().method() == method) {
                route.fulfill(Route.FulfillOptions().setStatus(status).setContentType(contentType).setBody(body))
            } else {
                // Handed on to another mock of this path, or to the network when none takes it.
                route.fallback()
            }
        }
    }

    /** Outlines the target, so the picture shows what the scene is about. */
    fun highlight(target: Target) {
        locate(target).evaluate("e => { e.style.outline = '3px solid #ffb020'; e.style.outlineOffset = '2px' }")
    }

    /**
     * Takes a screenshot of the viewport, or of the whole page when [fullPage] is set, into [path],
     * with the boxes of [targets] where the picture has them.
     */
    fun capture(path: Path, targets: Map<String, Target>, fullPage: Boolean = false): Captured {
        val boxes = targets.mapNotNull { (name, target) -> locate(target).boundingBox()?.let { name to it } }.toMap()
        page.screenshot(Page.ScreenshotOptions().setPath(path).setFullPage(fullPage))
        val size = page.viewportSize()!!
        fun number(script: String) = (page.evaluate(script) as Number).toDouble()
        val scrollX = number("window.scrollX")
        val scrollY = number("window.scrollY")
        // The boxes are in the viewport; the full-page picture starts at the top of the page.
        if (fullPage) boxes.values.forEach { it.x += scrollX; it.y += scrollY }
        return Captured(size.width, size.height, number("window.devicePixelRatio"), scrollX, scrollY, boxes)
    }

    fun uri(): URI = URI(page.url())

    /** The target's nth match, else its first, or every match when [first] is false. */
    private fun locate(target: Target, first: Boolean = true): Locator {
        val found = when (target.kind) {
            SelectorKind.ROLE -> page.getByRole(
                requireNotNull(target.role),
                Page.GetByRoleOptions().setExact(target.exact).apply { if (target.name.isNotBlank()) setName(target.name) },
            )
            SelectorKind.LABEL -> page.getByLabel(target.name, Page.GetByLabelOptions().setExact(target.exact))
            SelectorKind.TEXT -> page.getByText(target.name, Page.GetByTextOptions().setExact(target.exact))
            SelectorKind.PLACEHOLDER -> page.getByPlaceholder(target.name, Page.GetByPlaceholderOptions().setExact(target.exact))
            SelectorKind.TITLE -> page.getByTitle(target.name, Page.GetByTitleOptions().setExact(target.exact))
            SelectorKind.CSS -> page.locator(target.name)
        }
        return target.nth?.let(found::nth) ?: if (first) found.first() else found
    }
}
