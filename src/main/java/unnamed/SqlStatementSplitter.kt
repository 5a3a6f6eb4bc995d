package unnamed

import org.apache.logging.log4j.LogManager

internal class SqlStatementSplitter(
    dialectName: String,
) {
    private val quotingEnabled = isSupported(dialectName)

    companion object {
        private val LOG = LogWrapper(LogManager.getLogger(loggerNameOf(Companion::class.java)))

        private val DDL_KEYWORDS = setOf("create", "drop", "alter", "comment", "exec")
        private val BLOCK_KEYWORDS = setOf("begin", "declare")

        // Dollar-quoted bodies are recognised only for PostgreSQL.
        private fun isSupported(dialectName: String): Boolean = dialectName.contains("postgres", ignoreCase = true)
    }

    fun split(sql: String?): List<String> =
        buildList {
            for (statement in statements(sql)) {
                add(statement.text)
            }
        }

    fun statements(sql: String?): Iterator<SplitStatement> {
        if (sql.isNullOrEmpty()) return emptyList<SplitStatement>().iterator()
        return iterator {
            val buffer = StringBuilder()
            var statementStart = 0
            var lineStart = 0
            var dollarTag: String? = null
            var startsWithDdl = false
            var inBlock = false
            for (line in sql.lines()) {
                val trimmed = line.trim()
                val currentLineStart = lineStart
                // The next line starts after this line's break, which is two characters in CRLF text.
                lineStart = sql.indexOf('\n', lineStart).let { if (it < 0) sql.length else it + 1 }
                val words = trimmed.lowercase().split(Regex("\\s+"))
                if (buffer.isEmpty()) {
                    // Comment lines between statements are dropped; version comments hold executable text.
                    if (trimmed.isEmpty() || trimmed.startsWith("--") ||
                        (trimmed.startsWith("/*") && trimmed.endsWith("*/") && !isVersionComment(trimmed))
                    ) {
                        continue
                    }
                    statementStart = currentLineStart
                    startsWithDdl = words.first() in DDL_KEYWORDS
                    inBlock = words.first() in BLOCK_KEYWORDS
                }
                buffer.append(line).append('\n')
                if (quotingEnabled) dollarTag = findDollarTag(line, dollarTag)
                if (dollarTag != null) continue
                // Checked after the dollar quote, so BEGIN inside a $$ body does not start a block.
                if (startsWithDdl && words.any { it in BLOCK_KEYWORDS }) inBlock = true
                // Procedural blocks end at a line holding only a slash, other statements at a semicolon.
                val ends = if (inBlock) trimmed == "/" else trimmed.endsWith(";")
                if (ends) {
                    if (inBlock) buffer.setLength(buffer.length - line.length - 1)
                    toStatement(buffer, statementStart)?.let { yield(it) }
                    buffer.setLength(0)
                    inBlock = false
                }
            }
            if (dollarTag != null) {
                LOG.debug { "unterminated dollar-quoted text at the end of the script" }
            }
            toStatement(buffer, statementStart)?.let { yield(it) }
        }
    }

    private fun isVersionComment(text: String): Boolean =
        text.startsWith("/*!")

    private fun toStatement(buffer: StringBuilder, offset: Int): SplitStatement? {
        val trimmed = buffer.toString().trim().removeSuffix(";").trim()
        if (trimmed.isBlank()) return null
        return SplitStatement(trimmed, maxOf(0, offset))
    }

    private fun findDollarTag(sql: String, open: String?): String? {
        var result = open
        var index = 0
        while (index < sql.length) {
            val start = sql.indexOf('$', index)
            if (start < 0) break
            val end = dollarTagEnd(sql, start)
            if (end < 0) {
                index = start + 1
                continue
            }
            val tag = sql.substring(start, end)
            result = when (result) {
                null -> tag
                tag -> null
                else -> result
            }
            index = end
        }
        return result
    }

    private fun dollarTagEnd(sql: String, start: Int): Int {
        var index = start + 1
        while (index < sql.length) {
            val ch = sql[index]
            when {
                ch == '$' -> return index + 1
                ch == '_' || ch.isLetterOrDigit() -> index++
                else -> return -1
            }
        }
        return -1
    }
}
