/*
 * Memoizes a Loadable per key in memory, and clear is reachable through ClearableCache.
 */
package com.welvavex.data.cache

/**
 * The blocking counterpart of SuspendLoadableCache: values come from the loader on the first get
 * of a key and stay in a plain map with no expiry until invalidate or clear removes them. A null
 * from the loader is not cached, so the next get for that key loads again.
 */
open class LoadableCache<K, T>(private val loadable: Loadable<K, T>) : ClearableCache() {
    interface Loadable<K, T> {
        fun load(key: K): T?
    }

    private val cache: MutableMap<K, T> = mutableMapOf()

    operator fun get(key: K): T? {
        val cachedObject: T? = cache[key]
        // Because null is never stored, a null lookup always means the key is absent and the
        // loader runs.
        if (cachedObject != null) {
            return cachedObject
        }

        val newObject: T? = loadable.load(key)
        if (newObject != null) {
            cache[key] = newObject
        }
        return newObject
    }

    /**
     * Never calls the loader. Returns null when the key is absent.
     */
    fun peek(key: K): T? {
        return cache[key]
    }

    /**
     * Overwrites any cached value without calling the loader, and the next get returns it as is.
     */
    fun put(key: K, value: T) {
        cache[key] = value
    }

    fun invalidate(key: K) {
        cache.remove(key)
    }

    override fun clear() {
        cache.clear()
    }

    /**
     * Returns false for a key whose load returned null, since such results are never cached.
     */
    fun containsKey(key: K): Boolean {
        return cache.containsKey(key)
    }
}
