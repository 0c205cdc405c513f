/*
 * Each instance registers itself in a shared list when constructed; clearCaches then calls clear
 * on every registered cache.
 */
package com.welvavex.data.cache

import com.welvavex.kmp.util.info
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

abstract class ClearableCache {

    companion object {
        internal val caches = mutableListOf<ClearableCache>()

        internal val globalMutex = Mutex()

        fun clearCaches() {
            info("Clearing all in-memory configuration caches")
            runBlocking {
                // The mutex shared with registration keeps the list unchanged during the loop, and
                // runBlocking makes callers wait for every clear.
                globalMutex.withLock {
                    for (it in caches) {
                        it.clear()
                    }
                }
            }
        }
    }

    init {
        runBlocking {
            globalMutex.withLock {
                caches.add(this@ClearableCache)
            }
        }
    }

    abstract fun clear()
}
