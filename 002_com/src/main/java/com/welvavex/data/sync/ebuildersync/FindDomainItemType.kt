/*
 * Reads a domain item's type from the config database through its domainitemtype_id; executeAsOne
 * throws unless exactly one row comes back.
 */
package com.welvavex.data.sync.ebuildersync

import tables.DomainItem
import tables.workflow.DomainItemType

suspend fun EBuilderWorkflowRepository.findDomainItemType(domainItem: DomainItem) : DomainItemType = configDatabase.domainItemTypeQueries.getById(domainItem.domainitemtype_id).executeAsOne()
