/*
 * Pushes one grid's pending row changes to the server by calling add, update and delete in that
 * order, each inside its own tryCallApi block. The triple holds the rows to add, update and
 * delete, and pair.first holds the grid key.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.models.workflow.DynamicGridRow
import com.welvavex.kmp.ebuilder.api.tryCallApi

import kotlin.Pair
import kotlin.Triple

suspend fun saveDynamicGridRowChanges(
    api: EbuilderApiInterface,
    userId: String,
    accountId: String,
    instanceId: String,
    pair: Pair<String, Triple<List<DynamicGridRow>?, List<DynamicGridRow>?, List<DynamicGridRow>?>>,
) {
    //add
    if (!pair.second.first.isNullOrEmpty()) {
        // Each call runs only when its list is non-null and non-empty, so the helper's !! cannot
        // throw here; the returned section is discarded.
        tryCallApi {
            addDynamicGridRows(api = api, userId = userId, accountId = accountId, instanceId = instanceId, pair = pair)
        }
    }
    //update
    if (!pair.second.second.isNullOrEmpty()) {
        tryCallApi {
            updateDynamicGridRows(
                api = api,
                userId = userId,
                accountId = accountId,
                instanceId = instanceId,
                pair = pair
            )
        }
    }
    //delete
    if (!pair.second.third.isNullOrEmpty()) {
        tryCallApi {
            deleteDynamicGridRows(
                api = api,
                userId = userId,
                accountId = accountId,
                instanceId = instanceId,
                pair = pair
            )
        }
    }

}
