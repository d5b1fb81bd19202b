/*
 * Stand-in for the model provider the studio is set up with, which cannot be had here. It answers
 * from the request itself: a script request gets one scene per line of the description, an
 * authoring request one scene per recorded step with its text, and a reconcile request each DIFFERS
 * scene's line rewritten from its done and extra steps.
 */
package com.altatix.ai

import com.altatix.client.Json
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

class StandInChatModel : ChatModel {
    override fun doChat(request: ChatRequest): ChatResponse {
        val system = request.messages().filterIsInstance<SystemMessage>().joinToString("\n") { it.text() }
        val user = request.messages().filterIsInstance<UserMessage>()
            .flatMap { it.contents() }.filterIsInstance<TextContent>().joinToString("\n") { it.text() }
        val scenes = when {
            "write the script" in system -> scriptScenes(user)
            "without a script" in system -> authoredScenes(user)
            else -> reconciledScenes(user)
        }
        // A written script is titled after its description's first line.
        val title = user.substringAfter("Description of the flow:\n").lineSequence().first().trim()
        return ChatResponse.builder().aiMessage(AiMessage.from(Json.write(mapOf("title" to title, "scenes" to scenes)))).build()
    }

    /** "click Save", "fill Email: a@b.c" and "navigate /cart" become steps; other lines only talk. */
    private fun scriptScenes(user: String): List<Map<String, Any>> =
        user.substringAfter("Description of the flow:\n").substringBefore("\nThe script as it is now:")
            .lines().map(String::trim).filter(String::isNotEmpty)
            .mapIndexed { index, line ->
                val verb = line.substringBefore(' ').lowercase()
                val rest = line.substringAfter(' ', "").trim()
                val step = when {
                    rest.isEmpty() -> null
                    verb == "navigate" -> mapOf("action" to verb, "value" to rest)
                    verb in setOf("click", "check", "uncheck") -> mapOf("action" to verb, "name" to rest)
                    verb in setOf("fill", "select", "press") ->
                        mapOf("action" to verb, "name" to rest.substringBefore(':').trim(), "value" to rest.substringAfter(':', "").trim())
                    else -> null
                }
                mapOf("id" to "scene-${index + 1}", "screen" to listOfNotNull(step), "voice" to line)
            }

    private fun authoredScenes(user: String): List<Map<String, Any>> =
        Regex("""^(\d+): (.*?)(?: \(on ".*"\))?$""", RegexOption.MULTILINE).findAll(user).map { match ->
            val step = match.groupValues[1].toInt()
            mapOf("id" to "step-${step + 1}", "steps" to listOf(step), "voice" to match.groupValues[2].substringBefore(" (called ") + ".")
        }.toList()

    private fun reconciledScenes(user: String): List<Map<String, Any>> =
        user.split(Regex("\n(?=Scene )")).filter { it.lineSequence().first().endsWith("— DIFFERS") }.map { block ->
            val id = block.lineSequence().first().removePrefix("Scene ").removeSuffix(" — DIFFERS")
            val done = Regex("""^Asked for: (.*) — done$""", RegexOption.MULTILINE).findAll(block).map { it.groupValues[1] } +
                Regex("""^Also done, not asked for: (.*)$""", RegexOption.MULTILINE).findAll(block).map { it.groupValues[1] }
            mapOf("id" to id, "voice" to done.joinToString(" ") { "$it." }.ifEmpty { "Nothing was done here." }, "why" to "the take differs")
        }
}
