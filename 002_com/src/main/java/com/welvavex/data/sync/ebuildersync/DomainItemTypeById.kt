/*
 * Looks up a single domain item type by id in the config database, returning a nullable result.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.DatabaseUtil
import tables.workflow.DomainItemType

private fun EBuilderWorkflowRepository.getDomainItemType(domainItemTypeId: String): DomainItemType? =
    with(DatabaseUtil) {
        configDatabase.domainItemTypeQueries.getById(domainItemTypeId).safeExecuteAsOneOrNull()
    }
