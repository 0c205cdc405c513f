package com.welvavex.data.sync.ebuildersync

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.di.DbClient
import kotlinx.serialization.json.JsonElement
import tables.Attachment
import tables.DomainItem
import tables.DomainItemRelationship
import tables.action.Action_DomainItemType
import tables.apps.Module_DomainItemClassification
import tables.domain.DomainItemClassification
import tables.domain.DomainItemTypeMapLayer
import tables.domain.Relationship
import tables.forms.AttributeDefinition
import tables.forms.DomainValue
import tables.forms.FormDefinition
import tables.workflow.DomainItemType

/**
 * Each collaborator arrives through the constructor, so a test can pass fakes for the
 * interface-typed ones. Action_DataQueries is the one dependency not named as an interface.
 */
@StabilityInferred(parameters = 0)
class EBuilderWorkflowRepository(
    private val addressRepository: AddressRepositoryInterface,
    private val actionDataQueries: Action_DataQueries,
    private val domainItemRepository: DomainItemRepositoryInterface,
    private val domainItemAttributeRepository: DomainItemAttributeRepositoryInterface,
    private val domainItemTypeRepository: DomainItemTypeRepositoryInterface,
    private val relationshipRepository: RelationshipRepositoryInterface,
    private val actionFileRepository: ActionFileRepositoryInterface,
    private val attachmentRepository: AttachmentRepositoryInterface,
    private val fileRepository: FileRepositoryInterface,
    private val workflowSectionRepository: WorkflowSectionRepositoryInterface,
    private val domainItemClassificationRepository: DomainItemClassificationRepositoryInterface,
    private val homeProjectRepository: HomeProjectRepositoryInterface,
) : EBuilderWorkflowRepositoryInterface, DbClient {

    // region Data Classes
    internal data class ActionFormData(
        val parentAttribute: AttributeDefinition,
        val formDefinition: FormDefinition,
        val domainItemClassification: DomainItemClassification,
        val moduleDomainItemClassification: Module_DomainItemClassification,
        val domainItemType: DomainItemType,
        val mapLayer: DomainItemTypeMapLayer,
        val actionDomainItemType: Action_DomainItemType,
        val actionSectionData: List<TransformedSectionsData>
    )

    /**
     * Files and attachments are nullable, unlike the other two lists, so null (nothing supplied)
     * stays distinct from an empty list. Readers must handle both.
     */
    private data class TransformedCommentsData(
        val commentDomainItems: List<DomainItem>,
        val domainItemRelationships: List<DomainItemRelationship>,
        val files: List<com.welvavex.kmp.ebuilder.api.models.document.File>?,
        val attachments: List<Attachment>?
    )

    /**
     * Private to this class. valuesMap holds raw JsonElement values keyed by string, separate from
     * the typed domain values and attribute definitions.
     */
    private data class TransformedCostData(
        val domainValues: List<DomainValue>,
        val relationships: List<Relationship>,
        val attributeDefinitions: List<AttributeDefinition>,
        val valuesMap: Map<String, JsonElement>
    )

    // endregion Data Classes

    companion object

}
