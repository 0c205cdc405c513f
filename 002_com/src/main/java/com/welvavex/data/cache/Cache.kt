package com.welvavex.data.cache

/**
 * Cache for values loaded from a database. Does not cache any failures (value returned from load == null).
 * Avoid using nullable value types for caches when database null values should get cached rather than continually reloading.
 */
abstract class Cache<K, T>() : ClearableCache() {
    protected val cache = hashMapOf<K, T>()
    private var pauseClearCache = false
    private var nullKeyValue: T? = null

    fun get(key: K): T? {
        return if (key == null) {
            if (nullKeyValue == null) nullKeyValue = load(key)
            nullKeyValue
        } else {
            var value: T? = cache[key]
            // A stored null reads the same as a missing key, so a null result is loaded again on
            // every get.
            if (value == null) {
                value = load(key)
                cache[key] = value
            }
            value
        }
    }

    protected abstract fun load(key: K): T

    override fun clear() {
        // While paused, entries survive both direct clear() calls and clearCaches().
        if (!pauseClearCache) {
            cache.clear()
            nullKeyValue = null
        }
    }

    fun setPauseClearCache(pause: Boolean) {
        pauseClearCache = pause
    }

    fun keySet(): Set<K> {
        return cache.keys
    }
}
