/*
 * Asks the API's dynamicGrid client to delete rows from a dynamic grid and returns the section it
 * answers with, which may be null.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.models.workflow.DynamicGridRow
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowCustomSection

import kotlin.Pair
import kotlin.Triple

suspend fun deleteDynamicGridRows(
    api: EbuilderApiInterface,
    userId: String,
    accountId: String,
    instanceId: String,
    pair: Pair<String, Triple<List<DynamicGridRow>?, List<DynamicGridRow>?, List<DynamicGridRow>?>>
): WorkflowCustomSection? {

    // The rows to remove come from the third list of the triple; if that list is null, !! throws.
    return api.dynamicGrid.deleteDynamicRows(
        userId,
        accountId,
        instanceId,
        pair.first,
        pair.second.third!!
    )
}
