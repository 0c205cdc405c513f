package com.welvavex.data.sync.ebuildersync

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.repository.domainitem.DomainItemRelationshipType
import com.welvavex.di.DbClient
import com.welvavex.kmp.ebuilder.api.models.document.File
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceComment
import tables.Attachment
import tables.DomainItem
import tables.DomainItemRelationship
import tables.domain.Relationship
import tables.forms.AttributeDefinition
import tables.forms.AttributeDisplayGroup
import tables.forms.DomainValue

@StabilityInferred(parameters = 0)
class EBuilderWorkflowRepository : EBuilderWorkflowRepositoryInterface, DbClient {

    /**
     * Transforms a list of KMP [WorkflowInstanceComment] into their corresponding [DomainItem],
     * [DomainItemRelationship], optional [File] list, and optional [Attachment] list.
     *
     * @param parentDomainItemId The internal ID of the parent domain item.
     * @param parentCommentsAttributeDefinitionId The ID of the attribute definition for parent comments.
     * @param commentDomainItemTypeId The ID of the domain item type for comments.
     * @param comments The list of [WorkflowInstanceComment] to transform (nullable).
     * @return [TransformedCommentsData] containing lists of transformed entities.
     */
    private fun transformComments(
        parentDomainItemId: Long,
        parentCommentsAttributeDefinitionId: String,
        commentDomainItemTypeId: String,
        comments: List<WorkflowInstanceComment>?,
    ): TransformedCommentsData {
        // A null or empty input yields empty item lists but null files and attachments, while a
        // non-empty input always yields lists, possibly empty ones.
        if (comments.isNullOrEmpty()) {
            return TransformedCommentsData(
                domainItems = emptyList(),
                domainItemRelationships = emptyList(),
                files = null,
                attachments = null,
            )
        }

        val commentDomainItems = mutableListOf<DomainItem>()
        val domainItemRelationships = mutableListOf<DomainItemRelationship>()
        val files = mutableListOf<File>()
        val attachments = mutableListOf<Attachment>()

        comments.forEach { comment ->
            val commentDomainItem = comment.toDomainItem(commentDomainItemTypeId)
            commentDomainItems.add(commentDomainItem)

            // Transform nested files and attachments within the comment
            comment.files?.let { commentFiles ->
                files.addAll(commentFiles)
                // One attachment is added per file, keyed to the owning comment's internal id. So
                // files and attachments keep equal length and matching order.
                commentFiles.forEach { file ->
                    attachments.add(file.toAttachment(commentDomainItem.internalid))
                }
            }

            // Create relationship between parent and comment
            domainItemRelationships.add(
                DomainItemRelationship(
                    domainitem_id = commentDomainItem.internalid,
                    domainitemrelationshiptype_internalid = DomainItemRelationshipType.Child.ordinal.toLong(),
                    source_attributedefinition_internalid = parentCommentsAttributeDefinitionId,
                    destination_domainitem_internalid = parentDomainItemId,
                    transactiontype_internalid = "COMPLETE",
                ),
            )
        }

        return TransformedCommentsData(
            domainItems = commentDomainItems,
            domainItemRelationships = domainItemRelationships,
            files = files,
            attachments = attachments,
        )
    }

    internal fun ConfigDatabase.saveSectionData(sectionsData: List<TransformedSectionsData>) {
        // The third component of each section is not used when saving.
        sectionsData.forEach { (displayGroup, attributeDefinitions, _, domainValues, relationships) ->
            with(attributeDisplayGroupQueries) {
                // Within each section, the display group is written before its definitions, domain
                // values and relationships.
                insertInto(displayGroup)
            }
            with(attributeDefinitionQueries) {
                attributeDefinitions.forEach { attributeDefinition ->
                    insertInto(attributeDefinition)
                }
            }
            with(domainValueQueries) {
                domainValues.forEach { domainValue ->
                    insertInto(domainValue)
                }
            }
            with(relationshipQueries) {
                val listRelationShipToDelete =
                    relationships.map {
                        it.parent_attributedefinition_id
                    }
                // Rows for every parent attribute definition in this section are deleted before
                // the inserts. Inserting first would let the delete remove the new rows too. An
                // empty relationships list still issues the delete, with an empty id list.
                deleteByParentAttributeDefinitionId(listRelationShipToDelete)
                relationships.forEach { relationShip ->
                    insertInto(relationShip)
                }
            }
        }
    }
}
