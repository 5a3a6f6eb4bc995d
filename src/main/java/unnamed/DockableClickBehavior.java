package unnamed;

/**
 * What a click on a dock tab does. bento-fx 0.11.1 has no such type (later releases do), so the
 * docking area names its own.
 */
public interface DockableClickBehavior {
}
