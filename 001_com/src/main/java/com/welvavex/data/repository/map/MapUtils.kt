/*
 * Turns ArcGIS asynchronous calls into coroutine calls. load suspends until a Loadable finishes
 * loading, then returns it or throws its load error. sync waits on a ListenableFuture on an IO
 * thread and reports the outcome in a FutureResult instead of throwing.
 */
package com.welvavex.data.repository.map

import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.loadable.Loadable
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

suspend fun <T: Loadable> T.load(): T = withContext(Dispatchers.IO) {
    suspendCoroutine { continuation ->
        val mutex = Mutex()
        // An already loaded object resumes at once. Otherwise the listener is registered before
        // loadAsync, so a completion cannot slip past unobserved.
        if (this@load.loadStatus != LoadStatus.LOADED) {
            this@load.addDoneLoadingListener {
                // launch uses the withContext scope, so the resume runs in a coroutine on the IO
                // dispatcher.
                launch {
                    mutex.withLock {
                        this@load.loadError?.let {
                            continuation.resumeWithException(it)
                        } ?: continuation.resume(this@load)
                    }
                }
            }
            this@load.loadAsync()
        } else {
            continuation.resume(this@load)
        }
    }
}
@Suppress("BlockingMethodInNonBlockingContext")
suspend fun <T> sync(f: ListenableFuture<T>): FutureResult<T> {
    var result: T? = null
    var exception: Exception? = null
    withContext(Dispatchers.IO) { suspendCoroutine<T?> { continuation ->
        try {
            // get() blocks an IO thread, not the caller's, until the future finishes.
            result = f.get()
            continuation.resume(result)
        } catch (e: Exception) {
            exception = e
            continuation.resume(null)
        }
    } }
    // A captured var cannot be smart-cast, so it is copied to a local first. A failed future
    // yields success false and a null value.
    val ex = exception
    return if (ex != null) {
        FutureResult<T>(false, null, ex)
    } else {
        FutureResult(true, result, null)
    }
}
