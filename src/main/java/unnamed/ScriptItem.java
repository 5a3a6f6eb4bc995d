/*
 * Builds a tree of script items from the file system or by hand, each child linking back to its
 * parent. ofFolder walks a folder recursively; add sets the parent link and appends the child.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * A script example, or a folder of them, shown by ScriptTreeView: a name, an optional description
 * and an optional file.
 */
final class ScriptItem {
    private final String name;
    private final String description;
    private final Path file;
    private final boolean folder;
    private final boolean badgeVisible;
    private final List<ScriptItem> children = new ArrayList<>();
    private ScriptItem parent;

    ScriptItem(String name, String description, Path file, boolean folder, boolean badgeVisible) {
        this.name = name;
        this.description = description;
        this.file = file;
        this.folder = folder;
        this.badgeVisible = badgeVisible;
    }

    /** The folder as a row, with its scripts and subfolders by name; a missing folder has none. */
    static ScriptItem ofFolder(Path folder, boolean badgeVisible) throws IOException {
        ScriptItem item = new ScriptItem(folder.getFileName().toString(), null, folder, true, badgeVisible);
        // A path that is not a directory gives a childless folder item instead of an error.
        if (!Files.isDirectory(folder)) return item;
        try (Stream<Path> files = Files.list(folder)) {
            // Path order mixes files and subfolders by name. Subfolders recurse with the badge
            // off, so only the top folder can show it.
            for (Path file : files.sorted().toList()) {
                item.add(Files.isDirectory(file) ? ofFolder(file, false) : new ScriptItem(file.getFileName().toString(), null, file, false, false));
            }
        }
        return item;
    }

    ScriptItem add(ScriptItem child) {
        // add returns the receiver, so calls chain: root.add(a).add(b) gives root two children,
        // both with root as parent.
        child.parent = this;
        children.add(child);
        return this;
    }

    ScriptItem getParent() { return parent; }
    String getName() { return name; }
    String getDescription() { return description; }
    Path getFile() { return file; }
    boolean hasFile() { return file != null; }
    boolean isFolder() { return folder; }
    boolean isBadgeVisible() { return badgeVisible; }
    /**
     * The live list is returned, not a copy.
     */
    List<ScriptItem> getChildren() { return children; }

    @Override
    public String toString() { return name; }
}
