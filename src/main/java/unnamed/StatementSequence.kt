/*
 * Walks the lexer's tokens once, copying each token and the text before it into a buffer. That
 * buffer goes to the splitter's toStatement at each terminator: a semicolon outside brackets,
 * dollar quotes and unclosed BEGIN/CASE blocks, a custom DELIMITER, GO, or a slash alone on its
 * line. Inside a block, a semicolon is held back until the next meaningful token shows whether the
 * block goes on.
 */
package unnamed

import java.io.IOException
import kotlin.math.max
import kotlin.sequences.SequenceScope

/**
 * Splits a sql-script held as a whole in memory into [SplitStatement]s, in reading order.
 */
internal class StatementSequence(private val sql: String, private val splitter: SqlStatementSplitter) {

    /**
     * Runs as the body of a sequence builder; each yield suspends until the consumer pulls the
     * next statement.
     */
    suspend fun SequenceScope<SplitStatement>.runSequence() {
        val stmt = StringBuilder()
        var statementStart = -1
        // Non-null between a semicolon inside an unclosed block and the next token that decides
        // the block's fate; it collects the whitespace and comments in between.
        var bodyBuffer : StringBuilder? = null
        var endOfStatementStart = -1
        // Set inside a dollar-quoted body, where semicolons, GO and brackets neither split the
        // statement nor count.
        var dollarTag : String? = null
        var bracketLevel = 0
        var firstWord : String? = null
        var hasBegin = false
        // End of the last consumed token; the text from here to the next token is the gap.
        var currentStart = 0
        // BEGIN/CASE ... END nesting: a block statement ends at the semicolon after its last END.
        var depth = 0
        // Tells a closed block (depth back at 0) from one whose BEGIN is still ahead.
        var opened = false
        var afterEnd = false
        // A DELIMITER line (MySQL and MariaDB client scripts) sets what ends a statement instead of ';'.
        var delimiter = ";"
        var skipTo = -1

        // Leaves delimiter, skipTo and currentStart as they are, so a DELIMITER setting outlasts
        // the statement.
        fun resetToStart() {
            stmt.clear()
            statementStart = -1
            dollarTag = null
            bracketLevel = 0
            firstWord = null
            hasBegin = false
            depth = 0
            opened = false
            afterEnd = false
        }

        try {
            val lexer = SqlLexer(sql.reader())
            while (true) {
                val t = lexer.nextToken() ?: break
                val rawTxt = sql.substring(t.start, t.start + t.length)
                val removedChars = sql.substring(currentStart, t.start)

                if (t.start < skipTo) {
                    currentStart = t.start + t.length
                    continue
                }
                if (statementStart == -1 && t.type == TokenType.WORD && rawTxt.equals("DELIMITER", ignoreCase = true)) {
                    val lineEnd = sql.indexOf('\n', t.start).let { if (it < 0) sql.length else it }
                    // 'DELIMITER $$' sets '$$', and a bare DELIMITER restores ';'; the rest of
                    // that line is skipped.
                    delimiter = sql.substring(t.start + t.length, lineEnd).trim().ifEmpty { ";" }
                    skipTo = lineEnd
                    stmt.clear()
                    currentStart = t.start + t.length
                    continue
                }
                if (delimiter != ";" && t.type != TokenType.STRING && t.type != TokenType.COMMENT && sql.startsWith(delimiter, t.start)) {
                    stmt.append(removedChars)
                    splitter.toStatement(stmt, statementStart)?.let { yield(it) }
                    resetToStart()
                    // With delimiter '$$' found at offset 100, skipTo becomes 102, so any token
                    // starting at 101 is dropped; the delimiter never enters a statement.
                    skipTo = t.start + delimiter.length
                    currentStart = t.start + t.length
                    continue
                }

                // A GO separator ends the statement
                // So does a slash alone on its line (the end of a procedural block)
                if (dollarTag == null && (t.type != TokenType.OPERATOR && rawTxt.trim().equals("GO", ignoreCase = true) ||
                            rawTxt == "/" && isAloneOnLine(t))) {
                    // The separator closes the statement as it stands; text held after a block
                    // semicolon is discarded, and the separator itself is not kept.
                    bodyBuffer = null
                    splitter.toStatement(stmt, statementStart)?.let { yield(it) }
                    resetToStart()
                    currentStart = t.start + t.length
                    continue
                }

                // Handle semicolon occurrence
                if (t.type == TokenType.OPERATOR && rawTxt == ";") {
                    stmt.append(removedChars)
                    currentStart = t.start + t.length
                    if (dollarTag == null && bracketLevel <= 0 && delimiter == ";") {
                        // In 'CREATE PROCEDURE p BEGIN IF x THEN y; END IF; END;', BEGIN gives
                        // depth 1, END drops it to 0 and IF raises it back to 1, so both inner
                        // semicolons are held back; the last END brings depth to 0 and the final
                        // semicolon ends the statement.
                        if (hasBegin && !(opened && depth <= 0)) {
                            // Inside BEGIN...END block
                            bodyBuffer = StringBuilder()
                            // The semicolon stays out of stmt for now; it is restored with the
                            // buffered text if the block goes on.
                            endOfStatementStart = t.start
                        } else {
                            splitter.toStatement(stmt, statementStart)?.let { yield(it) }
                            resetToStart()
                        }
                        continue
                    }
                    stmt.append(";")
                    continue
                }

                // After a semicolon in a block: either the block goes on or the statement ends
                val buffer = bodyBuffer
                if (buffer != null) {
                    val s = rawTxt.trim()
                    if (s.isEmpty()) {
                        buffer.append(removedChars).append(rawTxt)
                        currentStart = t.start + t.length
                        continue
                    }
                    if (t.type == TokenType.COMMENT && !splitter.isVersionComment(s)) {
                        buffer.append(removedChars).append(rawTxt)
                        currentStart = t.start + t.length
                        continue
                    }
                    bodyBuffer = null
                    // A token that is neither a comment nor a DDL keyword continues the block and
                    // is then handled normally; a version comment or a DDL keyword emits the block
                    // statement without its final semicolon and starts a new one.
                    if (t.type != TokenType.COMMENT && !SqlStatementSplitter.ddlKeywords.contains(s.lowercase())) {
                        if (statementStart == -1) statementStart = endOfStatementStart
                        stmt.append(";").append(buffer)
                    } else {
                        splitter.toStatement(stmt, statementStart)?.let { yield(it) }
                        resetToStart()
                    }
                }

                // Skip leading comments
                if (statementStart == -1 && t.type == TokenType.COMMENT && !splitter.isVersionComment(rawTxt.trim())) {
                    // Leading plain comments never enter a statement; version comments are kept
                    // and may start one.
                    currentStart = t.start + t.length
                    continue
                }

                // Detect BEGIN ... END block
                if (t.type != TokenType.COMMENT && t.type != TokenType.STRING && rawTxt.isNotBlank()) {
                    val trimmed = rawTxt.trim()
                    val wasQuoted = dollarTag != null
                    // wasQuoted keeps the token that closes a dollar quote out of bracket and word
                    // counting.
                    if (SqlStatementSplitter.isQuotingEnabled(splitter) && trimmed.indexOf('$') >= 0) {
                        dollarTag = splitter.findDollarTag(trimmed, dollarTag)
                    }

                    if (!wasQuoted && dollarTag == null) {
                        if (trimmed == "(") bracketLevel++
                        else if (trimmed == ")") bracketLevel = max(0, bracketLevel - 1)
                        else {
                            val word = trimmed.lowercase()
                            if (firstWord == null) {
                                firstWord = word
                            } else if (word == "begin" || SqlStatementSplitter.blockKeywords.contains(firstWord)) {
                                hasBegin = true
                            }
                            // BEGIN TRANSACTION / BEGIN WORK start a transaction, not a block.
                            if (firstWord == "begin" && word in transactionWords) hasBegin = false
                            // END IF, END LOOP, ... close what was not counted; END CASE closes a CASE.
                            if (afterEnd && word in endSuffixes) depth++
                            else if (!afterEnd && (word == "begin" || word == "case")) { depth++; opened = true }
                            afterEnd = word == "end"
                            if (afterEnd) depth--
                        }
                    }
                }

                // The first non-blank token fixes the start offset even if it is a string or
                // version comment; leading whitespace still goes into stmt.
                if (statementStart == -1 && rawTxt.isNotBlank()) statementStart = t.start
                stmt.append(removedChars).append(rawTxt)
                currentStart = t.start + t.length
            }
            // Text after the last terminator forms a final statement.
            splitter.toStatement(stmt, statementStart)?.let { yield(it) }
        } catch (e: IOException) {
            // A read error ends the sequence; statements already yielded stand, and the pending
            // one is not yielded.
            SqlStatementSplitter.logger.error(e)
        }
    }

    private fun isAloneOnLine(t: Token): Boolean {
        // lastIndexOf returns -1 when no newline precedes the token, so the line starts at offset
        // 0; trim also strips a trailing carriage return.
        val lineStart = sql.lastIndexOf('\n', t.start - 1) + 1
        val lineEnd = sql.indexOf('\n', t.start).let { if (it < 0) sql.length else it }
        return sql.substring(lineStart, lineEnd).trim() == "/"
    }

    private companion object {
        val transactionWords = setOf("transaction", "work", "tran")
        val endSuffixes = setOf("if", "loop", "while", "repeat", "for")
    }

}
