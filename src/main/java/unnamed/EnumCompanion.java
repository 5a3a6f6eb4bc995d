package unnamed;

/** The companion of an enum; it has no members. */
public final class EnumCompanion {
    public EnumCompanion(Object marker) {
    }
}
