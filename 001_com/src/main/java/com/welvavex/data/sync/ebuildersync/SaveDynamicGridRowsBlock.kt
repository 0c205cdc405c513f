package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.models.workflow.DynamicGridRow
import com.welvavex.kmp.ebuilder.api.tryCallApi

import kotlin.Pair
import kotlin.Triple

// Sends the added, updated and deleted rows of one grid in turn, skipping empty or missing lists.
internal suspend fun saveDynamicGridRowsBlock(
    api: EbuilderApiInterface,
    userId: String,
    accountId: String,
    instanceId: String,
    it: Pair<String, Triple<List<DynamicGridRow>?, List<DynamicGridRow>?, List<DynamicGridRow>?>>,
) {
    // These checks guard the !! in each call helper. A null or empty list sends no request at all.
    if (!it.second.first.isNullOrEmpty()) {
        // Each call is wrapped in its own tryCallApi, and its returned section is discarded.
        tryCallApi { addDynamicRowsCall(api, userId, accountId, instanceId, it) }
    }
    if (!it.second.second.isNullOrEmpty()) {
        tryCallApi { updateDynamicRowsCall(api, userId, accountId, instanceId, it) }
    }
    if (!it.second.third.isNullOrEmpty()) {
        tryCallApi { deleteDynamicRowsCall(api, userId, accountId, instanceId, it) }
    }
}
