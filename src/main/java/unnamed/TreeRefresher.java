package unnamed;

/** A tree that rebuilds its items (refresh) and takes over what is picked (update). */
public interface TreeRefresher {
    void refresh();

    void update();
}
