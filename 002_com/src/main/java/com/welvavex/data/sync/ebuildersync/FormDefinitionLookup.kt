/*
 * Looks up a form definition in the config database using a domain item's status id, type id and
 * user-action flag, and returns a nullable result.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.DatabaseUtil
import tables.DomainItem
import tables.forms.FormDefinition

internal fun EBuilderWorkflowRepository.findFormDefinition(domainItem: DomainItem): FormDefinition? {
    // A null requires_user_action is queried as true.
    return DatabaseUtil.safeExecuteAsOneOrNull(
        configDatabase.formDefinitionDomainItemStatusTypeQueries
            .getFormDefinitionByDomainItemStatusAndTypeId(
                domainItemStatusId = domainItem.domainitemstatus_id,
                domainItemTypeId = domainItem.domainitemtype_id,
                requiresUserAction = domainItem.requires_user_action ?: true
            )
    )
}
