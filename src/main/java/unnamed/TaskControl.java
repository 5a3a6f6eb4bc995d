/*
 * Handle for a running task: exposes its numeric id and lets callers release or cancel it.
 */
package unnamed;

public interface TaskControl {
    int getId();

    void release();

    void cancel();
}
