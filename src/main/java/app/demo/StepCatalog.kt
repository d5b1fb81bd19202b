/*
 * StepCatalog turns a demo step into one browser page call. shapes lists each action name with
 * whether it takes a target and a value. runStep converts the step's target through toTarget, then
 * dispatches on the action name. The action keys in shapes and the branches in runStep are two
 * separate lists, so an action added to one must also be added to the other.
 */
package app.demo

import com.altatix.automator.browser.Role
import com.altatix.automator.browser.SelectorKind
import com.altatix.automator.browser.Target
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoTarget
import com.altatix.demo.surface.StepShape

/**
 * How this surface carries each action. It talks in the browser's own vocabulary: a target is found by role, label,
 * text, placeholder or title, the way a person finds it on a page.
 */
object StepCatalog {
    /**
     * linkedMapOf keeps insertion order, so callers iterating the result see the fifteen actions
     * in the listed order; each call builds a new map.
     */
    fun shapes(): Map<String, StepShape> = linkedMapOf(
        "navigate" to StepShape(target = false, value = true, means = "opens value, a path on the app such as /orders"),
        "click" to StepShape(target = true, value = false, means = "clicks the target"),
        "fill" to StepShape(target = true, value = true, means = "replaces the target field's text with value"),
        "press" to StepShape(target = true, value = true, means = "presses value (Enter, Tab, Escape) with the target focused"),
        "keys" to StepShape(target = false, value = true, means = "presses an application shortcut such as ControlOrMeta+K"),
        "select" to StepShape(target = true, value = true, means = "picks the option labelled value in a native select"),
        "pick" to StepShape(target = true, value = true, means = "opens the target combobox and picks the option named value"),
        "check" to StepShape(target = true, value = false, means = "ticks the target checkbox, radio or switch"),
        "uncheck" to StepShape(target = true, value = false, means = "clears the target checkbox or switch"),
        "hover" to StepShape(target = true, value = false, means = "moves the pointer over the target"),
        "reveal" to StepShape(target = true, value = false, means = "scrolls the target into view"),
        "visible" to StepShape(target = true, value = false, means = "waits until the target is visible: end each scene with one"),
        "hidden" to StepShape(target = true, value = false, means = "waits until the target is gone"),
        "text" to StepShape(target = true, value = true, means = "waits until the target's text contains value"),
        "route" to StepShape(target = false, value = true, means = "waits until the address reaches the path value"),
    )

    /**
     * A role target needs a non-null role that names a known Role, or requireNotNull throws
     * IllegalArgumentException; the other kinds ignore role, and any other value of by throws.
     */
    fun toTarget(target: DemoTarget): Target = when (target.by) {
        "role" -> Target(SelectorKind.ROLE, target.name, requireRole(requireNotNull(target.role)), target.exact)
        "label" -> Target(SelectorKind.LABEL, target.name, exact = target.exact)
        "text" -> Target(SelectorKind.TEXT, target.name, exact = target.exact)
        "placeholder" -> Target(SelectorKind.PLACEHOLDER, target.name, exact = target.exact)
        "title" -> Target(SelectorKind.TITLE, target.name, exact = target.exact)
        else -> throw IllegalArgumentException("A target is found by role, label, text, placeholder or title.")
    }

    /**
     * The name is trimmed and compared ignoring case, so " Button " matches an entry named BUTTON
     * if one exists; the first match wins, and no match gives null.
     */
    fun findRole(name: String): Role? = Role.entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }

    /**
     * Turns a failed lookup into an IllegalArgumentException whose message names the rejected
     * role.
     */
    private fun requireRole(name: String): Role = requireNotNull(findRole(name)) { "Unknown role $name." }

    fun runStep(
        page: BrowserPage,
        step: DemoStep,
    ) {
        // A missing value becomes the empty string, so, for example, navigate with no value passes
        // "" to the page.
        val value = step.value.orEmpty()
        // The target is converted before dispatch, so a malformed target throws even for actions
        // that never use it, such as navigate.
        val target = step.target?.let(::toTarget)
        // shapes is not consulted here: an action that needs a target but gets none fails at !!
        // with a NullPointerException, and an unknown action throws IllegalArgumentException.
        when (step.action) {
            "navigate" -> page.navigate(value)
            "click" -> page.click(target!!)
            "fill" -> page.fill(target!!, value)
            "press" -> page.press(target!!, value)
            "keys" -> page.pressKeys(value)
            "select" -> page.select(target!!, value)
            "pick" -> page.pick(target!!, value)
            "check" -> page.setChecked(target!!, true)
            "uncheck" -> page.setChecked(target!!, false)
            "hover" -> page.hover(target!!)
            "reveal" -> page.reveal(target!!)
            "visible" -> page.waitVisible(target!!)
            "hidden" -> page.waitHidden(target!!)
            "text" -> page.waitForText(target!!, value)
            "route" -> page.waitForRoute(value)
            else -> throw IllegalArgumentException("Unknown web action ${step.action}.")
        }
    }
}
