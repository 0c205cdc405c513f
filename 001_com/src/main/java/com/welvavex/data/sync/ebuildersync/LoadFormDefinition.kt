package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.DatabaseUtil
import tables.DomainItem
import tables.forms.FormDefinition

/**
 * Loads only the active form definition for the domain item. Returns null
 * when none is defined for the current status/type.
 */
internal suspend fun EBuilderWorkflowRepository.loadFormDefinition(domainItem: DomainItem): FormDefinition? =
    DatabaseUtil.safeExecuteAsOneOrNull(
        configDatabase.formDefinitionDomainItemStatusTypeQueries
            .getFormDefinitionByDomainItemStatusAndTypeId(
                domainItem.domainitemstatus_id,
                domainItem.domainitemtype_id,
                true,
            ),
    )
