/*
 * Unchecked exception with no message, cause or fields; only its class distinguishes it.
 */
package unnamed;

public final class UnexpectedStateException extends RuntimeException {
}
