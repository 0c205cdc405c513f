/*
 * Reads all attribute definitions of the given form definition from the config database.
 */
package com.welvavex.data.sync.ebuildersync

import tables.forms.FormDefinition

internal suspend fun EBuilderWorkflowRepository.loadAttributeDefinitionsBlock(formDefinition: FormDefinition) =
    configDatabase.attributeDefinitionQueries.findByFormDefinitionId(formDefinition._id).executeAsList()
