/*
 * Closed set of action kinds: info, warning and retry.
 */
package unnamed;

public sealed interface Action permits InfoAction, WarningAction, RetryAction {
}
