package unnamed;

/** Layout actions on a diagram. */
public enum DiagramAction {
    SIMPLE, REMOVE_GROUPS
}
