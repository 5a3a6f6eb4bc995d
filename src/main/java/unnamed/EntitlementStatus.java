/*
 * Status is one of three permitted kinds. fromCode turns a code back into a status through the
 * shared defaults object.
 */
package unnamed;

/**
 * Entitlement status with a short code.
 */
public sealed interface EntitlementStatus permits ExpiredEntitled, ExpiredNotEntitled, ExpiryReminder {
    String getCode();

    EntitlementDefaults DEFAULTS = EntitlementDefaults.INSTANCE;

    static EntitlementStatus fromCode(String code) {
        return DEFAULTS.fromCode(code);
    }
}
