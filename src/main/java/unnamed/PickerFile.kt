/*
 * Immutable value holding a path, id and name, and equality compares all three.
 */
package unnamed

import java.nio.file.Path

data class PickerFile(
    private val path: Path,
    val id: String,
    val name: String,
)
