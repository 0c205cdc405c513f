/*
 * Refreshes the manual-creation flag and the quick-actions config of classifications that already
 * exist, issuing one update per matching workflow type.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.sync.ebuildersync.config.QuickActionsDomainItemConfig
import com.welvavex.kmp.ebuilder.api.models.workflow.ModuleType
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowType
import tables.domain.DomainItemClassification

private fun EBuilderWorkflowRepository.updateWorkflowClassifications(
    workflowTypes: List<WorkflowType>,
    existingClassificationsMap: Map<String, DomainItemClassification>,
    projectId:String
) {
    // Workflow types whose project-scoped uniqueId is not already a key in the map are skipped;
    // for the rest, that same uniqueId is the short code the update targets.
    workflowTypes.filter { existingClassificationsMap.containsKey(it.uniqueId(projectId)) }
        .forEach { workflowType ->
            configDatabase.domainItemClassificationQueries.updateManualCreationAndConfigAllowed(
                manualCreationAllowed = canCreateNew(workflowType),
                configAllowed = QuickActionsDomainItemConfig.buildConfig(
                    isGISEnabled = workflowType.isGisEnabled(),
                    canCreateNew = canCreateNew(workflowType),
                    isForm = workflowType.workflowModuleType == ModuleType.FORM
                ),
                shortCode = workflowType.uniqueId(projectId)
            )
        }
}
