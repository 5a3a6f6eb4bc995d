/*
 * Produces random 22-character tokens, drawing each character uniformly from 62 letters and digits
 * with a lazily created SecureRandom.
 */
package unnamed

import java.security.SecureRandom

object TokenGenerator {

    private val random by lazy { createRandom() }

    fun newToken(): String {
        return buildString(TOKEN_LENGTH) {
            // nextInt(62) yields an index from 0 to 61, so 22 draws give about 131 bits of
            // randomness.
            repeat(TOKEN_LENGTH) { append(ALPHABET[random.nextInt(ALPHABET.length)]) }
        }
    }

    private fun createRandom() = SecureRandom()

    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    private const val TOKEN_LENGTH = 22
}
