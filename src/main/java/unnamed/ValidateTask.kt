/*
 * Runs validation in the background, then reports the summary or the thrown exception through the
 * dialog's public callbacks.
 */
package unnamed

import javafx.concurrent.Task

class ValidateTask(
    private val config: ValidatingConfiguration,
    private val dialog: ConfigManagerDialog,
)  : Task<Unit>() {

    override fun call() {
        config.validate()
    }

    override fun succeeded() {
        dialog.onValidated(config.summary())
    }

    override fun failed() {
        dialog.onValidationError(exception)
    }
}
