/*
 * Tracks which dialog is active by copying a dialog id stored in each window's properties into the
 * log4j ThreadContext under "dialog" when that window gains focus, and removing it when the window
 * hides. install hooks focus and showing listeners onto every window, existing and future. A
 * window takes part only after setDialogId tags it. bindDialogContext carries the calling thread's
 * id over to a task run elsewhere.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean

import javafx.collections.ListChangeListener
import javafx.stage.Window

import org.apache.logging.log4j.ThreadContext

object DialogIdTracker {

    private val installed = AtomicBoolean(false)

    fun install() {
        // compareAndSet makes repeated or concurrent calls attach listeners only once.
        if (!installed.compareAndSet(false, true)) return
        val windows = Window.getWindows()
        windows.forEach { window -> attachListeners(window) }
        windows.addListener(ListChangeListener { change -> onWindowsChanged(change) })
    }

    fun setDialogId(window: Window, dialogId: String) {
        window.properties[DIALOG_ID_KEY] = dialogId
    }

    fun bindDialogContext(task: Runnable): Runnable {
        // The id is read on the wrapping thread when the task is wrapped, not when it runs.
        val dialogId = ThreadContext.get(DIALOG_KEY)
        return Runnable { runWithDialog(dialogId, task) }
    }

    /** Puts [dialogId] into the thread context, if one is given. */
    fun setDialog(dialogId: String?) {
        if (dialogId != null) ThreadContext.put(DIALOG_KEY, dialogId)
    }

    /** Clears the thread context only when [dialogId] is still the active dialog. */
    fun clearDialog(dialogId: String?) {
        // If window A hides after window B took focus, the context holds B's id, so A's hide
        // leaves it in place.
        if (dialogId != null && dialogId == ThreadContext.get(DIALOG_KEY)) {
            ThreadContext.remove(DIALOG_KEY)
        }
    }

    private fun attachListeners(window: Window) {
        window.focusedProperty().addListener { _, _, focused ->
            if (focused) setDialog(readDialogId(window))
        }
        window.showingProperty().addListener { _, _, showing ->
            if (!showing) clearDialog(readDialogId(window))
        }
    }

    /**
     * as? yields null when no id is set, so setDialog and clearDialog then do nothing.
     */
    private fun readDialogId(window: Window): String? = window.properties[DIALOG_ID_KEY] as? String

    private fun onWindowsChanged(change: ListChangeListener.Change<out Window>) {
        // next() must run before addedSubList is read, and the loop covers batched changes.
        while (change.next()) {
            change.addedSubList.forEach { window -> attachListeners(window) }
        }
    }

    private fun runWithDialog(dialogId: String?, task: Runnable) {
        if (dialogId != null) {
            ThreadContext.put(DIALOG_KEY, dialogId)
        } else {
            // Removing on null stops a value left on a pooled thread from leaking into this task.
            ThreadContext.remove(DIALOG_KEY)
        }

        try {
            task.run()
        } finally {
            ThreadContext.remove(DIALOG_KEY)
        }
    }

    private const val DIALOG_ID_KEY = "dbs.dialog-id"
    private const val DIALOG_KEY = "dialog"
}
