/*
 * Removes a domain item from the work database by its internalid.
 */
package com.welvavex.data.sync.ebuildersync

import tables.DomainItem

internal fun EBuilderWorkflowRepository.deleteDomainItem(instance: DomainItem) {
    workDatabase.domainItemQueries.deleteById(instance.internalid)
}
