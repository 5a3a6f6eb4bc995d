package unnamed

import java.util.concurrent.CopyOnWriteArrayList

/** Hands every frame time of the shared [FrameTimer] to the registered [TickListener]s. */
object AnimationDriver {
    val listeners: MutableList<TickListener> = CopyOnWriteArrayList()

    fun tick(nowNanos: Long) {
        for (listener in listeners) listener.onTick(nowNanos)
    }
}
