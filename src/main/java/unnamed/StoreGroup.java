/*
 * Holds three separate ObservableStore instances, for content, selection and view. Each is created
 * with the group, and its getter returns that same instance on every call.
 */
package unnamed;

public final class StoreGroup {
    private final ObservableStore contentStore = new ObservableStore();

    public final ObservableStore getContentStore() {
        return this.contentStore;
    }

    private final ObservableStore selectionStore = new ObservableStore();

    public final ObservableStore getSelectionStore() {
        return this.selectionStore;
    }

    private final ObservableStore viewStore = new ObservableStore();

    public final ObservableStore getViewStore() {
        return this.viewStore;
    }
}
