/* STAND-IN for the installer runtime's update schedule (com.install4j.api.update): see UpdateScheduleRegistry. */
package com.install4j.api.update;

import java.time.Duration;

public enum UpdateSchedule {
    ON_EVERY_START(Duration.ZERO),
    DAILY(Duration.ofDays(1)),
    WEEKLY(Duration.ofDays(7)),
    MONTHLY(Duration.ofDays(30)),
    NEVER(null);

    final Duration interval;

    UpdateSchedule(Duration interval) {
        this.interval = interval;
    }
}
