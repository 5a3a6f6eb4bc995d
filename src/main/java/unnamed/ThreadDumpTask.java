/*
 * Timer task that asks its ThreadDumper to dump Java threads each time it runs.
 */
package unnamed;

import java.util.TimerTask;

public final class ThreadDumpTask extends TimerTask {
    final ThreadDumper owner;

    ThreadDumpTask(final ThreadDumper owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.dumpJavaThreads();
    }
}
