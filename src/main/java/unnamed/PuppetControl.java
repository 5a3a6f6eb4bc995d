/*
 * Process-wide record of whether a puppet is active and whether it runs headless. activate can
 * succeed only once per process.
 */
package unnamed;

public final class PuppetControl {

    public static final PuppetControl INSTANCE;
    /**
     * Volatile, so the unsynchronised getters see writes made by activate on other threads.
     */
    private static volatile boolean active;
    private static volatile boolean headless;

    private PuppetControl() {
    }

    public final boolean isActive() {
        return active;
    }

    public final boolean isDriving() {
        // Before activation this is false whatever the headless value.
        return active && !headless;
    }

    /**
     * Synchronized, so two concurrent callers can't both pass the active check. headless is
     * written before the volatile active, so a reader that sees active true also sees the matching
     * headless value.
     */
    public final synchronized void activate(boolean isHeadless) {
        if (active) {
            String message = "a puppet already drives this process, so a second one cannot be activated";
            throw new IllegalStateException(message);
        } else {
            headless = isHeadless;
            active = true;
        }
    }

    static {
        PuppetControl instance = new PuppetControl();
        INSTANCE = instance;
    }
}
