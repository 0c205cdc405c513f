/*
 * Memoizes the results of a suspending loader per key, loading on a miss in get and letting
 * callers inspect, seed, drop or clear entries directly.
 */
package com.welvavex.data.cache

open class SuspendLoadableCache<K, T>(private val loadable: SuspendLoadable<K, T>) :
    ClearableCache() {
    interface SuspendLoadable<K, T> {
        suspend fun load(key: K): T
    }

    private val cache: MutableMap<K, T> = mutableMapOf()

    /**
     * Only a non-null entry counts as a hit, so a key whose load returned null is stored yet
     * reloaded on every later get.
     */
    suspend operator fun get(key: K): T? {
        val cachedObject: T? = key.let { cache[it] }
        if (cachedObject != null) {
            return cachedObject
        }

        val newObject: T = loadable.load(key)
        cache[key] = newObject
        return newObject
    }

    fun peek(key: K): T? {
        return cache[key]
    }

    fun put(key: K, value: T) {
        cache[key] = value
    }

    fun invalidate(key: K) {
        cache.remove(key)
    }

    override fun clear() {
        cache.clear()
    }

    fun containsKey(key: K): Boolean {
        return cache.containsKey(key)
    }
}
