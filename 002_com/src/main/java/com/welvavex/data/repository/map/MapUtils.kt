package com.welvavex.data.repository.map

import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.loadable.Loadable
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Loads the [Loadable] object asynchronously and suspends the coroutine until the operation is complete.
 *
 * @return Instance of [T] which is successfully loaded or throws error if there was any exception
 */
suspend fun <T : Loadable> T.load(): T = withContext(Dispatchers.IO) {
    val loadable = this@load
    suspendCancellableCoroutine { continuation ->
        // mutex used to resume continuation only once either when operation succeed or fails
        val mutex = Mutex()
        val listener = Runnable {
            CoroutineScope(Dispatchers.IO).launch {
                mutex.withLock {
                    // Skips a cancelled or already-resumed continuation; resuming twice would
                    // throw.
                    if (continuation.isActive) {
                        // A non-null loadError means the load failed; it is thrown to the caller.
                        loadable.loadError?.let {
                            continuation.resumeWithException(it)
                        } ?: continuation.resume(loadable)
                    }
                }
            }
        }
        // Already loaded: resume at once, without a listener or a new load.
        if (this@load.loadStatus != LoadStatus.LOADED) {
            this@load.addDoneLoadingListener(listener)
            // Unregisters the listener so a cancelled wait leaves no callback behind.
            continuation.invokeOnCancellation {
                this@load.removeDoneLoadingListener(listener)
            }
            // load the object's metadata
            this@load.loadAsync()
        } else {
            continuation.resume(this@load)
        }
    }
}

/**
 * This method converts the [ListenableFuture] object into suspendable function, catching any exception
 * thrown while waiting for its result.
 *
 * @param f [ListenableFuture] whose result is waited for.
 *
 * @return [FutureResult] containing the success flag, the result and the error of the operation.
 */
suspend fun <T> sync(f: ListenableFuture<T>): FutureResult<T> {
    var result: T? = null
    var error: Exception? = null
    withContext(Dispatchers.IO) { suspendCoroutine<T?> {
        try {
            // get() blocks this thread until the future finishes; its exception is captured, not
            // thrown.
            result = f.get()
            it.resume(result)
        } catch (e: Exception) {
            error = e
            it.resume(null)
        }
    } }
    // A null result with no error still counts as success.
    return if (error != null) FutureResult(false, null, error) else FutureResult(true, result, null)
}
