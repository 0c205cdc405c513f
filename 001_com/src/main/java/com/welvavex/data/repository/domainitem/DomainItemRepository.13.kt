package com.welvavex.data.repository.domainitem

import app.cash.sqldelight.TransactionWithoutReturn
import com.welvavex.data.GlobalState
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.isPelnetixAssetClassification
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.sync.cityworkssync.FORMS_RELATED_ITEM_TYPE
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement
import org.koin.core.Koin
import tables.DomainItem
import tables.DomainItemRelationship
import tables.domain.DomainItemClassification
import tables.forms.FormDefinition

internal class DomainItemRepository() : DomainItemRepositoryInterface, DbClient {

    /**
     * Both dependencies are resolved once at construction, so their Koin definitions must be
     * registered before this repository is created.
     */
    private val configCache: ConfigCacheInterface = getKoin().get<ConfigCacheInterface>()
    private val domainItemDataHelper: DomainItemDataHelperInterface = getKoin().get<DomainItemDataHelperInterface>()

    override suspend fun doesDomainItemMatchFilterConfig(domainItemId: Long, isChildDomainItem: Boolean, filterOptionsList: List<FilterOption>): Boolean {
        // get DomainItemData domainItem
        val domainItem = getDomainItem(domainItemId)?.domainItem

        // get FormDefinition formDefinition
        val formDefinition = domainItem?.domainitemtype_id?.let { domainItemDataHelper.getFormDefinitionByDomainItemStatusAndTypeId(domainItem.domainitemstatus_id, it, domainItem.requiresUserAction) }
        // A null domain item, missing type id or unknown form definition counts as a match, so the
        // item is kept rather than filtered out.
        if (formDefinition == null) {
            warn("Failed to find form definition for domain item: $domainItemId")
            return true
        }

        for (filterOption in filterOptionsList) {
            // get CustomFieldData customField from domainItem using filter.columnName
            val columnName = filterOption.columnName ?: ""
            val customField = domainItemDataHelper.getCustomFieldData(columnName, formDefinition._id, domainItem)
            // A missing attribute ends the check as a match, even if later options would have
            // failed.
            if (customField == null) {
                warn("Failed to find attribute on domain item: $columnName formDefinition ${formDefinition._id}")
                return true
            }

            // get the attribute type of customField
            val attributeType = customField.attributeDefinition.baseAbstractType
            // Filter options are ANDed: the first failing option returns false, and an empty list
            // returns true.
            if (!attributeType.matches(customField, filterOption, isChildDomainItem)) {
                return false
            }
        }
        return true
    }

    /**
     * Returns an empty list when the parent has no associated assets.
     */
    override fun findAssociatedAssets(parentDomainItemId: Long): List<DomainItemDisplayItem> {
        val didList = getWorkDatabase().domainItemQueries.findAssociatedAssetsByParentId(parentDomainItemId).executeAsList()
            .map { DomainItemDisplayItem(it.toDomainItemData()) }
        return didList
    }

    override fun isAssetQueriesSupported(): Boolean {
          val cache = configCache.getDomainItemClassificationCache()
          // With no current classification the key "-1" is looked up instead; a missing or
          // non-Pelnetix classification makes this return false.
          val didClassification = (
                  cache.get(GlobalState.getCurrentClassificationId() ?: "-1") as DomainItemClassification?)

        // Comparing with true turns a null classification into false.
        return didClassification?.isPelnetixAssetClassification() == true
    }

    override fun getFormDefinitionFromAttributeDefinitionId(attributeDefinitionId: String?): FormDefinition? {
        if (attributeDefinitionId == null) {
            warn("AttributeDefinitionId is null")
            return null
        }
        // A null cache entry gives null here, while an entry of another type makes the cast throw.
        val attributeDefinition: AttributeDefinitionData? =
            (configCache.getAttributeDefinitionDataByIdCache().get(attributeDefinitionId) as AttributeDefinitionData?)

        // An attribute definition without a form id returns null without touching the form cache.
        return attributeDefinition?.formdefinition?.let { formId ->
            (
                    configCache.getFormDefinitionsCache().get(formId) as FormDefinition?)
        }
    }

    // Typed combine over six flows
    private fun <T1, T2, T3, T4, T5, T6, R> combine(
        flow: Flow<T1>,
        flow2: Flow<T2>,
        flow3: Flow<T3>,
        flow4: Flow<T4>,
        flow5: Flow<T5>,
        flow6: Flow<T6>,
        transform: suspend (T1, T2, T3, T4, T5, T6) -> R
    ): Flow<R> = combine(
        flow, flow2, flow3, flow4, flow5, flow6
    ) { args: Array<*> ->
        @Suppress("UNCHECKED_CAST")
        transform(
            args[0] as T1,
            args[1] as T2,
            args[2] as T3,
            args[3] as T4,
            args[4] as T5,
            args[5] as T6
        )
    }

