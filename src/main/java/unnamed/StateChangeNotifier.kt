package unnamed

import com.alravia.dbschema.sys.licensing.states.BaseLicenseState
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Notifies registered listeners of license state transitions. The
 * copy-on-write list lets listeners be added and notified from any thread.
 */
class StateChangeNotifier {
    val listeners = CopyOnWriteArrayList<StateChangeListener>()

    fun addListener(listener: StateChangeListener) {
        listeners.add(listener)
    }

    fun notifyTransition(from: BaseLicenseState, to: BaseLicenseState) {
        // The loop walks a snapshot, so listeners added meanwhile miss this transition. A throwing
        // listener stops the rest.
        listeners.forEach { it.onLicenseStateChanged(from, to) }
    }
}
