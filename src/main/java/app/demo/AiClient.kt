package app.demo

import dev.langchain4j.exception.UnsupportedFeatureException
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** A model failed, or there is none: [code] says which, e.g. AI_OFF or AI_MEDIA_UNSUPPORTED. */
class AiException(val code: String, message: String) : RuntimeException(message)

/**
 * The chat model the app is set up with, or none when AI is off. Every call names its [purpose].
 */
class AiClient(private val model: ChatModel?) {
    data class Status(val available: Boolean)

    fun status(): Status = Status(model != null)

    suspend fun chat(purpose: String, request: ChatRequest): ChatResponse {
        val chatModel = model ?: throw AiException("AI_OFF", "AI is off. Choose a model provider in the app's AI settings.")
        return try {
            // The model call blocks on the network, so cancelling interrupts it.
            runInterruptible(Dispatchers.IO) { chatModel.chat(request) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (unsupported: UnsupportedFeatureException) {
            throw AiException("AI_MEDIA_UNSUPPORTED", "The model cannot take pictures ($purpose).")
        } catch (failure: Exception) {
            throw AiException("AI_FAILED", "The model did not answer ($purpose): ${failure.message ?: failure.javaClass.simpleName}")
        }
    }
}
