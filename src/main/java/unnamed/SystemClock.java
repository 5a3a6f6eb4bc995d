/*
 * Clock singleton backed by the wall clock: now returns milliseconds since the Unix epoch.
 */
package unnamed;

public final class SystemClock implements Clock {

    public static final SystemClock INSTANCE;

    private SystemClock() {
    }

    @Override
    public long now() {
        return System.currentTimeMillis();
    }

    static {
        SystemClock instance = new SystemClock();
        INSTANCE = instance;
    }
}
