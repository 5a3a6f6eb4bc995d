package unnamed

/** A user question template: [required] is its name, [question] the text asked, [match] what it applies to. */
data class RuleDraft(val required: String, val question: String, val match: String)
