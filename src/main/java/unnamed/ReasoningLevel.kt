package unnamed

/** The vendor's own word for how hard to think. */
data class ReasoningLevel(val vendorValue: String) : ThinkingLevel {
    init {
        // Blank values are rejected at construction, so id is never blank.
        require(vendorValue.isNotBlank()) { "a reasoning level needs the vendor's word for it, such as \"high\"" }
    }

    override val id: String?
        get() = vendorValue

    override fun toString(): String = "Level(vendorValue=$vendorValue)"
}
