/*
 * Sends the edited rows of one grid, keyed by the pair's first value, to the dynamic grid API and
 * returns the updated section; only the triple's second list is read and must be non-null.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.models.workflow.DynamicGridRow
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowCustomSection

import kotlin.Pair
import kotlin.Triple

internal suspend fun updateDynamicRowsCall(
    api: EbuilderApiInterface,
    userId: String,
    accountId: String,
    instanceId: String,
    it: Pair<String, Triple<List<DynamicGridRow>?, List<DynamicGridRow>?, List<DynamicGridRow>?>>,
): WorkflowCustomSection {
    return api.dynamicGrid.updateDynamicRows(
        userId,
        accountId,
        instanceId,
        it.first,
        it.second.second!!,
    )
}
