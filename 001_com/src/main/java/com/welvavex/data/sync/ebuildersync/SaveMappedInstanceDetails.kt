/*
 * Persists a mapped workflow instance into the work database. One transaction swaps the existing
 * item's synced attachments for the new files and attachments. It also removes some synced child
 * items, then inserts the comment items, relationships, files and attachments. After the
 * transaction it fetches the instance's workflow files and clears three config caches. The domain
 * item itself is written last.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.DatabaseUtil
import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceDetails
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonElement
import tables.Attachment
import tables.DomainItem
import tables.File
import tables.forms.FormDefinition

internal suspend fun EBuilderWorkflowRepository.saveMappedInstanceDetails(
    workflowInstanceDetails: WorkflowInstanceDetails,
    existingDomainItem: Ref.ObjectRef<DomainItem>,
    filesData: Pair<List<File>, List<Attachment>>,
    commentsData: EBuilderWorkflowRepository.TransformedCommentsData,
    valuesMap: Map<String, JsonElement>,
    existingFormDefinition: FormDefinition,
) {
    with(workDatabase) {
        transaction {
            // Only attachments marked SYNCED are removed, so attachments still waiting to sync
            // survive; the fresh set is inserted below.
            attachmentQueries.deleteByRelatedInternalIdAndSyncStatus(
                existingDomainItem.element.internalid,
                AttachmentSyncStatus.SYNCED.ordinalValue,
            )
            filesData.first.forEach { file ->
                fileQueries.insert(file)
            }
            filesData.second.forEach { attachment ->
                // Link the attachment to every form value that references its file
                val valuesMapKeys = valuesMap.filterValues {
                    // The match is a substring test on the value's JSON text, so a value like
                    // ["abc","def"] matches fileGlobalId "abc".
                    it.toString().contains(attachment.fileGlobalId)
                }.keys
                // An attachment is inserted once for each matching key whose column resolves to an
                // attribute definition of the form. If keys match but none resolve, it is not
                // inserted at all.
                valuesMapKeys.forEach { valuesMapKey ->
                    val attributeDefinition = DatabaseUtil.safeExecuteAsOneOrNull(
                        configDatabase.attributeDefinitionQueries.findByColumnNameAndFormDefinitionId(
                            columnName = valuesMapKey,
                            formdefinition = existingFormDefinition._id,
                        ),
                    )
                    if (attributeDefinition != null) {
                        attachmentQueries.insert(
                            attachment.copy(
                                attributeDefinitionId = attributeDefinition.id,
                            ),
                        )
                    }
                }
                // An attachment that no form value mentions is still stored, without an attribute
                // definition id.
                if (valuesMapKeys.isEmpty()) {
                    attachmentQueries.insert(attachment)
                }
            }
            val relatedDomainItems = with(workDatabase) {
                domainItemQueries.findChildrenByDomainItemId(existingDomainItem.element.internalid)
                    .executeAsList()
            }
            // Only synced children are candidates, so locally pending children are never deleted
            // here.
            relatedDomainItems.forEach { relatedItem ->
                if (relatedItem.sync_status == "SYNCED") {
                    // True when no action-to-domain-item-type row is found for the child's
                    // domainitemtype_id; only those children are deleted.
                    val isRelatedItemActive = DatabaseUtil.safeExecuteAsOneOrNull(
                        configDatabase.action_DomainItemTypeQueries.findByActionId(relatedItem.domainitemtype_id),
                    ) == null
                    if (isRelatedItemActive) {
                        domainItemQueries.deleteById(relatedItem.internalid)
                    }
                }
            }
            // Comment items are inserted after the child cleanup, so the deletions above cannot
            // remove them.
            commentsData.commentDomainItems.forEach { domainItem ->
                domainItemQueries.insert(domainItem)
            }
            commentsData.domainItemRelationships.forEach { domainItemRelationship ->
                domainItemRelationshipQueries.insertFullObject(domainItemRelationship)
            }
            // The comment files and attachments lists may be null, in which case nothing is
            // inserted.
            commentsData.files?.forEach { trebuchetFile ->
                fileQueries.insert(trebuchetFile.toTablesFile())
            }
            commentsData.attachments?.forEach { attachment ->
                attachmentQueries.insert(attachment)
            }
        }
        // This runs after the transaction, and only when the instance carries files.
        workflowInstanceDetails.files?.let { eBuilderFileRepository.fetchWorkflowFiles(it) }
        // The cached form and attribute data is dropped so later lookups cannot return entries
        // from before this sync.
        configCache.formDefinitionAttributeDefinitionsCache.clear()
        configCache.attributeDisplayGroupsByFormDefinitionCache.clear()
        configCache.attributeDefinitionDataByIdCache.clear()
        // The domain item is written after its attachments and children, outside the transaction.
        workDatabase.domainItemQueries.updateOrInsert(existingDomainItem.element)
    }
}
