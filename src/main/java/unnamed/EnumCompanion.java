package unnamed;

/** The companion a decompiled Kotlin enum holds; it has no members. */
public final class EnumCompanion {
    public EnumCompanion(Object marker) {
    }
}