    // Typed combine over seven flows
    private fun <T1, T2, T3, T4, T5, T6, T7, R> combine(
        flow: Flow<T1>,
        flow2: Flow<T2>,
        flow3: Flow<T3>,
        flow4: Flow<T4>,
        flow5: Flow<T5>,
        flow6: Flow<T6>,
        flow7: Flow<T7>,
        transform: suspend (T1, T2, T3, T4, T5, T6, T7) -> R
    ): Flow<R> = combine(
        flow,
        flow2,
        flow3,
        flow4,
        flow5,
        flow6,
        flow7
    ) { args: Array<*> ->
        @Suppress("UNCHECKED_CAST")
        transform(
            args[0] as T1,
            args[1] as T2,
            args[2] as T3,
            args[3] as T4,
            args[4] as T5,
            args[5] as T6,
            args[6] as T7
        )
    }

    /**
     * Null values and types not stored as JSON become a JSON string or JsonNull, e.g. abc becomes
     * "abc". JSON-stored types are parsed, so malformed text throws.
     */
    private fun encodeJsonMapValue(
        attributeDefinition: AttributeDefinitionData,
        value: String?
    ): JsonElement = if (value == null || !FieldType.fromString(attributeDefinition.type).isStoredAsJson) {
        Json.encodeToJsonElement(value)
    } else {
        Json.parseToJsonElement(value)
    }

    override fun getKoin(): Koin = super<DbClient>.getKoin()

    /**
     * Also removes the relationship rows where this item is the child, so no link points at the
     * deleted row.
     */
    private fun deleteMarkedDomainItem(
        repository: DomainItemRepository,
        domainItem: DomainItem,
        transaction: TransactionWithoutReturn
    ) {
        repository.getWorkDatabase().domainItemQueries.deleteById(
            domainItem.internalid
        )
        repository.getWorkDatabase().domainItemRelationshipQueries.deleteByChildDomainItem(
            domainItem.internalid
        )
    }

    private fun logMissingDomainItemStatus(id: String, it: IllegalStateException) {
        errorLog("DomainItemRepository.getDomainItemStatusById: No DomainItemStatus found for id: $id")
    }

    /**
     * Promotes drafts hanging off the updated item: its attachments, GeoServices and form child
     * items, and relationships. Each form draft's attachments are completed by that draft's own
     * id.
     */
    private fun completeDomainItemTree(
        repository: DomainItemRepository,
        updatedDomainItem: DomainItem,
        formDraftDomainItems: List<DomainItem>,
        transaction: TransactionWithoutReturn
    ) {
        repository.getWorkDatabase().attachmentQueries.updateDraftsToComplete(
            updatedDomainItem.internalid
        )
        repository.getWorkDatabase().domainItemQueries.updateChildDraftsToComplete(
            "GeoServices",
            updatedDomainItem.internalid // parent id
        )
        repository.getWorkDatabase().domainItemQueries.updateChildDraftsToComplete(
            FORMS_RELATED_ITEM_TYPE,
            updatedDomainItem.internalid // parent id
        )
        repository.getWorkDatabase().domainItemRelationshipQueries.updateDraftsToComplete(updatedDomainItem.internalid)
        formDraftDomainItems.forEach {
            repository.getWorkDatabase().attachmentQueries.updateDraftsToComplete(it.internalid)
        }
    }

    /**
     * Only rows among the given ids that are still in status "DRAFT" are deleted.
     */
    private fun discardDraftedAssets(
        repository: DomainItemRepository,
        draftedAssets: List<DomainItem>,
        transaction: TransactionWithoutReturn
    ) {
        with(repository.getWorkDatabase().domainItemQueries) {
            deleteByIdsAndStatus(
                draftedAssets.map { it.internalid },
                "DRAFT"
            )
        }
    }

    private fun deleteUnsyncedComments(
        unsyncedComments: List<DomainItem>,
        repository: DomainItemRepository,
        transaction: TransactionWithoutReturn
    ) {
        unsyncedComments.forEach { domainItem ->
            repository.getWorkDatabase().domainItemQueries.deleteById(domainItem.internalid)
        }
    }

    /**
     * Relationships are written before items, one updateOrInsert call per entry.
     */
    private fun persistItemsAndRelationships(
        relationships: List<DomainItemRelationship>,
        domainItems: List<DomainItem>,
        repository: DomainItemRepository,
        transaction: TransactionWithoutReturn
    ) {
        relationships.forEach {
            repository.getWorkDatabase().domainItemRelationshipQueries.updateOrInsert(it)
        }
        domainItems.forEach {
            repository.getWorkDatabase().domainItemQueries.updateOrInsert(it)
        }
    }
}
