/*
 * Reads workflow actions, domain item types and attachment rows from the config and work databases
 * and the config cache, and writes domain item status. Type lists start from the current
 * application or a classification and are narrowed by the map layer rows cached per type: by
 * feature layer names, by the item's entityType for related item child actions, or by the
 * compatible type ids of child items. The two status writes are suspend and switch to
 * Dispatchers.IO, while every read runs on the caller's thread.
 */
package com.welvavex.data.repository.workflow

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.GlobalState
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attachments.AttachmentListDisplayItem
import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.data.repository.attachments.FileUtils
import com.welvavex.data.repository.domainitem.DomainItemDisplayItem
import com.welvavex.data.repository.domainitem.DomainItemRepositoryInterface
import com.welvavex.data.sync.cityworkssync.ALL_LAYERS_SUPPORTED
import com.welvavex.data.sync.cityworkssync.RELATED_ITEM_CHILD_ACTION_FILTER
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import tables.action.Action

/**
 * Reads the workflow configuration (actions, domain item types and their compatible map layers)
 * and moves a domain item along its workflow.
 */
class WorkflowRepository(
    private val configCache: ConfigCacheInterface,
    private val domainItemRepository: DomainItemRepositoryInterface,
    private val fileDependenciesHelper: FileDependenciesHelperInterface
) : WorkflowRepositoryInterface, DbClient {

    /**
     * Source of action and domain item type rows, obtained through the injectDB delegate.
     */
    private val configDatabase: ConfigDatabase by injectDB()
    /**
     * Source of domain item and attachment rows, obtained through the injectDB delegate.
     */
    private val workDatabase: WorkDatabase by injectDB()

    override fun getActions(
        domainItemTypeId: String,
        domainItemStatusId: String?,
        onlyCanApplyOnCreate: Boolean
    ): List<ActionDisplayItem> {
        // A null status id is passed to the query unchanged; the flag only picks which of the two
        // queries runs.
        val query = if (onlyCanApplyOnCreate) {
            configDatabase.actionQueries.findByDomainItemTypeAndStatusIdAndCanApplyOnCreate(domainItemTypeId, domainItemStatusId)
        } else {
            configDatabase.actionQueries.findByDomainItemTypeAndStatusId(domainItemTypeId, domainItemStatusId)
        }
        return query.executeAsList().map { convertToActionDisplayItem(it) }
    }

    /**
     * Loads the whole list only to test whether it is empty, so any row at all gives true.
     */
    override fun hasActionsWithToStatusId(domainItemTypeId: String): Boolean =
        configDatabase.actionQueries.findByDomainItemTypeWithToStatusId(domainItemTypeId).executeAsList().isNotEmpty()

    /**
     * Returns the types the action creates and the entity type of the item. With the related item
     * filter only the types compatible with the item's entity type are kept.
     */
    override fun getActionDomainItemTypes(
        actionId: String,
        actionFilter: String?,
        domainItemInternalId: Long
    ): Pair<List<DomainItemTypeData>, String> {
        // An action missing from the cache gives an empty list, and type ids with no cached type
        // are dropped by mapNotNull.
        val domainItemTypes = configCache.actionDomainItemTypesCache.get(actionId).orEmpty()
            .mapNotNull { configCache.domainItemTypeCache.get(it)?.toDomainItemTypeData() }
        // A missing item, a missing "entityType" key or a JSON null all give ""; a non-primitive
        // value makes jsonPrimitive throw.
        val entityType = workDatabase.domainItemQueries.findByInternalId(domainItemInternalId).executeAsOneOrNull()
            ?.values_json?.valuesMap?.get("entityType")?.jsonPrimitive?.contentOrNull ?: ""
        // Any filter other than the related item child one, including null, returns the types
        // unfiltered.
        if (actionFilter != RELATED_ITEM_CHILD_ACTION_FILTER) {
            return Pair(domainItemTypes, entityType)
        }
        // Uses anyLayerIfUnset = true, so with entityType "X" a type whose only row has no layer
        // is kept, while one whose only row names "Y" is dropped unless "Y" is
        // ALL_LAYERS_SUPPORTED.
        return Pair(domainItemTypes.filter { isCompatibleWithLayers(it.id, listOf(entityType), true) }, entityType)
    }

    override fun getClassificationModuleDomainItemTypes(classificationId: String?): List<DomainItemTypeData> {
        // With no current application the result is empty; a null classificationId keeps every
        // type of the application.
        val applicationId = GlobalState.currentApplicationId ?: return emptyList()
        return configCache.domainItemTypesByApplicationCache.get(applicationId).orEmpty()
            .filter { classificationId == null || it.domainItemClassificationId == classificationId }
    }

    /**
     * Keeps the module types that accept every child item's type as a compatible domain item type.
     */
    override fun getDomainItemTypesByClassificationAndChildItems(
        classificationId: String?,
        childDomainItems: List<DomainItemDisplayItem>?
    ): List<DomainItemTypeData> {
        val domainItemTypes = getClassificationModuleDomainItemTypes(classificationId)
        // Null or empty child items leave the module types unfiltered.
        if (childDomainItems.isNullOrEmpty()) return domainItemTypes
        return domainItemTypes.filter { domainItemType ->
            val compatibleTypeIds = configCache.domainItemTypeMapLayerByDomainItemTypeCache.get(domainItemType.id).orEmpty()
                .map { it.compatibleDomainItemTypeId }
            // For example, a type whose rows allow types [A, B] is kept for children of types A
            // and B but dropped as soon as one child has type C.
            childDomainItems.all { compatibleTypeIds.contains(it.domainItem.domainitemtype_id) }
        }
    }

    override fun getDomainItemTypesByClassificationAndFeatures(
        classificationId: String?,
        layerNames: List<String>
    ): List<DomainItemTypeData> {
        // Unlike getClassificationModuleDomainItemTypes, a null classification yields nothing
        // here, and the types come from the database rather than the cache.
        if (classificationId == null) return emptyList()
        return configDatabase.domainItemTypeQueries.getDomainItemTypeByClassificationId(classificationId).executeAsList()
            .map { it.toDomainItemTypeData() }
            .filter { isCompatibleWithLayers(it.id, layerNames, false) }
    }

    override suspend fun updateItemStatusToUnsync(internalId: Long) {
        // The sync status is written as the literal string "UNSYNCED" through the domain item
        // repository.
        withContext(Dispatchers.IO) { domainItemRepository.updateDomainItemSyncStatus(internalId, "UNSYNCED") }
    }

    override fun getAttachmentListDisplayItems(domainItemInternalId: Long): List<AttachmentListDisplayItem> =
        workDatabase.attachmentQueries.attachmentsByRelatedInternalId(domainItemInternalId).executeAsList().map {
            // isEditable is false only when serverId is "EB" and the notified status equals the
            // SYNCED ordinal; contentType defaults to empty but getAttachmentType gets the raw
            // nullable value.
            AttachmentListDisplayItem(
                attachmentId = it.internalId,
                fileGlobalId = it.fileGlobalId,
                serverId = it.serverId,
                unityNotifiedStatus = it.unitynotifiedstatus,
                relatedInternalId = it.relatedItemInternalId,
                status = it.status,
                contentType = it.contentType.orEmpty(),
                mediaSize = it.size ?: 0,
                attachmentType = FileUtils.getAttachmentType(it.contentType),
                mediaPath = FileUtils.getFilePathFromDB(it.filename.orEmpty(), fileDependenciesHelper.fileStorage, it.type, it.serverId),
                folderId = it.folderId,
                syncStatus = AttachmentSyncStatus.from(it.downloaded),
                filename = it.filename,
                attachmentName = it.name,
                attachmentDescription = it.description.orEmpty(),
                byteCountString = FileUtils.getSizeDisplayText(it.size ?: 0),
                isEditable = it.serverId != "EB" || it.unitynotifiedstatus != AttachmentSyncStatus.SYNCED.ordinalValue,
                attributeDefinitionId = it.attributeDefinitionId,
                secondaryRelatedItemDescription = it.secondaryRelatedItemDescription
            )
        }

    override suspend fun updateItemStatusToComplete(internalId: Long) {
        // Writes the work database directly, unlike updateItemStatusToUnsync, which goes through
        // the domain item repository.
        withContext(Dispatchers.IO) { workDatabase.domainItemQueries.updateDomainItemStatusToComplete(internalId) }
    }

    /**
     * A type fits when one of its map layer rows names one of the layers or all layers; with
     * [anyLayerIfUnset] a row without a layer fits too.
     */
    private fun isCompatibleWithLayers(domainItemTypeId: String, layerNames: List<String>, anyLayerIfUnset: Boolean) =
        configCache.domainItemTypeMapLayerByDomainItemTypeCache.get(domainItemTypeId).orEmpty().any {
            // A type with no cached rows never fits; an ALL_LAYERS_SUPPORTED row fits even with an
            // empty layerNames list.
            it.compatibleMapLayerId == ALL_LAYERS_SUPPORTED || layerNames.contains(it.compatibleMapLayerId) ||
                (anyLayerIfUnset && it.compatibleMapLayerId.isNullOrEmpty())
        }
}

/**
 * A null actiontype becomes "" in the item, yet isSupported tests the raw value, so a null type
 * still counts as supported.
 */
fun convertToActionDisplayItem(action: Action): ActionDisplayItem =
    ActionDisplayItem(
        id = action._id,
        type = action.actiontype ?: "",
        description = action.description,
        sortOrder = action.sortorder.toInt(),
        isSupported = action.actiontype != "Unsupported",
        skipValidation = action.skipValidation,
        requiresConnection = action.requiresInternet,
        requiresSignature = action.requiresSignature,
        toStatusId = action.tostatus_id
    )
