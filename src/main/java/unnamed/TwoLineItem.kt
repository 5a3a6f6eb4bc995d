package unnamed

/** An AI question rule (a user question template): its title, the question it asks and an optional match text. */
data class TwoLineItem(val title: String, val question: String, val match: String) {
    /** The second line of the rule's list row. */
    val subtitle: String get() = question

    /** The template's name, as the template file stores it. */
    val name: String get() = title
}
