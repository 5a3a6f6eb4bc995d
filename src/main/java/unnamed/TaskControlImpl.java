package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskControlImpl implements TaskControl {

    final McpPuppetServer worker;
    final AtomicBoolean cancelled;
    final TimedPuppetCaller callback;
    private final int id;

    TaskControlImpl(int id, McpPuppetServer worker, AtomicBoolean cancelled, TimedPuppetCaller callback) {
        super();
        this.worker = worker;
        this.cancelled = cancelled;
        this.callback = callback;
        this.id = id;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public void release() {
        this.worker.stop();
    }

    @Override
    public void cancel() {
        this.cancelled.set(true);
        this.callback.markReady();
    }
}
