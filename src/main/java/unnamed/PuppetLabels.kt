/*
 * Builds tab labels that name the active puppet only while puppet control is driving; otherwise
 * the prefix is empty.
 */
@file:JvmName("PuppetLabels")

package unnamed

fun currentPuppetName(): String? {
    val active = if (PuppetControl.INSTANCE.isDriving()) WorkspaceContext.activePuppet() else null
    return active?.name
}

fun puppetPrefix(name: String?): String = if (name == null) "" else "[puppet $name] "

fun formatPuppetLabel(puppetName: String?, name: String, uid: String, modified: Boolean): String {
    val modifiedMark = if (modified) " *" else ""
    // Example: puppet "a", uid "7", modified gives "[puppet a] " then the name abbreviated to 60
    // characters, then " #7 *".
    return "${puppetPrefix(puppetName)}${FileNames.abbreviate(name, 60, AbbreviationAlignment.LEFT)} #$uid$modifiedMark"
}
