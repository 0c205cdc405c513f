/*
 * Reads a form definition's attribute display groups from the config database, matched on its _id,
 * as a list.
 */
package com.welvavex.data.sync.ebuildersync

import tables.forms.AttributeDisplayGroup
import tables.forms.FormDefinition

internal fun EBuilderWorkflowRepository.displayGroupsFor(formDefinition: FormDefinition): List<AttributeDisplayGroup> =
    configDatabase.attributeDisplayGroupQueries.getByFormDefinition(formDefinition._id).executeAsList()
