package unnamed

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.SortedMap

/** Whether pasted key text is whole: every required field and the signature, or the end marker. */
object LicenseKeyFormat {
    fun isComplete(text: String): Boolean {
        if (text.lineSequence().any { it.trim().startsWith(LicenseLineParser.END_MARKER) }) return true
        val fields = LicenseKeyParser.parser().readFields(text)
        return "SIGNATURE" in fields && LicenseConstants.regularRequiredFields.all { it in fields }
    }
}

/**
 * Reads the `FIELD=VALUE` lines of a licence key, keeping the [known] fields and requiring the
 * [required] ones. [readerKey] belongs to the encoded LICENSE_DATA field, which nothing reads.
 */
class LicenseDataReader(private val readerKey: String, private val required: Set<String>, private val known: List<String>) {
    fun readFields(text: String): Map<String, String> {
        val fields = LinkedHashMap<String, String>()
        for (line in text.lineSequence()) {
            val eq = line.indexOf('=')
            if (eq <= 0) continue
            val name = line.substring(0, eq).trim()
            if (name in known) fields[name] = line.substring(eq + 1).trim()
        }
        val missing = required.filter { it !in fields }
        require(missing.isEmpty()) { "missing required fields $missing" }
        return fields
    }
}

/** The signed text of a key: its fields in name order, one `FIELD=VALUE` a line. */
object CanonicalFormatter {
    fun format(fields: SortedMap<String, String>): String =
        fields.entries.joinToString("\n") { "${it.key}=${it.value}" }
}

/**
 * Checks a key's signature with the publisher's public key ([key]: Base64 X.509). A key that is
 * missing or unreadable verifies nothing.
 */
class SignatureVerifier(private val key: String) {
    private val publicKey: PublicKey? = PublicKeyParser(key).publicKey()

    fun verify(data: String, signatureHex: String): Boolean {
        val publicKey = publicKey ?: return false
        return try {
            Signature.getInstance("SHA256withRSA").run {
                initVerify(publicKey)
                update(data.toByteArray())
                verify(java.util.HexFormat.of().parseHex(signatureHex))
            }
        } catch (e: Exception) {
            false
        }
    }
}

/** The publisher's RSA public key from Base64 (PEM armour allowed); null when there is none. */
class PublicKeyParser(private val publicKeyText: String) {
    fun publicKey(): PublicKey? {
        val body = publicKeyText.lineSequence().filterNot { it.startsWith("-----") }.joinToString("").trim()
        if (body.isEmpty()) return null
        return try {
            KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(body)))
        } catch (e: Exception) {
            null
        }
    }
}

/** The digest of a key's signature that renewal calls send as the security code. */
object SignatureDigest {
    fun digest(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
}

/** Licence files: the key blocks between marker lines. */
object LicenseLineParser {
    const val END_MARKER = "#### END ####"

    /** The key body of [text]: its non-blank lines without the `####` marker lines. */
    fun body(text: String): String =
        text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("####") }.joinToString("\n")
}

/** The encoded licence-file format; its encoding is not in this tree, so no file decodes. */
object LicenseKeyDecoder {
    fun decode(body: String, publicKey: PublicKey): License =
        throw IllegalArgumentException("unsupported license encoding")
}

/** Licence files judged against [clock]. */
class LicenseFileSource(private val clock: Clock)

/** Reads licence files (keys without `ID=` lines), verified with the public key. */
class LicenseSource(
    private val keyParser: PublicKeyParser,
    private val fileSource: LicenseFileSource,
    private val lineParser: LicenseLineParser,
    private val decoder: LicenseKeyDecoder,
) {
    fun loadLicense(text: String): License {
        val publicKey = keyParser.publicKey() ?: throw IllegalArgumentException("invalid license signature")
        return decoder.decode(lineParser.body(text), publicKey)
    }
}
