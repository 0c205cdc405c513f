/*
 * Looks up the form definition for a parent domain item's status and type, using the same query as
 * attachmentFormDefinition.
 */
package com.welvavex.data.sync.ebuildersync

import tables.DomainItem
import tables.forms.FormDefinition

/**
 * A null requires_user_action counts as true.
 */
internal fun EBuilderWorkflowRepository.childFormDefinition(parentDomainItem: DomainItem): FormDefinition? =
    configDatabase.formDefinitionDomainItemStatusTypeQueries.getFormDefinitionByDomainItemStatusAndTypeId(
        parentDomainItem.domainitemstatus_id,
        parentDomainItem.domainitemtype_id,
        parentDomainItem.requires_user_action ?: true
    ).executeAsOneOrNull()
