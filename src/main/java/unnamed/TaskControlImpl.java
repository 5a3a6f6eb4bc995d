/*
 * Task handle tied to an MCP puppet server. release stops that server, while cancel sets the
 * shared cancellation flag and then wakes the caller.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskControlImpl implements TaskControl {

    final McpPuppetServer server;
    final AtomicBoolean cancelled;
    final TimedPuppetCaller caller;
    private final int id;

    TaskControlImpl(int id, McpPuppetServer server, AtomicBoolean cancelled, TimedPuppetCaller caller) {
        super();
        this.server = server;
        this.cancelled = cancelled;
        this.caller = caller;
        this.id = id;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public void release() {
        // Release does not touch the cancelled flag, so a released task is not marked cancelled.
        this.server.stop();
    }

    @Override
    public void cancel() {
        // The flag is set before markReady, so anything woken by markReady can already see
        // cancelled as true. The AtomicBoolean is shared with whoever created this handle.
        this.cancelled.set(true);
        this.caller.markReady();
    }
}
