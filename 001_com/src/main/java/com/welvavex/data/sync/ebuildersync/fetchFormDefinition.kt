/*
 * Finds the form definition tied to a domain item type's create status, read from the
 * configuration database as a nullable single-row result.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.DatabaseUtil
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

import tables.forms.FormDefinition
import tables.workflow.DomainItemType

 fun EBuilderWorkflowRepository.fetchFormDefinition(
    domainItemType: DomainItemType
): FormDefinition? {
    // The status is matched by the text of the create_status string resource, so that text must
    // equal the stored status name.
    return DatabaseUtil.safeExecuteAsOneOrNull (
        configDatabase.formDefinitionDomainItemStatusTypeQueries.getFormDefinitionByDomainItemStatusAndTypeId(
            text(SharedRes.strings.create_status),
            domainItemType._id,
            true
        )
    )
}
