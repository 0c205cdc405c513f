/*
 * Finds the form definition tied to a domain item type under the localized create status,
 * returning a nullable result.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.DatabaseUtil
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import tables.forms.FormDefinition
import tables.workflow.DomainItemType

private fun EBuilderWorkflowRepository.getStartFormDefinition(domainItemType: DomainItemType): FormDefinition? =
    with(DatabaseUtil) {
        // Status matching uses the same localized create_status text that storeWorkflowStartData
        // inserts as a status, so both must resolve to identical strings.
        configDatabase.formDefinitionDomainItemStatusTypeQueries.getFormDefinitionByDomainItemStatusAndTypeId(
            text(SharedRes.strings.create_status),
            domainItemType._id,
            true
        ).safeExecuteAsOneOrNull()
    }
