/*
 * Loads all domain item classifications from the config database as a set, leaving out any whose
 * short code matches the workflow comments classification.
 */
package com.welvavex.data.sync.ebuildersync

import tables.domain.DomainItemClassification

// All stored classifications except the workflow comments classification.
internal fun EBuilderWorkflowRepository.existingDomainItemClassifications(): Set<DomainItemClassification> {
    return configDatabase.domainItemClassificationQueries.selectAll().executeAsList().filter {
        it.shortCode != DPDDomainItemClassification.WORKFLOW_COMMENTS.shortCode
    }.toSet()
}
