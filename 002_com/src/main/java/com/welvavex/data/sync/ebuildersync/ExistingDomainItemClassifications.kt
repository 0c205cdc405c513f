/*
 * Reads all domain item classifications from the config database, drops the workflow comments
 * classification by short code, and returns the rest as a set.
 */
package com.welvavex.data.sync.ebuildersync

import tables.domain.DomainItemClassification

fun EBuilderWorkflowRepository.getExistingDomainItemClassifications(): Set<DomainItemClassification> {
    return configDatabase.domainItemClassificationQueries.selectAll().executeAsList().filter {
        it.shortCode != DPDDomainItemClassification.WORKFLOW_COMMENTS.shortCode
    }.toSet()
}
