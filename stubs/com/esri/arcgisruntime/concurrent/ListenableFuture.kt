// Stand-in for ListenableFuture and Job of the ArcGIS Runtime map engine
// (com.esri.arcgisruntime.concurrent), which is not served: futures that carry the outcome of an
// engine call and run their listeners when done, and jobs that run their work on a thread of their
// own and report progress and completion.
package com.esri.arcgisruntime.concurrent

import com.esri.arcgisruntime.ArcGISRuntimeException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

interface ListenableFuture<V> : Future<V> {
    /** Runs [listener] once the future is done, at once if it is done already. */
    fun addDoneListener(listener: Runnable)

    fun removeDoneListener(listener: Runnable): Boolean
}

/** The future the stand-in hands out; it is completed by the stand-in's own code. */
internal class StandInFuture<V> : ListenableFuture<V> {
    private val future = CompletableFuture<V>()
    private val listeners = mutableListOf<Runnable>()

    fun complete(value: V) {
        future.complete(value)
        fireListeners()
    }

    fun fail(error: Throwable) {
        future.completeExceptionally(error)
        fireListeners()
    }

    private fun fireListeners() {
        val toRun = synchronized(listeners) { listeners.toList().also { listeners.clear() } }
        toRun.forEach { it.run() }
    }

    override fun addDoneListener(listener: Runnable) {
        val runNow = synchronized(listeners) {
            if (future.isDone) true else {
                listeners.add(listener)
                false
            }
        }
        if (runNow) listener.run()
    }

    override fun removeDoneListener(listener: Runnable): Boolean = synchronized(listeners) { listeners.remove(listener) }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean = future.cancel(mayInterruptIfRunning).also { fireListeners() }

    override fun isCancelled(): Boolean = future.isCancelled

    override fun isDone(): Boolean = future.isDone

    override fun get(): V = future.get()

    override fun get(timeout: Long, unit: TimeUnit): V = future.get(timeout, unit)

    companion object {
        /** Runs [block] now; its value or its failure becomes the outcome of the future. */
        fun <V> of(block: () -> V): ListenableFuture<V> = StandInFuture<V>().apply {
            try {
                complete(block())
            } catch (e: ArcGISRuntimeException) {
                fail(e)
            } catch (e: Exception) {
                fail(ArcGISRuntimeException(-1, e.message, e.message, e))
            }
        }

        /** A future that is done with no value, as the engine's edit calls return. */
        @Suppress("UNCHECKED_CAST")
        fun done(block: () -> kotlin.Unit): ListenableFuture<Void> = of { block(); null as Void? } as ListenableFuture<Void>
    }
}

/** A long running engine task. Its work runs on a thread of its own once started. */
abstract class Job {
    enum class Status { NOT_STARTED, STARTED, PAUSED, SUCCEEDED, FAILED, CANCELING }

    @Volatile
    var status: Status = Status.NOT_STARTED
        private set

    @Volatile
    var progress: Int = 0
        protected set(value) {
            field = value
            fire(progressListeners, clear = false)
        }

    @Volatile
    var error: ArcGISRuntimeException? = null
        private set

    @Volatile
    private var cancelRequested = false
    private val progressListeners = mutableListOf<Runnable>()
    private val doneListeners = mutableListOf<Runnable>()

    /** The work of the job. It checks [checkCancelled] between its steps. */
    protected abstract fun execute()

    protected fun checkCancelled() {
        if (cancelRequested) throw ArcGISRuntimeException(USER_CANCELED, "Job canceled", "The job was canceled by the user")
    }

    /** Starts the job; false when it has been started before. */
    fun start(): Boolean {
        synchronized(this) {
            if (status != Status.NOT_STARTED) return false
            status = Status.STARTED
        }
        Thread({
            try {
                checkCancelled()
                execute()
                checkCancelled()
                progress = 100
                status = Status.SUCCEEDED
            } catch (e: ArcGISRuntimeException) {
                error = e
                status = Status.FAILED
            } catch (e: Exception) {
                error = ArcGISRuntimeException(-1, e.message, e.message, e)
                status = Status.FAILED
            }
            fire(doneListeners, clear = true)
        }, javaClass.simpleName).apply { isDaemon = true }.start()
        return true
    }

    /** Asks the job to stop; a job that has not finished ends FAILED with the user-canceled code. */
    fun cancelAsync(): ListenableFuture<Boolean> = StandInFuture.of {
        synchronized(this) {
            when (status) {
                Status.SUCCEEDED, Status.FAILED -> false
                Status.NOT_STARTED -> {
                    cancelRequested = true
                    error = ArcGISRuntimeException(USER_CANCELED, "Job canceled", "The job was canceled by the user")
                    status = Status.FAILED
                    true
                }
                else -> {
                    cancelRequested = true
                    status = Status.CANCELING
                    true
                }
            }
        }.also { if (it && status == Status.FAILED) fire(doneListeners, clear = true) }
    }

    fun addProgressChangedListener(listener: Runnable) {
        synchronized(progressListeners) { progressListeners.add(listener) }
    }

    fun addJobDoneListener(listener: Runnable) {
        val runNow = synchronized(doneListeners) {
            if (status == Status.SUCCEEDED || status == Status.FAILED) true else {
                doneListeners.add(listener)
                false
            }
        }
        if (runNow) listener.run()
    }

    private fun fire(listeners: MutableList<Runnable>, clear: Boolean) {
        val toRun = synchronized(listeners) { listeners.toList().also { if (clear) listeners.clear() } }
        toRun.forEach { it.run() }
    }

    companion object {
        /** The error code of a job canceled by the user. */
        const val USER_CANCELED = 17
    }
}
