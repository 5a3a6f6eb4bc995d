package unnamed

/**
 * Persists the license state in a preference entry, encoded with a
 * SealedByteCodec, and verifies the write by reading it back.
 */
class PreferencesLicenseStorage : LicenseStorage {

    override fun read(): String? = codec.decode(LicensePreferences.stateEntry().read())

    override fun write(value: String) {
        val encoded = codec.encode(value)
        LicensePreferences.stateEntry().write(encoded)
        // The encoded form is read back and compared, so a silently failed save throws instead.
        if (LicensePreferences.stateEntry().read() != encoded) {
            throw RuntimeException("failed to save license state")
        }
    }

    companion object {
        private val codec = SealedByteCodec("LICENSE_STATE_KEY_PLACEHOLDER".toByteArray())
    }
}
