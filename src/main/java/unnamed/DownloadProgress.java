/*
 * Download progress carrying both bytes read so far and the total.
 */
package unnamed;

public record DownloadProgress(long bytesRead, long totalBytes) implements DownloadEvent {
}
