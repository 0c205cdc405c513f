package com.welvavex.data.sync.ebuildersync

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.di.DbClient
import kotlinx.serialization.json.JsonElement
import tables.DomainItem
import tables.apps.Application_DomainItemType
import tables.domain.Relationship
import tables.forms.AttributeDefinition
import tables.forms.AttributeDisplayGroup
import tables.forms.DomainValue
import tables.forms.FormDefinition
import tables.workflow.DomainItemStatus_Group
import tables.workflow.DomainItemType
import tables.workflow.FormDefinitionDomainItemStatusType

/**
 * Takes no constructor arguments. Both nested record types are private, so only this class builds
 * or reads them: one gathers what the sections are turned into (attachmentsFolderId may be null),
 * the other holds the entities that together make up one unity record.
 */
@StabilityInferred(parameters = 0)
class EBuilderWorkflowRepository(
) : EBuilderWorkflowRepositoryInterface, DbClient {

    /**
     * Data class to hold all transformed data from the sections.
     */
    private data class TransformedSectionsData(
        val displayGroup: AttributeDisplayGroup,
        val attributeDefinitions: List<AttributeDefinition>,
        val values: Map<String, JsonElement>,
        val domainValues: List<DomainValue>,
        val relationships: List<Relationship>,
        val attachmentsFolderId: String?
    )

    /**
     * Data class to hold all entities needed for creating a unity record.
     */
    private data class UnityRecord(
        val formDefinition: FormDefinition,
        val domainItemType: DomainItemType,
        val domainItem: DomainItem,
        val appDomainItemTypes: List<Application_DomainItemType>,
        val domainItemStatusGroup: DomainItemStatus_Group,
        val attributeDefinitions: List<AttributeDefinition>,
        val formDefinitionDomainItemTypeStatusRelationship: FormDefinitionDomainItemStatusType
    )

}
