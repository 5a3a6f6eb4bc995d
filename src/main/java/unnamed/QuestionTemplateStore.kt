/*
 * Keeps the user's question templates in question-templates.xml under the application data
 * directory. Both load and save first make sure the file exists, seeding it from the bundled
 * resource when absent, so a first load returns the shipped templates. Each load parses the file
 * afresh, and each save rewrites it whole from the given list. Failures are logged, not thrown.
 */
package unnamed

import java.io.FileWriter
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.apache.logging.log4j.LogManager

object QuestionTemplateStore {

    private val logger = LogWrapper(LogManager.getLogger(loggerNameOf(QuestionTemplateStore::class.java)))
    private val templateFile = AppPaths.dataDirectory().resolve("question-templates.xml").toFile()

    fun load(): List<TwoLineItem> {
        ensureTemplateFile()
        return QuestionTemplateParser(templateFile).templates
    }

    fun save(list: List<TwoLineItem>) {
        ensureTemplateFile()
        try {
            FileWriter(templateFile).use { fw ->
                val w = XmlWriter(fw)
                w.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n")
                w.start(TemplateToken.templates)
                for (draft in list) {
                    // Items with a blank name or question are dropped, so saving a list and
                    // loading it again can return fewer items.
                    if (draft.name.isNotBlank() && draft.question.isNotBlank()) {
                        w.start(TemplateToken.template)
                            .attribute(TemplateToken._name, draft.name)
                            .attribute(TemplateToken.question, draft.question)
                            .attribute(TemplateToken.match, draft.match)
                            .end(TemplateToken.template)
                    }
                }
                w.end(TemplateToken.templates)
            }
        } catch (e: Exception) {
            logger.error(e) { e.message }
        }
    }

    private fun ensureTemplateFile() {
        if (templateFile.exists()) return
        templateFile.parentFile.mkdirs()
        try {
            // getResourceAsStream returns null when the resource is absent, and then no file is
            // created, so load returns an empty list.
            QuestionTemplateStore::class.java.getResourceAsStream("/ai/question-templates.xml")?.use { input ->
                Files.copy(input, templateFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (e: Exception) {
            logger.error(e) { e.message }
        }
    }
}
