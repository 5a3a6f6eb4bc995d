package unnamed

/**
 * non-empty, same size and items are equal ignoring case (using toString)
 */
fun equalsIgnoreCase(xs: Collection<*>, ys: Collection<*>): Boolean {
    // An empty xs is never equal, even to an empty ys.
    if (xs.isEmpty()) return false
    if (xs.size != ys.size) return false
    val ysIterator = ys.iterator()
    xs.forEach { x ->
        val y = ysIterator.next()
        // Compares toString forms, so null matches the text "NULL".
        if (!"$x".equals("$y", ignoreCase = true)) return false
    }
    return true
}
