package unnamed;

public final class DockableDefaults {
    private DockableDefaults() {
    }

    /**
     * The only instance, since the constructor is private. It is exposed as DockablePanel.DEFAULTS.
     */
    static final DockableDefaults INSTANCE = new DockableDefaults();
}
