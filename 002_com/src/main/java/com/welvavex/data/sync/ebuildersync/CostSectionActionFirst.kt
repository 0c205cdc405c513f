/*
 * Forwards the action id unchanged to the repository's handleWorkflowCostSection.
 */
package com.welvavex.data.sync.ebuildersync

internal suspend fun EBuilderWorkflowRepository.costSectionActionFirst(actionId: Long) {
    handleWorkflowCostSection(actionId)
}
