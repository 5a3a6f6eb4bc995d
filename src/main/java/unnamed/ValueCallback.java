/*
 * Receiver for text results: normal output goes to onOutput and error text to onError.
 */
package unnamed;

public interface ValueCallback {
    void onOutput(String text);

    void onError(String text);
}
