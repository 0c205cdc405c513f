/*
 * Loads the project's domain item classifications, queried by application id, as a plain list
 * rather than a map.
 */
package com.welvavex.data.sync.ebuildersync

import tables.domain.DomainItemClassification

internal fun EBuilderWorkflowRepository.existingClassificationsMap(projectId: String): List<DomainItemClassification> =
    configDatabase.domainItemClassificationQueries.getByApplicationId(projectId).executeAsList()
