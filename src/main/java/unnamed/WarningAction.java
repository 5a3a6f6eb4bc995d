package unnamed;

/** One kind of {@link Action}. */
public final class WarningAction implements Action {
}
