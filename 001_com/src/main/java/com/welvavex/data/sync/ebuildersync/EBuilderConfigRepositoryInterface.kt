package com.welvavex.data.sync.ebuildersync

/**
 * Encapsulates functions that are responsible for downloading, processing and storing the configuration data.
 */
interface EBuilderConfigRepositoryInterface {
    /**
     * Both functions suspend, so callers need a coroutine scope.
     */
    suspend fun initialiseCoreData()

    suspend fun fetchAndStoreConfigData()
}
