package unnamed

import java.io.Reader

/** The kinds of text a [SqlLexer] tells apart. */
internal enum class TokenType { WHITESPACE, WORD, STRING, COMMENT, OPERATOR }

/** A piece of the script: [start] and [length] are offsets in the text read. */
internal class Token(val start: Int, val length: Int, val type: TokenType)

/**
 * Cuts SQL text into tokens for [StatementSequence]: runs of white space, words (names, numbers,
 * quoted names and dollar-quote tags such as `$$` or `$body$`), string literals ('' and \' inside),
 * `--` and block comments (version comments `/*! ... */` included), and single-character operators.
 */
internal class SqlLexer(reader: Reader) {
    private val text = reader.readText()
    private var pos = 0

    fun nextToken(): Token? {
        if (pos >= text.length) return null
        val start = pos
        val c = text[pos]
        val type = when {
            c.isWhitespace() -> { while (pos < text.length && text[pos].isWhitespace()) pos++; TokenType.WHITESPACE }
            c == '-' && text.startsWith("--", pos) -> { pos = lineEnd(pos); TokenType.COMMENT }
            c == '/' && text.startsWith("/*", pos) -> { pos = after("*/", pos + 2); TokenType.COMMENT }
            c == '\'' -> { pos = quoteEnd(pos, '\'', true); TokenType.STRING }
            c == '"' || c == '`' -> { pos = quoteEnd(pos, c, false); TokenType.WORD }
            c == '$' -> { pos = dollarEnd(pos); TokenType.WORD }
            isWordChar(c) -> { while (pos < text.length && isWordChar(text[pos])) pos++; TokenType.WORD }
            else -> { pos++; TokenType.OPERATOR }
        }
        return Token(start, pos - start, type)
    }

    private fun isWordChar(c: Char) = c.isLetterOrDigit() || c == '_' || c == '@' || c == '#'

    private fun lineEnd(from: Int): Int = text.indexOf('\n', from).let { if (it < 0) text.length else it }

    private fun after(end: String, from: Int): Int = text.indexOf(end, from).let { if (it < 0) text.length else it + end.length }

    private fun quoteEnd(from: Int, quote: Char, backslash: Boolean): Int {
        var i = from + 1
        while (i < text.length) {
            val c = text[i]
            when {
                backslash && c == '\\' -> i += 2
                c == quote && i + 1 < text.length && text[i + 1] == quote -> i += 2
                c == quote -> return i + 1
                else -> i++
            }
        }
        return text.length
    }

    /** `$tag$` as one token; otherwise `$` with the name or number after it (a parameter such as `$1`). */
    private fun dollarEnd(from: Int): Int {
        var i = from + 1
        while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_')) i++
        return if (i < text.length && text[i] == '$') i + 1 else i
    }
}

/** Logs the throwable with its own message. */
fun LogWrapper.error(t: Throwable) = error(t) { t.message }
