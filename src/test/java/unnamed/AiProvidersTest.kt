/*
 * Drives each chat provider against an AiStandIn server, started once on a free local port and
 * reached by every provider through one shared Ktor CIO client. Each test builds a provider with
 * that base URL, streams the same three-message prompt into a list of AiEvent values, and checks
 * the joined text deltas, the usage on the final Completed event, model listing and isConfigured.
 * checkChat is the common path: a good call must end with Completed and carry no Failure, while a
 * wrong key must give exactly one Failure naming 401 and still end with Completed. Further tests
 * cover how each protocol maps thinking levels, how attachments are encoded and how the provider
 * registry picks and licenses providers.
 */
package unnamed

import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiMessage
import io.ktor.client.HttpClient
import io.ktor.server.engine.EmbeddedServer
import java.net.ServerSocket
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.ai.AiStandIn

/** Each provider against the AI stand-in, which echoes the last user message and counts words as tokens. */
class AiProvidersTest {
    companion object {
        /**
         * Binding port 0 lets the OS pick a free port; the socket is closed at once so AiStandIn
         * can bind that port in start.
         */
        private val port = ServerSocket(0).use { it.localPort }
        private val base = "http://127.0.0.1:$port"
        private lateinit var server: EmbeddedServer<*, *>
        private val client = HttpClient(io.ktor.client.engine.cio.CIO)
        /**
         * Every provider gets this factory, so they all share the one client, which stop closes
         * after the last test.
         */
        private val factory = object : HttpClientFactory {
            override fun httpClient() = client
        }
        val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true; isLenient = true; classDiscriminator = "@type" }
        val streaming = StreamingClient(factory)

        @JvmStatic @BeforeAll
        fun start() { server = AiStandIn.start(port) }

