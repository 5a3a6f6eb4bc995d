/*
 * Reads a question-template XML file, if it exists, into the templates list while the constructor
 * runs. The base handler calls onElement for each element with its nesting depth, and each
 * template element becomes one TwoLineItem built from its name, question and match values. An
 * exception from opening or parsing the file is logged rather than thrown, so a missing or
 * unreadable file leaves the list empty or partly filled.
 */
package unnamed

import com.alravia.dbschema.project.store.AbstractContentHandler
import java.io.File
import org.apache.logging.log4j.LogManager

class QuestionTemplateParser(file: File) : AbstractContentHandler() {

    private val stack = arrayOfNulls<TemplateToken>(10)
    val templates = mutableListOf<TwoLineItem>()

    init {
        if (file.exists()) {
            try {
                file.inputStream().use {
                    parse(it)
                }
            } catch (e: Exception) {
                logger.error(e) { e.message }
            }
        }
    }

    override fun onElement(elementName: String, depth: Int) {
        // valueOf throws IllegalArgumentException for any element name that is not a TemplateToken
        // constant.
        val token = TemplateToken.valueOf(elementName)
        stack[depth] = token
        val previous = if (depth > 0) stack[depth - 1] else null
        addTemplateIfComplete(previous, token)
    }

    private fun addTemplateIfComplete(previous: TemplateToken?, current: TemplateToken) {
        when (current) {
            TemplateToken.template -> {
                // A template without a match value gets an empty string instead of null.
                templates.add(
                    TwoLineItem(
                        title = getRequired(TemplateToken._name),
                        question = getRequired(TemplateToken.question),
                        match = get(TemplateToken.match) ?: "",
                    )
                )
            }
            else -> Unit
        }
    }

    companion object {
        private val logger = LogWrapper(LogManager.getLogger(loggerNameOf(Companion::class.java)))
    }
}
