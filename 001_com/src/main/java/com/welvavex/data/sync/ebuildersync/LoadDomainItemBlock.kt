/*
 * Reads one domain item from the work database by internal id, expecting exactly one row.
 */
package com.welvavex.data.sync.ebuildersync

import tables.DomainItem

internal suspend fun EBuilderWorkflowRepository.loadDomainItemBlock(internalId: Long): DomainItem =
    workDatabase.domainItemQueries.findByInternalId(internalId).executeAsOne()
