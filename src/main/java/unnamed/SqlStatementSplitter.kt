package unnamed

import org.apache.logging.log4j.LogManager

internal class SqlStatementSplitter(
    dialectName: String,
) {
    private val quotingEnabled = supportsDollarQuotes(dialectName)

    companion object {
        internal val logger = LogWrapper(LogManager.getLogger(loggerNameOf(Companion::class.java)))

        internal val ddlKeywords = setOf("create", "drop", "alter", "comment", "exec")
        internal val blockKeywords = setOf("begin", "declare")

        internal fun isQuotingEnabled(splitter: SqlStatementSplitter): Boolean = splitter.quotingEnabled

        // Dollar-quoted bodies are recognised only for PostgreSQL.
        private fun supportsDollarQuotes(dialectName: String): Boolean = dialectName.contains("postgres", ignoreCase = true)
    }

    fun split(sql: String?): List<String> =
        buildList {
            for (statement in statements(sql)) {
                add(statement.text)
            }
        }

    fun statements(sql: String?): Iterator<SplitStatement> {
        if (sql.isNullOrEmpty()) return emptyList<SplitStatement>().iterator()
        // The token-based sequence: semicolons in strings, comments, brackets, dollar quotes and
        // BEGIN ... END blocks (procedures, triggers) do not end a statement.
        return sequence { with(StatementSequence(sql, this@SqlStatementSplitter)) { runSequence() } }.iterator()
    }

    internal fun isVersionComment(text: String): Boolean =
        text.startsWith("/*!")

    internal fun toStatement(buffer: StringBuilder, offset: Int): SplitStatement? {
        val trimmed = buffer.toString().trim().removeSuffix(";").trim()
        if (trimmed.isBlank()) return null
        return SplitStatement(trimmed, maxOf(0, offset))
    }

    internal fun findDollarTag(sql: String, open: String?): String? {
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
