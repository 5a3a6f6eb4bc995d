/*
 * Holds a JavaFX Task together with a Future, visible only within this file.
 */
package unnamed

import java.util.concurrent.Future
import javafx.concurrent.Task

private data class TaskAndFuture(
    val task: Task<*>,
    val future: Future<*>
)
