/*
 * Saves a batch of fetched workflow configuration into the config database inside one transaction,
 * then clears the in-memory caches. New classifications, the non-null form definitions, two named
 * statuses, new domain item types, application and module links, and form-definition status types
 * are written. Existing domain item types are only updated in place. Cache clearing follows the
 * transaction, so it is skipped if any write throws.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.cache.ClearableCache
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import tables.apps.Application_DomainItemType
import tables.apps.Module_DomainItemClassification
import tables.domain.DomainItemClassification
import tables.forms.FormDefinition
import tables.workflow.DomainItemType
import tables.workflow.FormDefinitionDomainItemStatusType

fun EBuilderWorkflowRepository.persistFetchedWorkflows(
    newClassifications: List<DomainItemClassification>,
    formDefinitions: Map<String, FormDefinition?>,
    newDomainItemTypes: Map<String, DomainItemType>,
    existingDomainItemTypes: Map<String, DomainItemType>,
    applicationDomainItemTypes: List<Application_DomainItemType>,
    moduleClassifications: List<Module_DomainItemClassification>,
    newFormDefinitionDomainItemStatusTypes: List<FormDefinitionDomainItemStatusType>,
) {
    configDatabase.apply {
        transaction {
            newClassifications.forEach { classification ->
                domainItemClassificationQueries.insertInto(classification)
            }
            // Only the map values are stored; null entries are skipped and the keys are ignored.
            formDefinitions.values.forEach { it?.let { formDefinitionQueries.insertInto(it) } }
            // The status text is the resolved string of a shared resource, passed through as an
            // ordinary argument.
            insertStatus(domainItemStatusQueries, domainValueQueries, text(SharedRes.strings.create_status))
            insertStatus(domainItemStatusQueries, domainValueQueries, text(SharedRes.strings.pending_sync_status))
            newDomainItemTypes.values.forEach {
                domainItemTypeQueries.insertOrReplaceInto(it)
            }
            // Existing types change only their description and can_create_new; every other stored
            // column keeps its value.
            existingDomainItemTypes.values.forEach {
                domainItemTypeQueries.updateDescription(
                    it.description,
                    it._id,
                )
                domainItemTypeQueries.updateCanCreateNew(
                    it.can_create_new,
                    it._id,
                )
            }
            applicationDomainItemTypes.forEach {
                application_DomainItemTypeQueries.insertOrReplaceInto(it)
            }
            moduleClassifications.forEach {
                module_DomainItemClassificationQueries.insertOrReplace(it)
            }
            newFormDefinitionDomainItemStatusTypes.forEach {
                formDefinitionDomainItemStatusTypeQueries.insertInto(it)
            }
        }
    }
    // Runs only after the whole transaction has returned, so caches are never cleared between
    // partial writes.
    ClearableCache.clearCaches()
}
