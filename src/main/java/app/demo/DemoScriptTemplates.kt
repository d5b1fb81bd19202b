package app.demo

import com.altatix.client.Json
import com.altatix.client.request.DemoDatum
import com.altatix.client.request.DemoMock
import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoTarget
import java.net.URI
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.regex.PatternSyntaxException

/**
 * Stateless helpers for a [DemoScript]: checking its test values ([DemoScript.data]), collecting the
 * `{{ name }}` references in it and substituting them.
 */
internal object DemoScriptTemplates {

  /** The kinds a test value may declare. */
  private val VALID_KINDS = setOf("text", "email", "number", "integer", "date", "url", "phone")

  /**
   * Between 1 and 40 characters, so a longer name in a reference can never be defined.
   */
  private val NAME_PATTERN = Regex("[A-Za-z][A-Za-z0-9_]{0,39}")

  /** A reference to a test value written `{{ name }}`; group 1 is the name. */
  private val PLACEHOLDER_PATTERN = Regex("""\{\{\s*([A-Za-z][A-Za-z0-9_]*)\s*}}""")

  private val EMAIL_PATTERN = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
  /**
   * Only the character set and length of 7 to 20 are checked, not the count of digits.
   */
  private val PHONE_PATTERN = Regex("\\+?[0-9 ().-]{7,20}")

  /** The longest a test value may be. */
  private const val MAX_VALUE_LENGTH = 500

  /**
   * Returns a reason this value cannot be accepted, or `null` when it is safe to substitute.
   */
  fun validateDatum(datum: DemoDatum): String? {
    val name = datum.name
    if (!NAME_PATTERN.matches(name)) {
      return "Test value name \"$name\" must start with a letter and use letters, digits or _."
    }
    if (datum.kind !in VALID_KINDS) {
      return "Test value $name has kind \"${datum.kind}\"; use one of ${VALID_KINDS.joinToString()}."
    }
    if (datum.value.length > MAX_VALUE_LENGTH) {
      return "Test value $name is longer than $MAX_VALUE_LENGTH characters."
    }
    // Substitution makes one pass and never rescans inserted text, so a reference inside a value
    // would reach the output unreplaced.
    if (PLACEHOLDER_PATTERN.containsMatchIn(datum.value)) {
      return "Test value $name cannot refer to another value."
    }
    // Numbers and integers are trimmed only for parsing; the untrimmed value is what gets
    // substituted.
    val shaped = when (datum.kind) {
      "email" -> datum.value.matches(EMAIL_PATTERN)
      "phone" -> datum.value.matches(PHONE_PATTERN)
      "url" ->
        runCatching { URI(datum.value) }
          .map { it.scheme in setOf("http", "https") && !it.host.isNullOrBlank() }
          .getOrDefault(false)
      "number" -> datum.value.trim().toBigDecimalOrNull() != null
      "integer" -> datum.value.trim().toBigIntegerOrNull() != null
      "date" ->
        datum.value.let { raw ->
          runCatching { LocalDate.parse(raw) }.isSuccess ||
            runCatching { OffsetDateTime.parse(raw) }.isSuccess
        }
      else -> true
    }
    if (!shaped) {
      return "Test value $name (\"${datum.value.take(60)}\") is not a valid ${datum.kind}."
    }
    // A blank pattern counts as no pattern.
    val pattern = datum.pattern?.takeIf { it.isNotBlank() }
    if (pattern != null) {
      // The length cap applies before compiling.
      if (pattern.length > 300) return "The pattern for $name is longer than 300 characters."
      val compiled = try {
        Regex(pattern)
      } catch (e: PatternSyntaxException) {
        return "The pattern for $name is not a valid regular expression."
      }
      // The whole value must match, not just a part of it.
      if (!datum.value.matches(compiled)) {
        return "Test value $name (\"${datum.value.take(60)}\") does not match its own rule /$pattern/."
      }
    }
    return null
  }

  /**
   * Every name referenced as `{{ name }}` in the values and target names of the steps, the scene
   * captions and focus names, and the mock bodies.
   */
  fun collectPlaceholders(script: DemoScript): Set<String> {
    val steps = script.setup + script.scenes.flatMap { it.steps }
    val texts =
      steps.flatMap { listOfNotNull(it.value, it.target?.name) } +
        script.scenes.flatMap { listOfNotNull(it.caption, it.focus?.name) } +
        script.mocks.map { it.body }
    return texts.flatMap { PLACEHOLDER_PATTERN.findAll(it).map { m -> m.groupValues[1] } }.toSet()
  }

  /**
   * Returns the script with every `{{ name }}` replaced by the value of the test value of that name.
   *
   * A reference to a name with no test value is left as written. In the body of a mock whose content
   * type contains `json`, the value is inserted JSON-escaped, without the surrounding quotes.
   */
  fun fillScript(script: DemoScript): DemoScript {
    // If two test values share a name, the last one wins.
    val values = script.data.associate { it.name to it.value }
    fun fillSteps(items: List<DemoStep>) = items.map { step -> step.fill(values) }
    return script.copy(
      setup = fillSteps(script.setup),
      scenes = script.scenes.map { scene ->
        scene.copy(
          caption = scene.caption.fill(values),
          focus = scene.focus?.let { it.copy(name = it.name.fill(values)) },
          steps = fillSteps(scene.steps),
        )
      },
      mocks = script.mocks.map { it.copy(body = it.body.fill(values, json = "json" in it.contentType)) },
    )
  }

  private fun String.fill(values: Map<String, String>, json: Boolean = false): String =
    PLACEHOLDER_PATTERN.replace(this) { match ->
      val value = values[match.groupValues[1]] ?: return@replace match.value
      // The body supplies its own quotes around the reference, so only the escaped content is
      // inserted; a"b becomes a\"b.
      if (json) Json.write(value).removeSurrounding("\"") else value
    }

  private fun DemoStep.fill(values: Map<String, String>): DemoStep =
    copy(value = value?.fill(values), target = target?.let { it.copy(name = it.name.fill(values)) })
}
