/*
 * Reads a form definition's attribute definitions from the config database, matched on its _id, as
 * a list.
 */
package com.welvavex.data.sync.ebuildersync

import tables.forms.AttributeDefinition
import tables.forms.FormDefinition

internal fun EBuilderWorkflowRepository.attributeDefinitionsFor(formDefinition: FormDefinition): List<AttributeDefinition> =
    configDatabase.attributeDefinitionQueries.findByFormDefinitionId(
        formDefinition._id
    ).executeAsList()
