/*
 * STAND-IN for the installer runtime's launcher API (com.install4j.api.launcher), which no
 * registry serves: only the members the program calls. This machine has no installed updater,
 * so launching one fails the way the runtime fails for an unknown launcher id.
 */
package com.install4j.api.launcher;

import java.io.IOException;

public final class ApplicationLauncher {

    private ApplicationLauncher() {
    }

    /** What the launched application tells its starter. */
    public interface Callback {
        void exited(int exitValue);

        void prepareShutdown();
    }

    public enum WindowMode { FRAME, DIALOG }

    public static void launchApplication(String id, String[] arguments, boolean blocking, Callback callback)
            throws IOException {
        throw noUpdater(id);
    }

    public static void launchApplicationInProcess(String id, String[] arguments, Callback callback,
            WindowMode windowMode, Object parentComponent) throws IOException {
        throw noUpdater(id);
    }

    private static IOException noUpdater(String id) {
        return new IOException("there is no installed application with the id " + id
                + ": the program runs from a build, not from an installation with an updater");
    }
}
