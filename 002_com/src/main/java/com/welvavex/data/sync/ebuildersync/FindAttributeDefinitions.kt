/*
 * Loads from the config database every attribute definition whose form definition id matches the
 * given form's _id.
 */
package com.welvavex.data.sync.ebuildersync

import tables.forms.AttributeDefinition
import tables.forms.FormDefinition

suspend fun EBuilderWorkflowRepository.findAttributeDefinitions(formDefinition: FormDefinition): List<AttributeDefinition> = configDatabase.attributeDefinitionQueries.findByFormDefinitionId(formDefinition._id).executeAsList()
