/*
 * Loads the organisation for smart forms from the manager's global data repository; the coroutine
 * scope argument goes unused.
 */
package com.welvavex.data.sync.common

import kotlinx.coroutines.CoroutineScope
import tables.Organisation

internal class SmartFormsOrganisationLoader(
    private val manager: BaseSyncManager,
) : suspend (CoroutineScope) -> Organisation? {

    override suspend fun invoke(coroutineScope: CoroutineScope): Organisation? {
        val gdri = manager.globalDataRepository
        return gdri.queryOrganisation()
    }
}
