/*
 * Holds DNS entries in least-recently-used order under a capacity that can change at run time, and
 * has no locking of its own.
 */
package dns.cache

class LruCache2(private var capacity: Int) {

    // Access-ordered map that evicts the least recently used entry beyond capacity
    private val map = object : LinkedHashMap<String, DnsCacheEntry>(capacity, 0.75f, true) {

        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, DnsCacheEntry>?): Boolean {

            // Runs after each insert, so lowering capacity evicts at most one entry per later put.
            return size > capacity

        }

    }

    fun remove(key: String) {

        map.remove(key)

    }

    fun clear() {

        map.clear()

    }

    fun get(key: String): DnsCacheEntry? {

        return map[key]

    }

    fun put(key: String, value: DnsCacheEntry) {

        map[key] = value

    }

    fun setCapacity(newCapacity: Int) {
        capacity = newCapacity
    }

}
