/*
 * Forwards the action id unchanged to the repository's handleWorkflowCostSection.
 */
package com.welvavex.data.sync.ebuildersync

internal suspend fun EBuilderWorkflowRepository.costSectionActionSecond(actionId: Long) {
    handleWorkflowCostSection(actionId)
}
