/*
 * Lists the application domain item types stored in the config database for a project and user.
 */
package com.welvavex.data.sync.ebuildersync

import tables.apps.Application_DomainItemType

internal fun EBuilderWorkflowRepository.existingApplicationDomainItemTypes(
    projectId: String,
    userId: String
): List<Application_DomainItemType> =
    configDatabase.application_DomainItemTypeQueries.getApplicationDomainItemTypes(
        projectId,
        true,
        userId
    ).executeAsList()
