/*
 * Animation timer that forwards each frame's time in nanoseconds to the shared AnimationDriver.
 */
package unnamed;

import javafx.animation.AnimationTimer;

public final class FrameTimer extends AnimationTimer {
    @Override public void handle(final long nowNanos) {
        AnimationDriver.INSTANCE.tick(nowNanos);
    }

    FrameTimer() {
    }
}
