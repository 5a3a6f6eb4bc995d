package unnamed

internal class LruByteMap(private val owner: IdByteCache) :
    LinkedHashMap<String, ByteArray>(16, 0.75f, true) {

    // Access-ordered map: drops the least recently used entry once the owner's capacity is exceeded
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>): Boolean =
        size > owner.capacity
}
