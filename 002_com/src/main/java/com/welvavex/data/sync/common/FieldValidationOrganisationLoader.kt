/*
 * Loads the organisation for field validation from the manager's global data repository; the
 * coroutine scope argument goes unused.
 */
package com.welvavex.data.sync.common

import kotlinx.coroutines.CoroutineScope
import tables.Organisation

internal class FieldValidationOrganisationLoader(
    private val manager: BaseSyncManager,
) : suspend (CoroutineScope) -> Organisation? {

    override suspend fun invoke(coroutineScope: CoroutineScope): Organisation? {
        val gdri = manager.globalDataRepository
        return gdri.queryOrganisation()
    }
}
