package unnamed;

import java.nio.file.Path;

/**
 * A named profile of the program (from {@code DBSCHEMA_PROFILE}): its settings live in a folder of
 * their own under the program's base folder, and the name {@code {MAIN}} is the base folder itself.
 */
public record ProfileLayout(String name) {

    public static final String MAIN = "{MAIN}";

    /** Whether a profile was really named; a blank name is none. */
    public boolean isDedicated() {
        return !name.isBlank();
    }

    /** This profile's folder under {@code baseDir}. */
    public Path resolveIn(Path baseDir) {
        return profileDir(baseDir, name);
    }

    public static Path profileDir(Path baseDir, String profile) {
        return MAIN.equals(profile) ? baseDir : baseDir.resolve("profiles").resolve(profile);
    }
}
