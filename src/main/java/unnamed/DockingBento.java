/*
 * Bento subclass that returns a new DefaultClickBehavior on every getClickBehavior call.
 */
package unnamed;

import software.coley.bentofx.Bento;

public final class DockingBento extends Bento {
    DockingBento() {
    }

    public DockableClickBehavior getClickBehavior() {
        return new DefaultClickBehavior();
    }
}
