package unnamed;

/** The proxy chosen for each request by the PAC script at the given URL. */
public record PacProxy(String url) implements ProxySetting {
}
