/*
 * Fetches one work-database domain item by internal id, or null when absent.
 */
package com.welvavex.data.sync.ebuildersync

import tables.DomainItem

internal fun EBuilderWorkflowRepository.attachmentItem(internalId: Long): DomainItem? =
    workDatabase.domainItemQueries.findByInternalId(internalId).executeAsOneOrNull()
