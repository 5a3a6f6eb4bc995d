package unnamed;

/** Options a {@link TimedDerivation} is derived with; none are named yet. */
public interface DisplayOptions {
}
