package com.welvavex.data.repository.domainitem

import com.welvavex.data.DatabaseUtil.safeExecuteAsOneOrNull
import com.welvavex.data.GlobalState
import com.welvavex.data.Sequence
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.FormDefinitionUtilInterface
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.sync.ebuildersync.DPDDomainItemClassification
import com.welvavex.data.sync.forms.SmartFormsConfigurations
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.datetime.Clock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tables.DomainItem
import tables.DomainItemRelationship
import tables.classification.CategoryValue
import tables.domain.DomainItemClassification
import tables.workflow.DomainItemType

/**
 * Reads domain item configuration from the config cache and writes new comment items and their
 * relationships to the work database.
 */
class DomainItemRepository(
    // Helper to access the logged in user.
    private val credentials       : CredentialsServiceInterface,
    private val configCache       : ConfigCacheInterface,
    private val formDefinitionUtil: FormDefinitionUtilInterface,
    private val domainItemDataHelper: DomainItemDataHelperInterface,
) : DomainItemRepositoryInterface, DbClient {

    // Creates the relationships between a domain item and its child domain items, based on the child's domain item type.
    // Only GeoServices children are returned as new domain items.
    private fun createChildDomainItemsAndRelationships(domainItemData: DomainItemData, fieldDomainItemValue: Map<String, List<DomainItemDisplayItem>>): Pair<List<DomainItemRelationship>, List<DomainItem>> {
        val childDomainItems = mutableListOf<DomainItem>()
        val relationShips = mutableListOf<DomainItemRelationship>()
        // Every branch of the when below assigns this before it is used, so no value carries over
        // from a previous child.
        var relatedAttributeInChildDomainItemForm: String?
        fieldDomainItemValue.forEach { (attributeId, domainItemList) ->
            domainItemList.forEach { domainItemDisplayItem ->
                val childDomainItemData = domainItemDisplayItem.domainItem
                // GeoServices children are the only ones returned as new domain items, and they
                // get a single relationship from the child to the host's attribute.
                if (childDomainItemData.relateditemtype == "GeoServices"){
                    childDomainItems.add(childDomainItemData.toDomainItem())
                    relationShips.add(
                        DomainItemRelationship(
                            toDomainItem = domainItemData.internalid,
                            linktype = DomainItemRelationshipType.Null.ordinal.toLong(),
                            toAttribute = attributeId,
                            fromDomainItem = childDomainItemData.internalid,
                            status = "DRAFT"
                        )
                    )
                } else {
                    // Children whose type is in the smart forms classification get one
                    // relationship, to the host form's "associatedForms" attribute. If the host
                    // type has no form definition, no relationship is added for that child.
                    if ((configCache.domainItemTypeCache.get(childDomainItemData.domainitemtype_id) as DomainItemType?)?.domain_item_classification_id == SmartFormsConfigurations.smartFormsClassificationId){
                        val hostDomainItemType = configCache.domainItemTypeCache.get(domainItemData.domainitemtype_id) as DomainItemType?
                        hostDomainItemType?.formdefinition?.let {
                            // This is null when the host form has no "associatedForms" attribute;
                            // the relationship is still added with a null attribute.
                            val relatedAttributeInHostDomainItemForm =
                                (configCache.formDefinitionAttributeDefinitionsCache.get(it) as LinkedHashMap<String, AttributeDefinitionData>?)
                                    ?.get("associatedForms")?.id
                            relationShips.add(
                                DomainItemRelationship(
                                    toDomainItem = domainItemData.internalid,
                                    linktype = DomainItemRelationshipType.Null.ordinal.toLong(),
                                    toAttribute = relatedAttributeInHostDomainItemForm,
                                    fromDomainItem = childDomainItemData.internalid,
                                    status = "DRAFT"
                                )
                            )
                        }
                    }else{
                        // A Related link keeps the Related ordinal in both directions; any other
                        // link type becomes a Child/Parent pair.
                        val linkType = childDomainItemData.linkType
                        val childRelation = if (linkType == DomainItemRelationshipType.Related){
                            linkType.ordinal.toLong()
                        } else {
                            DomainItemRelationshipType.Child.ordinal.toLong()
                        }
                        val attributeDefinitionData =
                            configCache.attributeDefinitionsByDomainItemTypeCache.get(Pair(childDomainItemData.domainitemtype_id, childDomainItemData.requiresUserAction)) as LinkedHashMap<String, AttributeDefinitionData>?
                        when (configCache.pelnetixDomainItemTypeSourceCache.get(domainItemData.domainitemtype_id) as PelnetixDomainItemSource?){
                            PelnetixDomainItemSource.SERVICE_REQUESTS -> relatedAttributeInChildDomainItemForm = attributeDefinitionData?.get("cw_servicerequests")?.id
                            PelnetixDomainItemSource.INSPECTIONS -> relatedAttributeInChildDomainItemForm = attributeDefinitionData?.get("cw_inspections")?.id
                            PelnetixDomainItemSource.WORK_ORDERS -> relatedAttributeInChildDomainItemForm = attributeDefinitionData?.get("cw_workorders")?.id
                            PelnetixDomainItemSource.CASES -> relatedAttributeInChildDomainItemForm = attributeDefinitionData?.get("cw_cases")?.id
                            else -> relatedAttributeInChildDomainItemForm = null
                        }
                        // This is the host-to-child row, pointing at the attribute in the child's
                        // form.
                        relationShips.add(
                            DomainItemRelationship(
                                toDomainItem = childDomainItemData.internalid,
                                linktype = childRelation,
                                toAttribute = relatedAttributeInChildDomainItemForm,
                                fromDomainItem = domainItemData.internalid,
                                status = "DRAFT"
                            )
                        )
                        val parentRelation = if (linkType == DomainItemRelationshipType.Related){
                            linkType.ordinal.toLong()
                        } else {
                            DomainItemRelationshipType.Parent.ordinal.toLong()
                        }
                        // This is the child-to-host row, pointing at the host attribute the child
                        // was picked in. Together with the row above, each child gets two rows.
                        relationShips.add(
                            DomainItemRelationship(
                                toDomainItem = domainItemData.internalid,
                                linktype = parentRelation,
                                toAttribute = attributeId,
                                fromDomainItem = childDomainItemData.internalid,
                                status = "DRAFT"
                            )
                        )
                    }
                }
            }
        }
        // Relationships come first and new domain items second.
        return Pair(relationShips, childDomainItems)
    }
    override fun getAllSortableAttributes(): List<SortOptionsListState> {
        // With no current classification, the key falls back to "-1". A missing classification or
        // form definition gives an empty list.
        val classKey = (configCache.domainItemClassificationCache.get((GlobalState.currentClassificationId ?: "-1")) as DomainItemClassification?)?.formDefinition ?: return emptyList()
        val attributesDefMap = configCache.formDefinitionAttributeDefinitionsCache.get(classKey) as LinkedHashMap<String, AttributeDefinitionData>?
        val sortableAttributes = formDefinitionUtil.getSortConfig(classKey )?.sortableAttributes
        return sortableAttributes?.withIndex()?.map { (index, item) ->
            val attributeDefinition = attributesDefMap?.get(item.columnName)
            // The first configured attribute is marked as the default. A missing attribute
            // definition gives empty column and alias names.
            SortOptionsListState(
                attributeDefinition?.columnName ?: "",
                attributeDefinition?.aliasName ?: "",
                item.descendingDescription ?: "",
                item.ascendingDescription ?: "",
                false,
                index == 0
            )
        } ?: emptyList()
    }

    override fun getAllFiltersAttributes(): List<FilterOption> {
        // Only the classification is used in the filter key; the other key fields are null.
        val filterConfig = configCache.filterConfigCache.get(
            FilterKey(
                DomainItemListType.DOMAIN_ITEM,
                GlobalState.currentClassificationId,
                null,
                null,
                null,
            )
        ) as FilterConfig?
        return filterConfig?.filterableAttributes ?: emptyList()
    }
    /**
     * A null id returns null without touching the cache.
     */
    override fun getCategoryValue(categoryId: String?): CategoryValue? {
        return categoryId?.let {
            configCache.categoryValueByIdCache.get(it) as CategoryValue?
        }
    }
    override suspend fun addDPDNewCommentAsDomainItem(commentDomainItemId: Long, commentText: String, isPrivate: Boolean, domainItemTypeId: String, parentDomainItemId: Long, statusId: String) {
        // If no comment domain item type is configured, the method returns without writing
        // anything.
        val commentDomainItemTypeId = getConfigDatabase().domainItemTypeQueries.getDomainTypeIdByInternalName("WorkflowCommentsInternalName").safeExecuteAsOneOrNull()
        if (commentDomainItemTypeId == null) {
            return
        }
        val userId = credentials.getUserId()
        val commentDomainItem = DomainItem(
            userId,
            commentDomainItemId,
            -1L,
            null,
            Sequence.nextValStr,
            commentDomainItemTypeId,
            text(SharedRes.strings.dpd_workflow_comment_domain_item_displayname),
            null,
            null,
            null,
            null,
            null,
            Clock.System.now().toEpochMilliseconds(),
            userId,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            true,
            ValuesJson(
                buildJsonObject{
                    put("comment_text", commentText)
                    put("comment_id", "commentID")
                    put("comment_username", "You")
                    put("comment_date", Clock.System.now().toEpochMilliseconds())
                    put("comment_isPrivate", isPrivate)
                }.toMutableMap()
            ),
            null,
            text(SharedRes.strings.dpd_workflow_comment_domain_item_displayname),
            null,
            null,
            "COMPLETE",
            DPDDomainItemClassification.WORKFLOW_COMMENTS.domainItemClassificationString,
            null,
            null,
            null,
            null,
            "UNSYNCED",
            null,
        )
        // The form definition is resolved from the parent's status and type in online mode,
        // because the "comments" attribute belongs to the parent's form.
        val formDefinitionId = domainItemDataHelper.getFormDefinitionByDomainItemStatusAndTypeId(
            domainItemStatusId = statusId,
            domainItemTypeId = domainItemTypeId,
            operationModeIsOnline = true
        )?._id

        if(formDefinitionId!=null){
            // executeAsOne throws unless exactly one "comments" attribute exists for this form
            // definition. In that case nothing is inserted.
            val parentCommentsAttributeDefinitionId = getConfigDatabase().attributeDefinitionQueries.findByColumnNameAndFormDefinitionId( "comments", formDefinitionId).executeAsOne().id
            // Create a relationship between domain item and parent
            val relationship = DomainItemRelationship(
                fromDomainItem = commentDomainItem.internalid,
                linktype = DomainItemRelationshipType.Child.ordinal.toLong(),
                toAttribute = parentCommentsAttributeDefinitionId,
                toDomainItem = parentDomainItemId,
                status = "COMPLETE",
            )
            // Save commentDomainItem and relationship in database
            getWorkDatabase().domainItemQueries.insert(commentDomainItem)
            // The relationship is inserted only after the comment item is in the database.
            getWorkDatabase().domainItemRelationshipQueries.insertFullObject(relationship)
        } else {
            // Without a form definition, nothing is saved and the comment is only logged.
            errorLog("DomainItemRepository.addDPDNewCommentAsDomainItem: Could not find form definition for domain item type $domainItemTypeId")
        }
    }
}
