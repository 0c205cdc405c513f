/*
 * Loads the organisation for config sync from the manager's global data repository; the coroutine
 * scope argument is not used.
 */
package com.welvavex.data.sync.common

import kotlinx.coroutines.CoroutineScope
import tables.Organisation

internal class ConfigSyncOrganisationLoader(
    private val manager: BaseSyncManager,
) : suspend (CoroutineScope) -> Organisation? {

    override suspend fun invoke(coroutineScope: CoroutineScope): Organisation? {
        val gdri = manager.globalDataRepository
        return gdri.queryOrganisation()
    }
}
