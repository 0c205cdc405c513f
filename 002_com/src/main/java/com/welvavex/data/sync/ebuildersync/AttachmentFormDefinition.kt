/*
 * Looks up the config-database form definition matching a domain item's status and type.
 */
package com.welvavex.data.sync.ebuildersync

import tables.DomainItem
import tables.forms.FormDefinition

/**
 * A null requires_user_action is queried as true, and no matching row gives null.
 */
internal fun EBuilderWorkflowRepository.attachmentFormDefinition(domainItem: DomainItem): FormDefinition? =
    configDatabase.formDefinitionDomainItemStatusTypeQueries.getFormDefinitionByDomainItemStatusAndTypeId(
        domainItem.domainitemstatus_id,
        domainItem.domainitemtype_id,
        domainItem.requires_user_action ?: true
    ).executeAsOneOrNull()
