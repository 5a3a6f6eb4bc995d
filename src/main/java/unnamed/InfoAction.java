package unnamed;

/** One kind of {@link Action}. */
public final class InfoAction implements Action {
}
