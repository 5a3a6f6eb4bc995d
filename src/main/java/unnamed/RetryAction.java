package unnamed;

/** One kind of {@link Action}. */
public final class RetryAction implements Action {
}
