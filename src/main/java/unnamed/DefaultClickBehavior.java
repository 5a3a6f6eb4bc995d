package unnamed;

/** The plain click behaviour: a click selects the tab, as bento-fx does by itself. */
public final class DefaultClickBehavior implements DockableClickBehavior {
}
