package com.welvavex.data.repository.domainitem

import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.toFlow
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.GlobalState
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.sync.cityworkssync.FORMS_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseTaskConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurations
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.serialization.json.JsonElement
import tables.DomainItem
import tables.DomainItemRelationship

class DomainItemRepository(
    private val credentials: CredentialsServiceInterface,
    private val domainItemUtil: DomainItemUtilInterface,
    private val configCache: ConfigCacheInterface
) : DomainItemRepositoryInterface, DbClient {

    override fun getDomainItemStatusPrefix(domainItemData: DomainItemData?): String {
        return domainItemData?.let {
            // A null item, or a type source other than the three below, gives an empty prefix.
            val type = configCache.pelnetixDomainItemTypeSourceCache.get(it.domainitemtype_id)
            when (type) {
                PelnetixDomainItemSource.Inspection -> {
                    "INSP"
                }

                PelnetixDomainItemSource.WorkOrder -> {
                    "WO"
                }

                PelnetixDomainItemSource.Request -> {
                    "SR"
                }

                else -> {
                    ""
                }
            }
        } ?: ""
    }

    override fun switchClassification(domainItemClassificationId: String?) {
        // A null id leaves the current classification unchanged. GlobalState is written only when
        // the value actually differs.
        domainItemClassificationId?.apply {
            if (GlobalState.currentClassificationId != this) {
                GlobalState.currentClassificationId = this
            }
        }
    }

    override fun hasRelatedDomainItemsInCreateFlow(
        domainItemInternalId: Long,
        domainItemRelationships: List<DomainItemRelationship>
    ): Boolean {
        //If domainItem has relationships, then we need to return true indicating we have relationships
        if (domainItemRelationships.any { it.linkType != null && it.linkType != DomainItemRelationshipType.Null.ordinal.toLong() }) {
            // Relationships passed in by the caller are checked first. Stored "new" relationships
            // are queried only when none of them qualify.
            return true
        }

        //if we have no relationships, then we need to check for new relationships
        return workDatabase.domainItemRelationshipQueries.findNewRelatedDomainItemRelationships(
            domainItemInternalId
        ).executeAsList().any {
            // A relationship counts only when linkType is set and differs from the stored ordinal
            // of DomainItemRelationshipType.Null. Reordering that enum would change what stored
            // values mean.
            it.linkType != null && it.linkType != DomainItemRelationshipType.Null.ordinal.toLong()
        }
    }

    private fun updateDomainItemTreeToCompleteState(updatedDomainItem: DomainItem) {
        // Only COMPLETE items cascade. The draft form children are read before the transaction
        // starts, so the transaction works on that snapshot.
        if (updatedDomainItem.status == "COMPLETE") {
            val formDraftDomainItems =
                workDatabase.domainItemQueries.findChildrenByDomainItemId(updatedDomainItem.internalid)
                    .executeAsList()
                    .filter { it.status == "DRAFT" && it.relateditemtype == FORMS_RELATED_ITEM_TYPE }
            workDatabase.transaction {
                updateDomainItemTreeToCompleteStateTransaction(
                    this@DomainItemRepository,
                    updatedDomainItem = updatedDomainItem,
                    formDraftDomainItems = formDraftDomainItems
                )
            }
        }
    }

    @Suppress("UnusedPrivateMember")
    private fun updateAssetToCase(
        valuesJsonMap: MutableMap<String, JsonElement?>?,
        childDomainItems: List<DomainItem>
    ) {
        // Only the first child is taken as the asset. If valuesJsonMap or the asset's values are
        // null, nothing is written.
        if (childDomainItems.isNotEmpty()) {
            //Take Asset domain item from child domain item
            val assetDomainItem = childDomainItems.first()
            //Take Values_json object from child domain item and assign to map
            val assetInfo = assetDomainItem.values_json?.valuesMap
            //Append asset location detail to map.
            if (valuesJsonMap != null && assetInfo != null) {
                valuesJsonMap["entitySid"] = assetInfo["entitySid"]
                valuesJsonMap["entityUid"] = assetInfo["entityUid"]
                valuesJsonMap["entityType"] = assetInfo["entityType"]
                valuesJsonMap["featureType"] = assetInfo["featureType"]
                valuesJsonMap["featureUid"] = assetInfo["featureUid"]
                valuesJsonMap["featureId"] = assetInfo["featureId"]
            }
        }
    }

    @Suppress("UnusedPrivateMember")
    private fun updateAssetToInspection(
        valueJsonMap: MutableMap<String, JsonElement?>?,
        childDomainItems: List<DomainItem>
    ) {
        if (childDomainItems.isNotEmpty()) {
            //Take Asset domain item from child domain item
            val assetDomainItem = childDomainItems.first()
            //Take Values_json object from child domain item and assign to map
            val assetInfo = assetDomainItem.values_json?.valuesMap
            //Append asset location detail to map.
            valueJsonMap?.apply {
                // Unlike updateAssetToCase, this writes the keys even when assetInfo is null.
                // Existing entries are then overwritten with null.
                this["entitySid"] = assetInfo?.get("entitySid")
                this["entityUid"] = assetInfo?.get("entityUid")
                this["entityType"] = assetInfo?.get("entityType")
                this["featureType"] = assetInfo?.get("featureType")
                this["featureUid"] = assetInfo?.get("featureUid")
                this["featureId"] = assetInfo?.get("featureId")
            }
        }
    }

    override fun deleteDraftedDomainItem(
        domainItemInternalId: Long,
        checkForSavedDmainItem: Boolean
    ): Boolean {
        // The DRAFT row is deleted whether or not the check below runs.
        workDatabase.domainItemQueries.deleteByIdAndStatus(
            domainItemInternalId,
            "DRAFT"
        )
        // Checks if DomainItem exists in "COMPLETE" state
        if (checkForSavedDmainItem) {
            // Returns true only when the check is requested and a COMPLETE row with this id
            // exists. A null query result counts as false.
            return DatabaseUtil.safeExecuteAsOneOrNull(
                workDatabase.domainItemQueries
                    .checkIfDomainItemExists(
                        domainItemInternalId,
                        "COMPLETE"
                    )
            ) ?: false
        }
        // When no check is requested, the result is always false, even if a saved item exists.
        return false
    }

    override fun discardChildDomainItems(domainItemInternalId: Long) {
        val children = workDatabase.domainItemQueries
            .findChildrenByDomainItemId(domainItemInternalId)
            .executeAsList()

        // Only drafted GeoServices and form children are discarded. Children in any other status
        // are kept.
        val draftedAssets = children.filter {
            (
                it.relateditemtype == "GeoServices" ||
                    it.relateditemtype == FORMS_RELATED_ITEM_TYPE
                ) && it.status == "DRAFT"
        }

        // The DRAFT relationships of the parent are deleted after the transaction, outside it.
        if (draftedAssets.isNotEmpty()) {
            workDatabase.transaction {
                discardChildDomainItemsAssetsTransaction(
                    this@DomainItemRepository,
                    draftedAssets = draftedAssets
                )
            }

            //Delete parent child domain items relationships
            workDatabase.domainItemRelationshipQueries
                .deleteByParentDomainItemAndStatus(domainItemInternalId, "DRAFT")
        }

        val unsyncedComments = children.filter {
            // Comments are matched by comparing domainitemstatus_id with the text of the comment
            // display-name resource. Stored values must equal that text exactly.
            it.sync_status == "UNSYNCED" &&
                it.domainitemstatus_id == SharedRes.strings.dpd_workflow_comment_domain_item_displayname.text()
        }
        if (unsyncedComments.isNotEmpty()) {
            workDatabase.transaction {
                discardChildDomainItemsCommentsTransaction(unsyncedComments, this@DomainItemRepository)
            }

            // Relationship rows pointing to the discarded comments are removed after their
            // transaction, not inside it.
            workDatabase.domainItemRelationshipQueries.deleteByChildDomainItems(
                unsyncedComments.map {
                    it.internalid
                }
            )
        }
    }

    override fun getClassificationDomainItemTypeIdsMap(): Map<String, List<String>> {
        return domainItemUtil.getClassificationDomainItemTypeIdsMap(
            checkNotNull(credentials.projectId ?: GlobalState.currentApplicationId)
        )
    }

    override suspend fun getDomainItemsList(
        classificationDomainItemTypeIdsMap: Map<String, List<String>>?
    ): Flow<List<DomainItemListItem>> {
        // The module id is required here too. credentials.userId!! below throws if no user is
        // signed in.
        val moduleId: String = checkNotNull(credentials.projectId ?: GlobalState.currentApplicationId)

        // If the signed-in user has no account row, the returned flow completes without emitting
        // anything. Callers never receive an empty list in that case.
        val userAccount =
            DatabaseUtil.safeExecuteAsOneOrNull(
                configDatabase.userAccountQueries.findById(credentials.userId!!)
            ) ?: return emptyFlow<List<DomainItemListItem>>()

        // Supervisors get an empty list and everyone else gets only their own id. The branch at
        // the end of this method relies on that to pick a query.
        val userIds = arrayListOf<String>().apply {
            if (userAccount.is_supervisor.not()) add(userAccount._id)
        }

        val domainItemTypeIdsFlow: Flow<List<String>> =
            classificationDomainItemTypeIdsMap?.let {
                // A supplied map becomes one flattened list emitted once, so it never updates.
                // Without a map, the type ids come from the database and re-emit whenever that
                // query changes.
                listOf(it.values.flatten()).asFlow()
            } ?: getDomainItemTypeStateFlow()

        // An empty userIds list means the account is a supervisor, so items are loaded for the
        // whole application instead of being limited to assigned users.
        return if (userIds.isEmpty()) {
            findDomainItemsForApplication(
                domainItemTypeIds = domainItemTypeIdsFlow,
                moduleId = moduleId
            )
        } else {
            findDomainItemsForUsersAndApplication(
                userIds = userIds,
                domainItemTypeIds = domainItemTypeIdsFlow,
                moduleId = moduleId
            )
        }
    }

    private suspend fun findDomainItemsForUsersAndApplication(
        userIds: List<String>,
        domainItemTypeIds: Flow<List<String>>,
        moduleId: String
    ): Flow<List<DomainItemListItem>> {
        val currentModule = DatabaseUtil.safeExecuteAsOneOrNull(
            configDatabase.applicationQueries.getApplicationsById(moduleId)
        )

        // In a Pelnetix module, items are picked by saved query ids and external ids. The userIds
        // and domainItemTypeIds arguments are not used in this branch.
        return if (currentModule != null && ConfigDatabaseUtil.isPelnetixModule(currentModule)) {
            // Each query id is read once, when this method runs, and falls back to -1 when no id
            // is registered for that classification. Later changes to queryIdMap do not reach
            // these captured values.
            val caseQueryId =
                QueriesRepository.queryIdMap.value.value[CaseConfigurations.caseClassificationId]?.toLong()
                    ?: -1
            val caseTaskQueryId =
                QueriesRepository.queryIdMap.value.value[CaseTaskConfigurations.caseTaskClassificationId]?.toLong()
                    ?: -1
            val caseViolationQueryId =
                QueriesRepository.queryIdMap.value.value[CaseViolationConfigurations.caseViolationClassificationId]?.toLong()
                    ?: -1
            val inspQueryId =
                QueriesRepository.queryIdMap.value.value[InspectionConfigurations.inspectionClassificationId]?.toLong()
                    ?: -1
            val woQueryId =
                QueriesRepository.queryIdMap.value.value[WorkOrderConfigurations.workorderClassificationId]?.toLong()
                    ?: -1
            val srQueryId =
                QueriesRepository.queryIdMap.value.value[ServiceRequestConfigurations.serviceRequestClassificationId]?.toLong()
                    ?: -1

            // flatMapLatest drops the previous database query whenever a new set of external ids
            // arrives.
            getExternalDomainItemIdsFromQueryResults(QueriesRepository.queryIdMap.value.value)
                .flatMapLatest { externalDomainItemIds ->

                    workDatabase.domainItemQueries
                        .findDomainItemDataForMyWorkForInitialDownload(
                            application_id = moduleId,
                            caseQueryId = caseQueryId,
                            caseTaskQueryId = caseTaskQueryId,
                            caseViolationQueryId = caseViolationQueryId,
                            inspQueryId = inspQueryId,
                            woQueryId = woQueryId,
                            srQueryId = srQueryId,
                            domainitemstatus_ids = externalDomainItemIds
                        ).toFlow()
                        .mapToList(Dispatchers.Main)
                        .combine(
                            workDatabase.domainItemQueries.findDomainItemsPretasksForMyWork(
                                application_id = moduleId
                            ).toFlow()
                                .mapToList(Dispatchers.Main)
                        ) { items, pretasks ->
                            items + pretasks
                        }
                        .map {
                            // combine emits only after both queries have emitted once, and then
                            // again whenever either one changes. Pretasks are appended after the
                            // query results.
                            domainItemUtil.getDomainItemsList(
                                entities = it,
                                pendingUploads = emptyList()
                            )
                        }
                }
        } else {
            info("findDomainItemsForUsersAndApplication called")
            // Each new list of type ids restarts the per-user query. flowOn(IO) moves everything
            // upstream of it onto the IO dispatcher.
            domainItemTypeIds.flatMapLatest { domainItemTypeIds ->
                workDatabase.domainItemQueries
                    .findDomainItemsForParticularUser(
                        assigned_user_id = userIds,
                        domainitem_id = null,
                        application_id = moduleId,
                        domain_item_type_ids = domainItemTypeIds
                    ).toFlow()
                    .mapToList(Dispatchers.IO)
                    .mapLatest { nonPretasks ->
                        workDatabase.domainItemQueries.findDomainItemsPretasksForMyWork(application_id = moduleId)
                            .executeAsList()
                            .map { resultSetRow ->
                                DomainItem(
                                    resultSetRow.internalid,
                                    resultSetRow.id,
                                    resultSetRow.displayname,
                                    resultSetRow.status,
                                    resultSetRow.relateditemtype,
                                    resultSetRow.assigned_user_id,
                                    resultSetRow.lastupdated,
                                    resultSetRow.database_id,
                                    resultSetRow.external_id,
                                    resultSetRow.domainitemtype_id,
                                    resultSetRow.domainitemstatus_id,
                                    resultSetRow.sync_status,
                                    resultSetRow.status_data_json,
                                    resultSetRow.datecreated,
                                    resultSetRow.created_user_id,
                                    resultSetRow.last_sync_date,
                                    resultSetRow.application_module_id,
                                    resultSetRow.description,
                                    resultSetRow.details_json,
                                    resultSetRow.values_json,
                                    resultSetRow.next_check_point_json,
                                    resultSetRow.data1,
                                    resultSetRow.data2,
                                    resultSetRow.data3,
                                    resultSetRow.is_uploading
                                )
                            }
                            .plus(nonPretasks)
                    }
                    .mapLatest {
                        // mapLatest cancels a conversion still in progress when a newer list
                        // arrives.
                        domainItemUtil.getDomainItemsList(
                            entities = it,
                            pendingUploads = emptyList()
                        )
                    }
            }.flowOn(Dispatchers.IO)
        }
    }

    private fun getDomainItemTypeStateFlow(): Flow<List<String>> {
        // userId may be null and is passed through as is. Only the module id is required.
        val moduleId = credentials.projectId ?: GlobalState.currentApplicationId
        val userId = credentials.userId
        checkNotNull(moduleId)
        return configDatabase.domainItemTypeQueries
            .getApplicationDomainItemTypes(
                applicationId = moduleId,
                shouldAllowAssignedItemsOnly = true,
                user_id = userId
            )
            .toFlow()
            .mapToList(Dispatchers.Main)
            .map { domainItemTypes -> domainItemTypes.map { it.id } }
    }
}
