// Stand-in for Loadable and LoadStatus of the ArcGIS Runtime map engine
// (com.esri.arcgisruntime.loadable), which is not served: engine objects that load their
// metadata once and tell their listeners when done.
package com.esri.arcgisruntime.loadable

import com.esri.arcgisruntime.ArcGISRuntimeException

enum class LoadStatus { NOT_LOADED, LOADING, LOADED, FAILED_TO_LOAD }

interface Loadable {
    val loadStatus: LoadStatus
    val loadError: ArcGISRuntimeException?

    fun loadAsync()
    fun retryLoadAsync()
    fun cancelLoad()
    fun addDoneLoadingListener(listener: Runnable)
    fun removeDoneLoadingListener(listener: Runnable): Boolean
}

/** Loads by running [onLoad] on the calling thread; a throw from it fails the load. */
abstract class LoadableBase : Loadable {
    @Volatile
    final override var loadStatus: LoadStatus = LoadStatus.NOT_LOADED
        private set

    @Volatile
    final override var loadError: ArcGISRuntimeException? = null
        private set

    private val listeners = mutableListOf<Runnable>()

    /** Reads what the object needs before use. */
    protected open fun onLoad() {}

    /**
     * Here onLoad runs on the calling thread, so this returns only once loading has ended, where
     * the engine's loadAsync returns at once and loads in the background.
     */
    final override fun loadAsync() {
        synchronized(this) {
            if (loadStatus != LoadStatus.NOT_LOADED) {
                if (loadStatus != LoadStatus.LOADING) fireListeners()
                return
            }
            loadStatus = LoadStatus.LOADING
        }
        try {
            onLoad()
            loadStatus = LoadStatus.LOADED
        } catch (e: ArcGISRuntimeException) {
            loadError = e
            loadStatus = LoadStatus.FAILED_TO_LOAD
        } catch (e: Exception) {
            loadError = ArcGISRuntimeException(-1, e.message, e.message, e)
            loadStatus = LoadStatus.FAILED_TO_LOAD
        }
        fireListeners()
    }

    final override fun retryLoadAsync() {
        synchronized(this) {
            if (loadStatus == LoadStatus.FAILED_TO_LOAD) {
                loadStatus = LoadStatus.NOT_LOADED
                loadError = null
            }
        }
        loadAsync()
    }

    /**
     * Does nothing here, where the engine's cancelLoad stops a load in progress and fails it.
     */
    final override fun cancelLoad() {}

    final override fun addDoneLoadingListener(listener: Runnable) {
        val runNow = synchronized(listeners) {
            if (loadStatus == LoadStatus.LOADED || loadStatus == LoadStatus.FAILED_TO_LOAD) true else {
                listeners.add(listener)
                false
            }
        }
        if (runNow) listener.run()
    }

    final override fun removeDoneLoadingListener(listener: Runnable): Boolean =
        synchronized(listeners) { listeners.remove(listener) }

    private fun fireListeners() {
        val toRun = synchronized(listeners) { listeners.toList().also { listeners.clear() } }
        toRun.forEach { it.run() }
    }
}
