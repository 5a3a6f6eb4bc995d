package unnamed;

/** Receives a callback with a frame time. */
public interface TickListener {
    /**
     * @param nowNanos Frame time in nanoseconds.
     */
    void onTick(long nowNanos);
}
