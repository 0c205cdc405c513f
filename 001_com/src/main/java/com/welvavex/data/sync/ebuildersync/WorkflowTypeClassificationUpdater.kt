/*
 * For each workflow type whose project-scoped unique id is already a key of existingShortCodesMap,
 * updates that stored classification's manual-creation flag and quick-action config. Types with no
 * matching key are skipped, and no new rows are inserted.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.sync.ebuildersync.config.QuickActionsDomainItemConfig
import com.welvavex.kmp.ebuilder.api.models.workflow.ModuleType
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowType

import tables.domain.DomainItemClassification

class WorkflowTypeClassificationUpdater(
    private val workflows: List<WorkflowType>,
    private val existingShortCodesMap: Map<String, DomainItemClassification>,
    private val currentProjectId: String,
    private val repository: EBuilderWorkflowRepository,
) {
    operator fun invoke() {
        // The same uniqueId(currentProjectId) value is both the lookup key here and the row id in
        // the update.
        workflows.filter { existingShortCodesMap.containsKey(it.uniqueId(currentProjectId)) }
            .forEach {
                // Creation is allowed only when canCreateNew is true and the type is not a cost
                // workflow. For example, canCreateNew = true with isCostWorkflow = true gives
                // false for both the stored flag and the quick-action canCreate.
                repository.configDatabase.domainItemClassificationQueries
                    .updateManualCreationAndConfigAllowed(
                        manualCreationAllowed = it.canCreateNew && !it.isCostWorkflow,
                        quickActionConfig = QuickActionsDomainItemConfig.buildConfig(
                            gisEnabled = it.isGisEnabled,
                            canCreate = it.canCreateNew && !it.isCostWorkflow,
                            isForm = it.workflowModuleType == ModuleType.FORM,
                        ),
                        domainItemClassificationId = it.uniqueId(currentProjectId),
                    )
            }
    }
}
