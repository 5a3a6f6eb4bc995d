/*
 * STAND-IN for the installer runtime's update-schedule registry (com.install4j.api.update), which
 * no registry serves. It keeps the schedule and the time of the last check in a properties file in
 * the program's profile folder (AppPaths.profileHome) and answers whether a check is due as the
 * schedule says.
 */
package com.install4j.api.update;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Properties;

public final class UpdateScheduleRegistry {

    private UpdateScheduleRegistry() {
    }

    private static Path file() {
        return unnamed.AppPaths.INSTANCE.profileHome().resolve("update-schedule.properties");
    }

    private static synchronized Properties load() {
        Properties p = new Properties();
        if (Files.exists(file())) {
            try (Reader in = Files.newBufferedReader(file())) {
                p.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return p;
    }

    private static synchronized void store(Properties p) {
        try {
            Files.createDirectories(file().getParent());
            try (Writer out = Files.newBufferedWriter(file())) {
                p.store(out, "update schedule");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The schedule set, or null when none is. */
    public static UpdateSchedule getUpdateSchedule() {
        String name = load().getProperty("schedule");
        return name == null ? null : UpdateSchedule.valueOf(name);
    }

    public static synchronized void setUpdateSchedule(UpdateSchedule schedule) {
        Properties p = load();
        p.setProperty("schedule", schedule.name());
        store(p);
    }

    /** Whether a check is due by the schedule; when it is, the check is recorded as done now. */
    public static synchronized boolean checkAndReset() {
        Properties p = load();
        UpdateSchedule schedule = getUpdateSchedule();
        if (schedule == null || schedule.interval == null) return false;
        Instant now = Instant.now();
        String last = p.getProperty("lastCheck");
        if (last != null && Instant.parse(last).plus(schedule.interval).isAfter(now)) return false;
        p.setProperty("lastCheck", now.toString());
        store(p);
        return true;
    }
}
