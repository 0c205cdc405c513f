/*
 * Looks up a work-database domain item by its internal id and gives null when no row matches.
 */
package com.welvavex.data.sync.ebuildersync

import tables.DomainItem

suspend fun EBuilderWorkflowRepository.findDomainItem(internalId:Long) : DomainItem?  = workDatabase.domainItemQueries.findByInternalId(internalId).executeAsOneOrNull()
