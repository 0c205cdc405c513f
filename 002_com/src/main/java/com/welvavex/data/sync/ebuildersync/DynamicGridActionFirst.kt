/*
 * Forwards the action id unchanged to the repository's saveDynamicGridRows.
 */
package com.welvavex.data.sync.ebuildersync

internal suspend fun EBuilderWorkflowRepository.dynamicGridActionFirst(actionId: Long) {
    saveDynamicGridRows(actionId)
}