        @JvmStatic @AfterAll
        fun stop() { AiStandIn.stop(server); client.close() }
    }

    private val key = AiStandIn.DEFAULT_KEY

    /** 9 input words (2 of them the system text's), answer "echo these four words". */
    private val prompt = ChatPrompt(
        "Be brief.",
        listOf(
            AiMessage(MessageRole.USER, AiContent.Text("hello there")),
            AiMessage(MessageRole.ASSISTANT, AiContent.Text("hi")),
            AiMessage(MessageRole.USER, AiContent.Text("echo these four words")),
        ),
    )

    /**
     * runBlocking collects the whole stream, so the assertions see every event in the order it was
     * emitted.
     */
    private fun events(provider: AiProvider, request: ChatRequest) = runBlocking { provider.streamChat(request, prompt).toList() }

    private fun text(events: List<AiEvent>) = events.filterIsInstance<AiEvent.TextDelta>().joinToString("") { it.text }

    private fun reasoning(events: List<AiEvent>) = events.filterIsInstance<AiEvent.ReasoningDelta>().joinToString("") { it.text }

    /** The answer and usage of a good call, and a failure followed by the final event for a bad key. */
    private fun checkChat(provider: AiProvider, request: ChatRequest, usage: TokenUsage? = TokenUsage(9, 0, 0, 0, 4)): List<AiEvent> {
        // With the default usage TokenUsage(9, 0, 0, 0, 4) there are 9 input words and 4 output
        // words, "echo these four words"; each protocol fills the other counts differently, and a
        // null usage skips the check.
        val good = events(provider, request)
        assertEquals("echo these four words", text(good))
        assertTrue(good.none { it is AiEvent.Failure }, good.toString())
        val last = good.last()
        assertInstanceOf(AiEvent.Completed::class.java, last)
        if (usage != null) assertEquals(usage, (last as AiEvent.Completed).usage)
        assertTrue(provider.isConfigured(request))

        // Only the key differs from the good call, so the 401 shows that the provider actually
        // sends the key.
        val bad = events(provider, request.copy(apiKey = "wrong-key"))
        val failure = bad.filterIsInstance<AiEvent.Failure>().single()
        assertTrue(failure.cause.message!!.contains("401"), failure.cause.message)
        // Even after a failure the stream still closes with Completed, so a consumer can always
        // wait for that final event.
        assertInstanceOf(AiEvent.Completed::class.java, bad.last())
        return good
    }

    @Test
    fun anthropic() {
        val provider = AnthropicProvider(base, streaming, factory, json)
        checkChat(provider, ChatRequest(model = "claude-opus-4-6", apiKey = key), TokenUsage(inputTokens = 9, outputTokens = 4))
        assertTrue("claude-sonnet-4-5" in runBlocking { provider.listModels(ChatRequest(apiKey = key)) })
        // Without a key Anthropic counts as not configured, even when a model is set.
        assertFalse(provider.isConfigured(ChatRequest(model = "claude-opus-4-6")))
    }

    @Test
    fun azureOpenAi() {
        val provider = AzureOpenAiProvider(streaming, json)
        // The endpoint is cut back to the resource base: the /openai/v1 suffix and the query go.
        val request = ChatRequest(apiKey = key, endpoint = " $base/openai/v1?api-version=1 ", deployment = "gpt-5.1")
        checkChat(provider, request)
        // Listing models returns only the configured deployment.
        assertEquals(listOf("gpt-5.1"), runBlocking { provider.listModels(request) })
        // A deployment-style endpoint is refused before any request is made: the first event is a
        // Failure caused by an IllegalArgumentException.
        val deploymentUrl = events(provider, request.copy(endpoint = "$base/openai/deployments/gpt-5.1"))
        assertTrue((deploymentUrl.first() as AiEvent.Failure).cause is IllegalArgumentException)
        assertFalse(provider.isConfigured(request.copy(deployment = "")))
    }

    @Test
    fun deepSeek() {
        val provider = DeepSeekProvider(base, streaming, factory, json)
        val request = ChatRequest(model = "deepseek-chat", apiKey = key)
        // DeepSeek reports usage as it comes and ends with a final event without usage.
        val good = checkChat(provider, request, usage = null)
        // The usage update is the second-to-last event, just before the final Completed.
        assertEquals(AiEvent.UsageUpdated(TokenUsage(9, 0, 0, 0, 4)), good[good.size - 2])
        val thinking = events(provider, request.copy(thinking = ReasoningLevel("high")))
        // The server answers reasoning requests with a sentence that names the effort, which shows
        // the level "high" reached it unchanged.
        assertEquals("Reasoning at high effort about 4 words.", reasoning(thinking))
        // Only the two known models are kept before comparing, so extra models don't matter; their
        // relative order must still be deepseek-chat, then gpt-5.1.
        assertEquals(listOf("deepseek-chat", "gpt-5.1"), runBlocking { provider.listModels(request) }.filter { it in setOf("deepseek-chat", "gpt-5.1") })
    }

    @Test
    fun venice() {
        val provider = VeniceProvider(base, streaming, factory, json)
        val request = ChatRequest(model = "deepseek-chat", apiKey = key, temperature = 0.2)
        checkChat(provider, request)
        val thinking = events(provider, request.copy(thinking = ReasoningLevel("max")))
        assertEquals("Reasoning at max effort about 4 words.", reasoning(thinking))
        // Output counts the answer and the reasoning.
        assertEquals(TokenUsage(9, 0, 0, 0, 11), (thinking.last() as AiEvent.Completed).usage)
        val models = runBlocking { provider.listModels(request) }
        // Venice returns its models already sorted.
        assertEquals(models.sorted(), models)
        assertFalse(provider.isConfigured(request.copy(apiKey = null)))
    }

    @Test
    fun mistral() {
        val provider = MistralChatProvider(base, streaming, factory, json)
        val request = ChatRequest(model = "mistral-large-latest", apiKey = key)
        checkChat(provider, request)
        val models = runBlocking { provider.listModels(request) }
        // The embedding model is filtered out of the chat model list.
        assertTrue("mistral-large-latest" in models && "mistral-embed" !in models, models.toString())
    }

    @Test
    fun gemini() {
        val provider = GeminiProvider(base, streaming, factory, json)
        val request = ChatRequest(model = "gemini-2.5-flash", apiKey = key)
        // Gemini leaves the fourth count null where other protocols report 0.
        checkChat(provider, request, TokenUsage(9, 0, 0, null, 4))
        assertEquals(listOf("gemini-2.5-flash", "gemini-3-pro-preview"), runBlocking { provider.listModels(request) })
        assertFalse(provider.isConfigured(request.copy(apiKey = null)))
    }

    @Test
    fun openAi() {
        val provider = OpenAiProvider(base, streaming, factory, json)
        val request = ChatRequest(model = "gpt-5.1", apiKey = key)
        // For OpenAI the third count is null.
        checkChat(provider, request, TokenUsage(9, 0, null, 0, 4))
        val thinking = events(provider, request.copy(thinking = ReasoningLevel("low")))
        // With reasoning at low the second count becomes 7, the reasoning sentence's word count,
        // and output is 4 + 7 = 11.
        assertEquals(TokenUsage(9, 7, null, 0, 11), (thinking.last() as AiEvent.Completed).usage)
        assertTrue("gpt-5.1" in runBlocking { provider.listModels(request) })
    }

    @Test
    fun modelClient() {
        // The program's own service speaks OpenAI's protocol on the web site's host, under /ai.
        val provider = ModelClient(streaming, factory, json, "$base/ai")
        val request = ChatRequest(model = "gpt-5.1", apiKey = key)
        checkChat(provider, request, TokenUsage(9, 0, null, 0, 4))
        assertTrue("gpt-5.1" in runBlocking { provider.listModels(request) })
    }

    @Test
    fun ollama() {
        val provider = OllamaProvider(streaming, factory, json)
        val request = ChatRequest(model = "qwen3:8b", baseUrl = base)
        // Ollama takes no key and reports no usage, so checkChat does not fit: the stream ends
        // with Completed(null).
        val good = events(provider, request)
        assertEquals("echo these four words", text(good))
        assertEquals(AiEvent.Completed(null), good.last())
        val missing = events(provider, request.copy(model = "no-such-model"))
        // An unknown model is reported as the first event, a Failure naming 404.
        assertTrue((missing.first() as AiEvent.Failure).cause.message!!.contains("404"))
        assertEquals(listOf("llama3.2:latest", "qwen3:8b"), runBlocking { provider.listModels(request) })
        // Without a base URL Ollama is not configured.
        assertFalse(provider.isConfigured(request.copy(baseUrl = null)))
    }

    @Test
    fun registry() {
        // In a development build the registry's providers talk to the stand-in on its own port.
        val previous = System.setProperty("backend.development", "true")
        val devServer = AiStandIn.start()
        try {
            val mistral = AiProviders.mistralProvider()
            AiProviderRegistry.setCurrent(mistral)
            assertEquals(mistral, AiProviderRegistry.getCurrent())
            val answer = runBlocking { AiProviderRegistry.getCurrent().streamChat(ChatRequest(model = "mistral-large-latest", apiKey = key), prompt).toList() }
            assertEquals("echo these four words", text(answer))
            // Only the program's own service needs the AI licence.
            AiProviderRegistry.setCurrent(AiProviders.modelClientProvider())
            // With the program's own service current, needsLicense is true exactly when no AI
            // licence is held.
            assertEquals(!Licensing.hasAiLicense(), AiProviderRegistry.needsLicense())
            AiProviderRegistry.setCurrent(AiProviders.openAiProvider())
            assertFalse(AiProviderRegistry.needsLicense())
            AiProviderRegistry.setCurrent(NoAiProvider)
            // Choosing NoAiProvider makes getCurrent return the null provider.
            assertEquals(AiProviders.nullProvider(), AiProviderRegistry.getCurrent())
        } finally {
            AiStandIn.stop(devServer)
            if (previous == null) System.clearProperty("backend.development") else System.setProperty("backend.development", previous)
        }
    }

    /** Output tokens of a call: 4 answer words, plus 7 when the stand-in was asked for reasoning. */
    private fun outputTokens(provider: AiProvider, request: ChatRequest) =
        (events(provider, request).last() as AiEvent.Completed).usage?.outputTokens

    @Test
    fun thinkingLevelsPerProtocol() {
        val anthropic = AnthropicProvider(base, streaming, factory, json)
        val claude = ChatRequest(apiKey = key)
        // Legacy models take a budget, newer ones adaptive thinking with an effort; off and default ask for none.
        assertEquals(11, outputTokens(anthropic, claude.copy(model = "claude-sonnet-4-5", thinking = ReasoningLevel("high"))))
        assertEquals(11, outputTokens(anthropic, claude.copy(model = "claude-opus-4-6", thinking = ReasoningLevel("xhigh"))))
        assertEquals(4, outputTokens(anthropic, claude.copy(model = "claude-opus-4-6", thinking = ThinkingOff)))
        assertEquals(4, outputTokens(anthropic, claude.copy(model = "claude-sonnet-4-5", thinking = ThinkingDefault)))
        // An unknown level name throws out of the stream itself instead of arriving as a Failure
        // event.
        assertThrows<IllegalArgumentException> { events(anthropic, claude.copy(model = "claude-3-7-sonnet", thinking = ReasoningLevel("extreme"))) }

        val mistral = MistralChatProvider(base, streaming, factory, json)
        val mistralRequest = ChatRequest(model = "mistral-large-latest", apiKey = key)
        assertEquals(11, outputTokens(mistral, mistralRequest.copy(thinking = ReasoningLevel("high"))))
        assertEquals(4, outputTokens(mistral, mistralRequest.copy(thinking = ThinkingOff)))

        val deepSeek = DeepSeekProvider(base, streaming, factory, json)
        // With thinking off neither DeepSeek nor Venice sends any reasoning text.
        assertEquals("", reasoning(events(deepSeek, ChatRequest(model = "deepseek-chat", apiKey = key, thinking = ThinkingOff))))
        val venice = VeniceProvider(base, streaming, factory, json)
        assertEquals("", reasoning(events(venice, ChatRequest(model = "deepseek-chat", apiKey = key, thinking = ThinkingOff))))

        val openAi = OpenAiProvider(base, streaming, factory, json)
        assertEquals(4, outputTokens(openAi, ChatRequest(model = "gpt-5.1", apiKey = key, thinking = ThinkingOff)))
        // reasoningOf returns null for ThinkingDefault.
        assertEquals(null, reasoningOf(ThinkingDefault))

        // Gemini 2.5 takes a budget (off only for Flash), later models a level name (never off).
        val gemini = GeminiProvider(base, streaming, factory, json)
        val flash = ChatRequest(model = "gemini-2.5-flash", apiKey = key)
        // Turning thinking off is accepted on 2.5 Flash.
        assertEquals("echo these four words", text(events(gemini, flash.copy(thinking = ThinkingOff))))
        // Turning thinking off on 2.5 Pro throws.
        assertThrows<IllegalArgumentException> { events(gemini, flash.copy(model = "gemini-2.5-pro", thinking = ThinkingOff)) }
        // "xhigh" has no 2.5 budget and throws.
        assertThrows<IllegalArgumentException> { events(gemini, flash.copy(thinking = ReasoningLevel("xhigh"))) }
        // Gemini 3 refuses "off" but accepts a level name such as "high".
        assertThrows<IllegalArgumentException> { events(gemini, flash.copy(model = "gemini-3-pro-preview", thinking = ThinkingOff)) }
        assertEquals("echo these four words", text(events(gemini, flash.copy(model = "gemini-3-pro-preview", thinking = ReasoningLevel("high")))))
    }

    @Test
    fun attachmentEncoding() {
        val plain = AiContent.Attachment("schema.sql", "create table a(id int);\n", "sql")
        // The file name goes in backticks on its own line, then a fence tagged with the language;
        // the text's trailing newline adds no blank line before the closing fence.
        assertEquals("`schema.sql`\n```sql\ncreate table a(id int);\n```", AttachmentEncoder.encode(plain))
        // The fence outgrows any backtick run inside the text.
        val fenced = AiContent.Attachment("notes.md", "before\n````\ninside\n````", null)
        // The text holds runs of four backticks, so the fence uses five; with no language the
        // opening fence has no tag.
        assertEquals("`notes.md`\n`````\nbefore\n````\ninside\n````\n`````", AttachmentEncoder.encode(fenced))
        // Attachments travel as message text.
        val attachmentPrompt = ChatPrompt(null, listOf(AiMessage(MessageRole.USER, plain)))
        val sent = runBlocking {
            MistralChatProvider(base, streaming, factory, json)
                .streamChat(ChatRequest(model = "mistral-large-latest", apiKey = key), attachmentPrompt).toList()
        }
        // The server echoes words, so runs of whitespace in the encoded text are collapsed to
        // single spaces before comparing.
        assertEquals(AttachmentEncoder.encode(plain).split(Regex("\\s+")).joinToString(" "), text(sent))
    }
}
