package com.alravia.common.logging.log4j2_plugins.exception_hash_resolver

import java.nio.ByteBuffer
import java.security.MessageDigest

/** An incremental SHA-256 of strings (UTF-8, each preceded by its length) and ints. */
class SimpleHasher {
    private val digest = MessageDigest.getInstance("SHA-256")

    fun update(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        update(bytes.size)
        digest.update(bytes)
    }

    fun update(value: Int) {
        digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(value).array())
    }

    /** The digest of everything given so far; reading it starts the hasher afresh. */
    val hashAsByteArray: ByteArray get() = digest.digest()
}
