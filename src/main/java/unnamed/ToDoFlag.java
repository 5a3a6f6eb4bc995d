package unnamed;

/** A coloured to-do flag on a column. */
public enum ToDoFlag {
    Red, Green, Blue
}
