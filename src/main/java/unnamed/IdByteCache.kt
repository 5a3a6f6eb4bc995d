/*
 * Maps each string to a four-byte id from a running counter, kept in a locked LRU map capped at
 * capacity entries.
 */
package unnamed

class IdByteCache(internal val capacity: Int = 4096) {

    private val lock = Any()
    private val cache: LinkedHashMap<String, ByteArray> = LruByteMap(this)
    private var nextId = 0

    /**
     * getOrPut reorders the access-ordered map even on hits, so reads need the lock too.
     */
    fun getOrCreate(id: String): ByteArray = synchronized(lock) {
        cache.getOrPut(id) { generateId() }
    }

    // 28-bit running counter tagged with 0xF in the top nibble, encoded big-endian
    private fun generateId(): ByteArray {
        // nextId 5 yields bytes F0 00 00 05; a string that was evicted later gets a new value.
        val value = (nextId and 0x0FFFFFFF) or -0x10000000
        nextId++
        return ByteArray(4).apply {
            this[0] = (value ushr 24).toByte()
            this[1] = (value ushr 16 and 0xFF).toByte()
            this[2] = (value ushr 8 and 0xFF).toByte()
            this[3] = (value and 0xFF).toByte()
        }
    }
}
