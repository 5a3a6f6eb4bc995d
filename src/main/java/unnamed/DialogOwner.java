package unnamed;

/**
 * Something dialogs can be opened from: it knows the workspace (editor window) they work on.
 */
public interface DialogOwner {
    Workspace getWorkspace();
}
