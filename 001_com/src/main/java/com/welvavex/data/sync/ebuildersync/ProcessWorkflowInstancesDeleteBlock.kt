/*
 * Removes a workflow instance's domain item row from the work database by internal id.
 */
package com.welvavex.data.sync.ebuildersync

import tables.DomainItem

internal suspend fun EBuilderWorkflowRepository.processWorkflowInstancesDeleteBlock(instance: DomainItem) {
    workDatabase.domainItemQueries.deleteById(instance.internalid)
}
