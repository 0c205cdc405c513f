package com.welvavex.data.sync.common

import kotlinx.coroutines.CoroutineScope
import tables.Organisation

/**
 * Queries the organisation record.
 */
internal class OrganisationLoader(private val manager: BaseSyncManager) {
    /**
     * Queries the organisation record from the global data repository.
     */
    suspend operator fun invoke(scope: CoroutineScope): Organisation? = manager.globalDataRepository.queryOrganisation()
}
