/*
 * Checks the rules the chat depends on: conversations saved to and loaded from a temporary folder,
 * provider settings written to a per-provider properties file, question templates stored and
 * parsed from XML, and Markdown turned into a full HTML page with action buttons on code blocks.
 * Each test writes through the public API, then reads the raw file or output back to pin down its
 * format. The settings and template tests put back what they found, so the shared user profile
 * ends as it began.
 */
package unnamed

import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiMessage
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The rules the chat rests on: the conversation file format, question templates, Markdown of code and tables. */
class AiChatRulesTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own folder and never
     * sees another test's conversation files.
     */
    private val folder = Files.createTempDirectory("conv")

    @Test
    fun conversationFileRoundTripsAndRefusesBadLines() {
        val file = AiConversationFile.create(folder, "Ünïcode: my/chat")
        // The title keeps only plain ASCII letters and spaces: from "Ünïcode: my/chat" the
        // accented letters, the colon and the slash become spaces or drop out.
        assertEquals(" n code my chat", file.title)
        val messages = listOf(
            AiMessage(MessageRole.USER, AiContent.Text("two\nlines")),
            AiMessage(MessageRole.ASSISTANT, AiContent.Attachment("a.sql", "select 1", "sql")),
        )
        file.save(messages)
        // The folder is new and holds only this one conversation, so the first entry listed is the
        // file just saved.
        val path = folder.resolve(Files.list(folder).use { s -> s.findFirst().get().fileName })
        val lines = Files.readAllLines(path)
        assertEquals("version: 2", lines[0])
        // One header line plus one line per message; the two-line text must stay inside its single
        // line, which keeps the count at 3.
        assertEquals(3, lines.size)
        assertEquals(messages, file.load())
        assertEquals(listOf(file.title), AiHistory.Folder(folder).conversations().map { it.title })
        // A second conversation with the same name must get a different title, so it cannot
        // overwrite the first.
        assertFalse(AiConversationFile.create(folder, "Ünïcode: my/chat").title == file.title)

        Files.writeString(path, "version: 2\n\n" + lines[1] + "\n{not json}\n")
        // The load error must include the text of the line that failed to parse.
        assertTrue(assertThrows<RuntimeException> { file.load() }.message!!.contains("{not json}"))
        // An unknown version, a missing header and an empty file are each rejected with an
        // exception rather than read as an empty conversation.
        Files.writeString(path, "version: 3\n")
        assertThrows<RuntimeException> { file.load() }
        Files.writeString(path, lines[1] + "\n")
        assertThrows<RuntimeException> { file.load() }
        Files.writeString(path, "")
        assertThrows<RuntimeException> { file.load() }
    }

    @Test
    fun providerSettingsRoundTripThroughTheirOwnFile() {
        val ollama = AiProviders.ollamaProvider()
        // The test writes to the real configuration directory, so the current Ollama settings are
        // read first and restored in finally.
        val before = AiProviderConfigs.load(ollama)
        try {
            AiProviderConfigs.save(ollama, AiProviderConfigs(baseUrl = "http://host:11434", model = "qwen3:8b"))
            val text = Files.readString(AppPaths.configDirectory().resolve("Ollama.properties"))
            // The colon in the model name appears escaped in the raw file, and a key that was
            // never set is not written.
            assertTrue(text.startsWith("#Ollama Configuration") && text.contains("model=qwen3\\:8b"), text)
            assertFalse(text.contains("apiKey"))
            val reread = ProviderConfigFile("Ollama").get() // a new file object, as after a restart
            assertEquals("qwen3:8b" to "http://host:11434", reread.model to reread.baseUrl)
            assertEquals(ChatRequest(model = "qwen3:8b", baseUrl = "http://host:11434"), AiProviderConfigs.configFor(ollama))
            assertEquals(emptyList<String>(), AiProviderConfigs.missing(ollama))
            // Saving only a blank base URL clears the model as well; a blank value counts as
            // missing just like an absent one, listed in the order baseUrl, model.
            AiProviderConfigs.save(ollama, AiProviderConfigs(baseUrl = " "))
            assertEquals(listOf("baseUrl", "model"), AiProviderConfigs.missing(ollama))
            // With no provider chosen, the provider itself is the only thing reported missing.
            assertEquals(listOf("provider"), AiProviderConfigs.missing(NoAiProvider))
        } finally {
            AiProviderConfigs.save(ollama, before)
        }
    }

    @Test
    fun questionTemplatesAreSeededSavedAndParsed() {
        val seeded = QuestionTemplateStore.load()
        // the shipped questions read right as they are inserted: no placeholder is left in them
        assertTrue(seeded.isNotEmpty() && seeded.all { it.name.isNotBlank() && it.question.isNotBlank() && "\${" !in it.question })
        // The second template has an empty name, so saving drops it; the quotes, the '<' and the
        // newline in the first must survive the XML round trip.
        QuestionTemplateStore.save(listOf(TwoLineItem("Mine", "Why \"x\" < y?\nSay", ""), TwoLineItem("", "dropped", "t")))
        assertEquals(listOf(TwoLineItem("Mine", "Why \"x\" < y?\nSay", "")), QuestionTemplateStore.load())
        // Puts the shipped questions back so later runs start from them.
        QuestionTemplateStore.save(seeded)

        val bad = folder.resolve("bad.xml")
        Files.writeString(bad, "<templates><template name='a' question='q'/><other/><template name='b' question='r'/></templates>")
        // Only "a" is returned: the template "b" after the unknown element is not read.
        assertEquals(listOf("a"), QuestionTemplateParser(bad.toFile()).templates.map { it.name })
        Files.writeString(bad, "<templates><template name='a'/></templates>")
        // A template without a question is not returned with a blank question; the list is empty.
        assertTrue(QuestionTemplateParser(bad.toFile()).templates.isEmpty())
    }

    @Test
    fun markdownRendersCodeWithLinksAndTables() {
        val html = MarkdownRenderer().renderMarkdown(
            "| a | b |\n|---|---|\n| 1 | 2 |\n\n```sql\nCREATE TABLE t (id int); -- <x>\n```\n\n```js\nrun()\n```\n\n    select 1\n")
        // Every placeholder of the page template must have been filled in.
        assertTrue(html.startsWith("<!DOCTYPE html>") && !html.contains("\$htmlBody") && !html.contains("\$themeClass") && !html.contains("\$highlightJsStyle"))
        assertTrue(html.contains("<table>") && html.contains("<td>1</td>"), html)
        // Splitting on the code-block wrapper and dropping the text before the first one leaves
        // one piece per block: the sql fence, the js fence and the four-space indented select, so
        // 3.
        val blocks = html.split("<div class='code-block'>").drop(1)
        assertEquals(3, blocks.size)
        // Code text is HTML-escaped inside the block, so "<x>" in the SQL comment becomes
        // "&lt;x&gt;".
        assertTrue(blocks[0].contains("language-sql") && blocks[0].contains("-- &lt;x&gt;"), blocks[0])
        for (c in listOf("CLIPBOARD_COPY", "EDIT", "RUN_QUERY", "SYNC", "PREVIEW_DIAGRAM")) assertTrue(blocks[0].contains("'$c'"), c)
        // A js block gets a review action instead of the query runner.
        assertTrue(blocks[1].contains("'REVIEW_SCRIPT'") && !blocks[1].contains("'RUN_QUERY'"))
        // The indented block has no language, yet it can still run as a query; it just offers no
        // SYNC.
        assertTrue(blocks[2].contains("'RUN_QUERY'") && !blocks[2].contains("'SYNC'"))
    }
}
