/*
 * Writes a batch of workflow start data into the config database inside one transaction, then
 * clears the shared caches. Classifications, form definitions, the create and pending sync
 * statuses, domain item types, application and module links, and form definition status links are
 * written in that order. Existing domain item types are updated in place rather than inserted.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.cache.ClearableCache
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import tables.apps.Application_DomainItemType
import tables.apps.Module_DomainItemClassification
import tables.domain.DomainItemClassification
import tables.forms.FormDefinition
import tables.workflow.DomainItemType
import tables.workflow.FormDefinitionDomainItemStatusType

fun EBuilderWorkflowRepository.storeWorkflowStartData(
    newClassifications: List<DomainItemClassification>,
    formDefinitions: Map<String, FormDefinition?>,
    newDomainItemTypes: Map<String, DomainItemType>,
    existingDomainItemTypes: Map<String, DomainItemType>,
    applicationDomainItemTypes: List<Application_DomainItemType>,
    moduleClassifications: List<Module_DomainItemClassification>,
    newFormDefinitionDomainItemStatusTypes: List<FormDefinitionDomainItemStatusType>
) {
    configDatabase.apply {
        // Grouping every write in one SQLDelight transaction means an exception rolls all of them
        // back together.
        transaction {
            newClassifications.forEach { classification ->
                domainItemClassificationQueries.insertInto(classification)
            }

            // Null map entries are skipped, so a key without a form definition writes nothing.
            formDefinitions.values.forEach { formDefData ->
                formDefData?.let { formDefinitionQueries.insertInto(it) }
            }

            // Both statuses are stored under their localized text, which later lookups match
            // against.
            insertStatus(domainItemStatusQueries, domainValueQueries, text(SharedRes.strings.create_status))
            insertStatus(domainItemStatusQueries, domainValueQueries, text(SharedRes.strings.pending_sync_status))

            newDomainItemTypes.values.forEach { domainItemType ->
                domainItemTypeQueries.insertOrReplaceInto(domainItemType)
            }

            // Only description and can_create_new change, matched by _id; other stored columns
            // keep their values.
            existingDomainItemTypes.values.forEach { existingType ->
                domainItemTypeQueries.updateDescription(existingType.description, existingType._id)
                domainItemTypeQueries.updateCanCreateNew(existingType.can_create_new, existingType._id)
            }

            applicationDomainItemTypes.forEach { relation ->
                application_DomainItemTypeQueries.insertOrReplaceInto(relation)
            }

            moduleClassifications.forEach { moduleClassification ->
                module_DomainItemClassificationQueries.insertOrReplace(moduleClassification)
            }

            newFormDefinitionDomainItemStatusTypes.forEach { domainItemStatusType ->
                formDefinitionDomainItemStatusTypeQueries.insertInto(domainItemStatusType)
            }
        }
        // Runs after the transaction block returns, so caches are cleared only when no write
        // threw.
        ClearableCache.clearCaches()
    }
}
