/*
 * Download progress with bytes read so far but no known total.
 */
package unnamed;

public record DownloadUnknownProgress(long bytesRead) implements DownloadEvent {
}
