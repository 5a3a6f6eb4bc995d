package unnamed;

/**
 * Sealed, so only Success and Failure implement this and switches over it can be exhaustive.
 */
public sealed interface Result permits Success, Failure {
}
