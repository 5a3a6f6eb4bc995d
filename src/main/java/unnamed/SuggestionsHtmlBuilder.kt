/*
 * Builds the intro HTML: an intro paragraph, optional clickable suggestions, and a privacy note
 * with a link. Every text argument is HTML-escaped before insertion, so callers pass plain text;
 * the markup's only scripting is calls to the page functions aiAsk and aiSecure.
 */
package unnamed

import org.apache.commons.text.StringEscapeUtils

object SuggestionsHtmlBuilder {

    fun buildIntroHtml(
        intro: String,
        suggestionsLabel: String,
        suggestions: List<String>,
        privacyText: String,
        secureLabel: String
    ): String {
        val sb = StringBuilder()
        sb.append("<p class='intro'>").append(escapeHtml(intro)).append("</p>\n")
        // With no suggestions, the suggestions label is left out too.
        if (suggestions.isNotEmpty()) {
            sb.append("<p class='suggestions-label'>").append(escapeHtml(suggestionsLabel)).append("</p>\n")
            for (suggestion in suggestions) {
                sb.append("<div class='suggestion' onclick='aiAsk(this)'>")
                  .append(escapeHtml(suggestion)).append("</div>\n")
            }
        }
        sb.append("<p class='privacy-note'>").append(escapeHtml(privacyText))
          .append(" <a href='#' onclick='aiSecure(); return false;'>")
          .append(escapeHtml(secureLabel)).append("</a></p>\n")
        return sb.toString()
    }

    private fun escapeHtml(text: String): String =
        StringEscapeUtils.escapeHtml4(text)
}
