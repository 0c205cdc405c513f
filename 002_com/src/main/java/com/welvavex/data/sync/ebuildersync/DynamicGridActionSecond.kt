/*
 * Forwards the action id unchanged to the repository's saveDynamicGridRows.
 */
package com.welvavex.data.sync.ebuildersync

internal suspend fun EBuilderWorkflowRepository.dynamicGridActionSecond(actionId: Long) {
    saveDynamicGridRows(actionId)
}
