package unnamed;

/** Progress of a download: bytes so far, with the total when the server declared it. */
public sealed interface DownloadEvent permits DownloadProgress, DownloadUnknownProgress {
}
