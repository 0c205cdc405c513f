/*
 * Looks up a domain item's type row in the config database and expects exactly one match.
 */
package com.welvavex.data.sync.ebuildersync

import tables.DomainItem
import tables.workflow.DomainItemType

internal suspend fun EBuilderWorkflowRepository.loadDomainItemType(domainItem: DomainItem): DomainItemType =
    configDatabase.domainItemTypeQueries.getById(domainItem.domainitemtype_id).executeAsOne()
