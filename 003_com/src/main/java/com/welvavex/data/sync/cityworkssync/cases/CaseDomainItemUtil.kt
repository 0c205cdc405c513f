/*
 * Turns case records fetched from the case server into local DomainItem rows and links, and
 * deletes local rows the server no longer reports. convertCasesToDomainItems builds case items and
 * returns them without writing anything. The address, task and violation converters then find each
 * parent case, either in the list passed in or among the COMPLETE cases read from workDatabase.
 * They build child items through the private make helpers and write items plus
 * DomainItemRelationship rows to workDatabase, naming each link column through attribute
 * definitions from configCacheInterface. Tasks and violations only link to cases already stored in
 * workDatabase, so cases must be saved first.
 */
package com.welvavex.data.sync.cityworkssync.cases

import pelnetix.CWCaseQueryResults

import com.esri.core.geometry.Point
import com.esri.core.geometry.SpatialReference
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.ConfigDatabaseUtil.insertDomainValues
import com.welvavex.data.ConfigDatabaseUtil.insertRelationShip
import com.welvavex.data.PrefUtils
import com.welvavex.data.Sequence
import com.welvavex.data.WorkDatabaseUtil
import com.welvavex.data.WorkDatabaseUtil.deleteDomainItemTree
import com.welvavex.data.WorkDatabaseUtil.insertDomainItemRelationShip
import com.welvavex.data.WorkDatabaseUtil.insertDomainItems
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.repository.domainitem.DomainItemRelationshipType
import com.welvavex.data.repository.domainitem.Status
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.domainitem.mainDomainItem
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.util.iso8601TimestampToLocalDateTimeString
import com.welvavex.data.repository.util.isoStringToEpochMillis
import com.welvavex.data.repository.util.json
import com.welvavex.data.sync.cityworkssync.CASE_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.CASE_TASK_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.CASE_VIOLATION_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.CaseAllAttributes
import com.welvavex.data.sync.cityworkssync.CaseTaskAllAttributes
import com.welvavex.data.sync.cityworkssync.CaseViolationAllAttributes
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.models.pll.CaAddressItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrCommentsItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrStatusItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrectionsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaInspectionRequestItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaObjectItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskCommentsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskResultsItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaViolationsItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaseCommentRecord
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.StringUtils
import com.welvavex.kmp.util.ValueUtils
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import com.welvavex.unity.api.model.CaseCorrectionItemJson
import com.welvavex.unity.api.model.CommentsJson
import com.welvavex.work.WorkDatabase

import kotlin.time.Clock

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

import tables.DomainItem
import tables.DomainItemRelationship
import tables.domain.Relationship

/**
 * Implements CaseDomainItemUtilInterface and, as a DbClient, gets both databases through injectDB
 * delegates. It holds no mutable fields, so each call works only from its arguments and the
 * current contents of the stores and cache.
 */
class CaseDomainItemUtil constructor(
    val credentialsService: CredentialsServiceInterface,
    val configCache: ConfigCacheInterface,
    val configCacheInterface: ConfigCacheInterface
) : CaseDomainItemUtilInterface, DbClient {

    /**
     * Tag passed to info and debug; the warn calls below are made without it.
     */
    private val LOG_PREFIX = "CaseDomainUtil"
    /**
     * Config store: case-label and violation-type mappings are read from it. Domain values and
     * Relationship rows for task results, correction statuses and task types are written to it.
     */
    private val configDatabase by injectDB<ConfigDatabase>()
    /**
     * Work store: holds the case, task, violation and asset DomainItem rows and their
     * relationships. It also holds the stored case query results that the address pruning pass
     * reads.
     */
    private val workDatabase by injectDB<WorkDatabase>()

    /**
     * Builds one DomainItem per incoming case, in input order, and returns them without writing to
     * any database, so the caller must store them. commentMap is keyed by the case id as a string.
     * A case without an entry gets no cw_comments_json value.
     */
    override fun convertCasesToDomainItems(
        caseList: List<CaObjectItemBase>,
        commentMap: Map<String, List<CaseCommentRecord>>,
        queryId: Int?,
        relatedBaseUrl: String,
        userId: String
    ): List<DomainItem> {
        info(LOG_PREFIX, "Converting cases to domain items: ${caseList.size}")
        val domainItemList = mutableListOf<DomainItem>()
        // Maps case type id to domain item type id; with duplicate case type ids the last row
        // wins. A case whose type is missing here gets an empty type id through orEmpty below.
        val businessLabelToDomainItemTypeId =
            configDatabase.cWBusinessCaseLabelQueries.selectAll()
                .executeAsList().associate { it.caseTypeId to it.domainItemTypeId }

        // Read once per call, so every case in this batch is matched against the rows stored
        // before the call. Two incoming cases with the same id both reuse a stored id, or each
        // draw a new one when none is stored.
        val localCaseList = findAllCases()

        caseList.forEach { caObject ->
            val caObjectIdString = StringUtils.getStringOrDefault(caObject.caObjectId)
            val x = ValueUtils.getDoubleOrDefault(caObject.cX)
            val y = ValueUtils.getDoubleOrDefault(caObject.cY)
            // The spatial reference id is read from preferences for each case and falls back to
            // 102100 when unset. The same value is used for the geometry and for the fallback
            // metadata below.
            val wkId: Long =
                PrefUtils(false).getLongPref("pk_pelnetix_spatial_reference_id", 102100L)
            // mapGeometry is nullable, and the safe call in the constructor below passes null as
            // the geometry in that case.
            val mapGeometry = MapGeometry.create(
                Point(x, y), SpatialReference.create(wkId.toInt())
            )

            // The server sends the minimum date as a placeholder for "no date"
            if (caObject.dateCreated == "0001-01-01T00:00:00") {
                caObject.dateCreated = ""
            }

            // Matches on the server case id string. When a stored case is found, its internal id
            // is reused, so a re-sync updates that row instead of adding a second one.
            val existingDomainItem =
                localCaseList.firstOrNull { it.externaldomainitemid == caObjectIdString }
            // Starts from every serialized field of the case, so all server attributes reach
            // values_json. The two keys set next are added to that map, or overwrite keys of the
            // same name.
            val valuesMap: MutableMap<String, JsonElement> =
                Json.encodeToJsonElement(caObject).jsonObject.toMutableMap()

            valuesMap["initiatedBy"] = JsonPrimitive(caObject.createdBy)
            // Link to the case edit page: the configured base URL, then apps/respond/case/edit/,
            // then the id, so case 42 ends in apps/respond/case/edit/42.
            valuesMap["cw_url"] =
                JsonPrimitive(
                    UnityApiConfiguration.pelnetixBaseURL + "apps/respond/case/edit/" + caObjectIdString
                )

            // A case not found locally draws the next value from Sequence.
            val domainItemId: Long = existingDomainItem?.internalid ?: Sequence.getNextVal()

            // Arguments are positional, so adding or reordering one shifts every later field. The
            // case id string fills several identifier slots, the status comes from
            // CaseConfigurations.startStatusId, and dates become epoch millis only when present.
            // The boolean built from existingDomainItem and queryId is true only when the case is
            // not stored locally and queryId is -1. An existing case, or a null queryId, gives
            // false.
            val newDomainItem = DomainItem(
                userId,
                domainItemId,
                0L,
                mapGeometry?.formatJsonGeometry(),
                caObjectIdString,
                businessLabelToDomainItemTypeId[caObject.caseTypeId].orEmpty(),
                CaseConfigurations.startStatusId,
                null,
                null,
                null,
                -1L,
                caObject.location,
                caObject.dateCreated?.let { isoStringToEpochMillis(it) },
                null,
                caObject.dateModified?.let { isoStringToEpochMillis(it) },
                null,
                userId,
                null,
                null,
                null,
                null,
                caObjectIdString,
                existingDomainItem == null && queryId == -1,
                ValuesJson(valuesMap as MutableMap<String?, JsonElement?>),
                null,
                caObject.caseNumber,
                relatedBaseUrl,
                caObjectIdString,
                "COMPLETE",
                CASE_RELATED_ITEM_TYPE,
                null,
                null,
                null,
                null,
                "SYNCED",
                true
            ).apply {
                // When the server sends blank or no metadata, a JSON text is stored under
                // metadata, built from the raw coordinates and the spatial reference id. For x
                // 10.5, y 20.0 and the default id, it holds x and rawX 10.5, y and rawY 20.0, and
                // spatialReference 102100. Non-blank server metadata is left as serialized above.
                val domainItemMetadata = caObject.metadata
                if (domainItemMetadata.isNullOrBlank()) {
                    val platformName = "Welvavex"
                    DomainItemDataHelper.setValueForKey("metadata", """
                                        {
                                            "x": $x,
                                            "y": $y,
                                            "rawX": $x,
                                            "rawY": $y,
                                            "source": "${platformName}_Maintain",
                                            "spatialReference": $wkId
                                        }
                                    """.trimIndent(), this.values_json)
                }
            }

            // Only cases with an entry in commentMap get comments. The lookup key is the same id
            // string used for the external id.
            commentMap[caObjectIdString]?.run {
                setCaseComments(newDomainItem, this)
            }

            // Collected in input order; the list is the return value and nothing is persisted
            // here.
            domainItemList.add(newDomainItem)
        }
        return domainItemList
    }

    /**
     * Creates asset child items for case addresses and writes them and their links straight to
     * workDatabase; nothing is returned. A parent gets children only if its form has an
     * assetToInspect attribute with at least one child type configured. Stored children under that
     * attribute that the server no longer lists are deleted before the new rows are inserted.
     */
    override fun convertCaseAddressesToAssociatedAssets(
        caseAddressList: List<CaAddressItemBase>,
        parentDomainItemList: List<DomainItem>,
        queryId: Int?,
        userId: String
    ) {
        info(LOG_PREFIX, "Converting case addresses to associated assets: ${caseAddressList.size}")
        val domainItemList = mutableListOf<DomainItem>()
        // Addresses without both assetId and assetType are dropped, so they neither create
        // children nor keep existing ones from being pruned. Both values make up the child's
        // identity.
        val filteredEntityList = caseAddressList.filter {
            it.assetId.isNullOrBlank().not() && it.assetType.isNullOrBlank().not()
        }
        // Grouped per case, so each parent and its attribute definitions are looked up once.
        val groupedByCaObjectIdMap = filteredEntityList.groupBy { it.caObjectId }

        val newDomainItemRelationshipList = mutableListOf<DomainItemRelationship>()
        val assetToInspectAttributeList = mutableListOf<AttributeDefinitionData>()

        groupedByCaObjectIdMap.entries.forEach { (caObjectId, caseAddressList) ->
            val parentDomainItem = parentDomainItemList.find {
                it.server_id == caObjectId?.toString()
            }
            if (parentDomainItem != null) {
                // Holds the parent's domain item type id, which getChildDomainItemTypeIds takes
                // together with the attribute id.
                val parentDomainItemId = parentDomainItem.domainitemtype_id
                // The cache key pairs the parent's type id with the parent's own
                // requires_user_action flag. A cache miss yields null, and that case gets no
                // children.
                val attributeDefinitionList =
                    configCacheInterface
                        .attributeDefinitionsByDomainItemTypeCache[Pair(
                        parentDomainItem.domainitemtype_id,
                        parentDomainItem.requires_user_action
                    )]?.values

                // The assetToInspect attribute names the link column for the relationship. It also
                // drives the pruning pass below.
                val assetToInspectAttribute =
                    attributeDefinitionList?.find { it.columnName == "assetToInspect" }
                if (assetToInspectAttribute != null) {
                    assetToInspectAttributeList.add(assetToInspectAttribute)

                    // Child types configured for this parent type under the assetToInspect
                    // attribute.
                    val childDomainItemTypeList =
                        ConfigDatabaseUtil.getChildDomainItemTypeIds(
                            parentDomainItemId,
                            assetToInspectAttribute.id
                        )
                    // Only the first configured child type is used. With none, this case's
                    // addresses are skipped, but the attribute has already been recorded for
                    // pruning.
                    val childDomainItemTypeId: String? = childDomainItemTypeList.firstOrNull()
                    childDomainItemTypeId?.let {
                        caseAddressList.forEach { caseAddress ->
                            val associatedDomainItem =
                                makeCaseAddressDomainItem(
                                    caseAddress,
                                    childDomainItemTypeId,
                                    parentDomainItem,
                                    userId
                                )
                            // The link points from the new child to the parent under the
                            // assetToInspect attribute, with the ordinal of the Null relationship
                            // type and COMPLETE status.
                            newDomainItemRelationshipList.add(
                                DomainItemRelationship(
                                    associatedDomainItem.internalid,
                                    DomainItemRelationshipType.Null.ordinal.toLong(),
                                    assetToInspectAttribute.id,
                                    parentDomainItem.internalid,
                                    "COMPLETE"
                                )
                            )
                            domainItemList.add(associatedDomainItem)
                        }
                    }
                }
            }
        }

        // Pruning runs once per case group that recorded the attribute, so the same attribute id
        // may be processed several times. It compares stored children against all filtered
        // addresses. It runs before the inserts below, so it only sees rows stored by earlier
        // syncs.
        assetToInspectAttributeList.forEach {
            validateAndRemoveCaseAddresses(filteredEntityList, it.id, queryId)
        }

        domainItemList.forEach {
            // Every new asset child is stamped with the current time, in epoch seconds, under
            // lastSyncedTime.
            DomainItemDataHelper.setValueForKey("lastSyncedTime", Clock.System.now().epochSeconds, it.values_json)
        }

        // Items are inserted before the relationships that refer to their internal ids.
        workDatabase.apply {
            this.insertDomainItems(domainItemList)
            this.insertDomainItemRelationShip(newDomainItemRelationshipList)
        }
    }

    /**
     * Builds DomainItems for case tasks and links each one both ways to its stored parent case. It
     * attaches comments and correction checklists, stores task results, correction statuses and
     * task types in configDatabase, then writes the task items and links to workDatabase. Returns
     * the task items it stored, in group order.
     */
    override fun convertCaseTasksToDomainItems(
        caseCorrectionList: List<CaCorrectionsItemBase>,
        caseCorrCommentList: List<CaCorrCommentsItem>,
        caseCorrStatusList: List<CaCorrStatusItemBase>,
        caseInspectionRequestList: List<CaInspectionRequestItemBase>,
        caseTaskList: List<CaTaskItem>,
        caseTaskCommentMap: Map<String, List<CaTaskCommentsItemBase>>,
        caseTaskResultList: List<CaTaskResultsItem>,
        queryId: Int?,
        userId: String
    ): List<DomainItem> {
        info(LOG_PREFIX, "Converting case tasks to domain items: ${caseTaskList.size}")
        val domainItemList = mutableListOf<DomainItem>()

        // Parents come from workDatabase, not from the caller, so the cases must already be stored
        // with COMPLETE status. Cases with a null externalid are left out.
        val parentDomainItemList = findAllCases().filter { it.externalid != null }
        // Corrections grouped by task id. The checklist lookups below use caTaskId directly as the
        // key.
        val caseCorrectionMap = caseCorrectionList.groupBy {
            ValueUtils.getLongOrDefault(it.caTaskId)
        }
        // Correction comments grouped by correction id and passed whole to setCaseTaskChecklist,
        // which picks each correction's list.
        val caseCorrCommentMap = caseCorrCommentList.groupBy {
            ValueUtils.getLongOrDefault(it.caCorrectionsId)
        }

        val groupedByCaObjectIdMap = caseTaskList.groupBy { it.caObjectId }

        val newDomainItemRelationshipList = mutableListOf<DomainItemRelationship>()
        // Each group holds the tasks of one case. The parent and its cw_case_tasks attribute are
        // resolved once per group.
        groupedByCaObjectIdMap.entries.forEach { (caObjectId, caseTask) ->
            var caseTaskAttribute: AttributeDefinitionData? = null
            // The case id is turned into a string for the server_id match. When no parent matches,
            // tasks are still built, but they get no relationships and no parent geometry.
            val parentDomainItem = parentDomainItemList.find {
                it.server_id == StringUtils.getStringOrNull(caObjectId)
                    .toString()
            }

            if (parentDomainItem != null) {
                // The parent's form is looked up with the flag fixed to true, unlike the address
                // converter, which uses the parent's own requires_user_action.
                val attributeDefinitionList =
                    configCacheInterface
                        .attributeDefinitionsByDomainItemTypeCache[Pair(
                        parentDomainItem.domainitemtype_id, true
                    )]?.values

                // cw_case_tasks is the parent-side column under which the task-to-case link is
                // written.
                caseTaskAttribute =
                    attributeDefinitionList?.find { it.columnName == "cw_case_tasks" }
            }

            caseTask.forEach { caseTask ->
                val caseInspectionRequest: CaInspectionRequestItemBase? =
                    caseInspectionRequestList.find {
                        // Every task of a case gets the same inspection request: the first one
                        // whose caObjectId equals the parent's externalid read as a Long.
                        it.caObjectId == ValueUtils.getLongOrDefault(parentDomainItem?.externalid)
                    }

                // Builds or refreshes the task item. Its type id comes from
                // CaseTaskConfigurations, not from the task itself.
                val caseTaskDomainItem =
                    makeCaseTaskDomainItem(
                        caseInspectionRequest,
                        caseTask,
                        CaseTaskConfigurations.caseTaskDomainItemTypeId,
                        parentDomainItem,
                        userId
                    )
                // Task form attributes, used to find the cw_cases column for the link from the
                // parent to the task.
                val attributeDefinitionList = configCacheInterface
                    .attributeDefinitionsByDomainItemTypeCache[Pair(
                    caseTaskDomainItem.domainitemtype_id,
                    true
                )]?.values

                val caseAttribute =
                    attributeDefinitionList?.find { it.columnName == "cw_cases" }
                // Two links are written only when both the parent and its cw_case_tasks attribute
                // exist: task to parent under cw_case_tasks, and parent to task under the task
                // form's cw_cases. The second link's attribute id is null when the task form has
                // no cw_cases column.
                if (null != parentDomainItem && null != caseTaskAttribute) {
                    newDomainItemRelationshipList.add(
                        DomainItemRelationship(
                            caseTaskDomainItem.internalid,
                            DomainItemRelationshipType.Related.ordinal.toLong(),
                            caseTaskAttribute.id,
                            parentDomainItem.internalid,
                            "COMPLETE"
                        )
                    )
                    newDomainItemRelationshipList.add(
                        DomainItemRelationship(
                            parentDomainItem.internalid,
                            DomainItemRelationshipType.Related.ordinal.toLong(),
                            caseAttribute?.id,
                            caseTaskDomainItem.internalid,
                            "COMPLETE"
                        )
                    )
                }
                // Task comments are keyed by the task id as a string.
                caseTaskCommentMap[caseTask.caTaskId.toString()]?.run {
                    setCaseTaskComments(caseTaskDomainItem, this)
                }

                // A checklist is only written when the task has corrections, so tasks without any
                // have no cw_checklist_json value.
                if (!ValueUtils.isNullOrEmpty(caseCorrectionMap[caseTask.caTaskId])) {
                    setCaseTaskChecklist(
                        caseTaskDomainItem,
                        ValueUtils.getListOrEmpty(caseCorrectionMap[caseTask.caTaskId]),
                        caseCorrCommentMap
                    )
                }

                domainItemList.add(caseTaskDomainItem)
            }
        }

        info(LOG_PREFIX, "Case task results")
        // Result and correction-status lookups are keyed to columns of the case task form, read
        // with the flag true. If the whole form is missing from the cache, a warning is logged and
        // neither lookup is stored; the task items are still written below.
        val attributeDefinitionsByColumnName: Map<String, AttributeDefinitionData>? =
            configCacheInterface
                .attributeDefinitionsByDomainItemTypeCache[Pair(
                CaseTaskConfigurations.caseTaskDomainItemTypeId, true
            )]
        attributeDefinitionsByColumnName?.let {
            val caseTaskIdAttribute: AttributeDefinitionData? =
                it["caTaskId"]
            val caseTaskResultAttribute: AttributeDefinitionData? =
                it["result"]
            // caTaskId and result pair each task id with its result codes. If either column is
            // missing, results are skipped with a warning.
            if (null != caseTaskIdAttribute && null != caseTaskResultAttribute) {
                persistCaseTaskResults(
                    caseTaskIdAttribute.id,
                    caseTaskResultAttribute.id,
                    caseTaskResultList
                )
            } else {
                warn(
                    "Failed to find caseTaskId and/or caseTaskResult attributes in the cache for case tasks. $caseTaskIdAttribute $caseTaskResultAttribute"
                )
            }

            val correctionsIdAttribute: AttributeDefinitionData? =
                it["ca_corrections_id"]
            val correctionStatusIdAttribute: AttributeDefinitionData? =
                it["corr_status_id"]
            info(LOG_PREFIX, "Case correction statuses")
            // ca_corrections_id and corr_status_id pair each correction with its status. If either
            // column is missing, statuses are skipped with a warning.
            if (null != correctionsIdAttribute && null != correctionStatusIdAttribute) {
                persistCaseCorrStatuses(
                    correctionsIdAttribute.id,
                    correctionStatusIdAttribute.id,
                    caseCorrStatusList
                )
            } else {
                warn(
                    "Failed to find correctionsId and/or correctionStatusId attributes in the cache for case tasks. $correctionsIdAttribute $correctionStatusIdAttribute"
                )
            }
        } ?: run {
            warn(
                "Failed to find attribute definitions for case tasks form definition in the cache. DomainItemTypeId: ${CaseTaskConfigurations.caseTaskDomainItemTypeId}"
            )
        }

        // One domain value per task, coded by taskId with taskDesc as display text, stored as Long
        // keys. Tasks sharing a type give repeated entries to insertDomainValues.
        val caseTaskTypeDomainItemList =
            caseTaskList.map {
                ConfigDatabaseUtil.getDomainValue(
                    type = "pelnetix_case_task_type",
                    code = it.taskId.toString(),
                    value = it.taskDesc,
                    keytype = ConfigDatabaseUtil.KeyType.Long.typeId
                )
            }
        configDatabase.apply {
            // Task type values are written inside a configDatabase transaction. The result and
            // status writes above are made without one.
            transaction {
                this@apply.insertDomainValues(
                    caseTaskTypeDomainItemList
                )
            }
        }

        // Items are written before the relationships that refer to them.
        workDatabase.apply {
            this.insertDomainItems(domainItemList)
            this.insertDomainItemRelationShip(newDomainItemRelationshipList)
        }

        return domainItemList
    }

    /**
     * Same flow as the task converter, for violations: one item per violation, linked both ways to
     * its stored parent case, with the domain item type taken from the violation type mapping.
     * Items and links are written to workDatabase and the items are returned.
     */
    override fun convertCaseViolationsToDomainItems(
        caseViolationList: List<CaViolationsItem>,
        queryId: Int?,
        userId: String
    ): List<DomainItem> {
        info(LOG_PREFIX, "Converting case violations to domain items: ${caseViolationList.size}")
        // Maps violation id to domain item type id. A violation type missing here leaves the
        // lookup null, and the item gets getStringOrDefault's default as its type.
        val violationTypeToDomainItemTypeId =
            configDatabase.cWViolationTypeQueries.selectAll()
                .executeAsList().associate { it.violationId to it.domainItemTypeId }

        val domainItemList = mutableListOf<DomainItem>()

        // Parents are stored COMPLETE cases with an externalid, so cases must be saved before
        // violations are converted.
        val parentDomainItemList = findAllCases().filter { it.externalid != null }
        val groupedByCaObjectIdMap = caseViolationList.groupBy { it.caObjectId }

        val newDomainItemRelationshipList = mutableListOf<DomainItemRelationship>()
        val caseViolationAttributeList = mutableListOf<AttributeDefinitionData>()
        groupedByCaObjectIdMap.entries.forEach { (caObjectId, caseViolationList) ->
            var caseViolationAttribute: AttributeDefinitionData? = null
            val parentDomainItem = parentDomainItemList.find {
                it.server_id == StringUtils.getStringOrNull(caObjectId)
            }
            if (parentDomainItem != null) {
                // The parent's form is read with the flag fixed to true. Its cw_case_violations
                // column names the link from violation to case.
                val attributeDefinitionList =
                    configCacheInterface
                        .attributeDefinitionsByDomainItemTypeCache[Pair(
                        parentDomainItem.domainitemtype_id, true
                    )]?.values

                caseViolationAttribute =
                    attributeDefinitionList?.find { it.columnName == "cw_case_violations" }
                caseViolationAttribute?.let {
                    caseViolationAttributeList.add(it)
                }
            }

            // The violation's violationId, read as a Long, selects the domain item type id passed
            // to the builder.
            caseViolationList.forEach { caseViolation ->
                val caseViolationDomainItem =
                    makeCaseViolationDomainItem(
                        caseViolation,
                        violationTypeToDomainItemTypeId[ValueUtils.getLongOrDefault(caseViolation.violationId)],
                        parentDomainItem,
                        userId
                    )

                // Violation form attributes, used only to find the cw_cases column for the link
                // from the parent to the violation.
                val attributeDefinitionList =
                    configCacheInterface
                        .attributeDefinitionsByDomainItemTypeCache[Pair(
                        caseViolationDomainItem.domainitemtype_id,
                        true
                    )]?.values

                val caseAttribute =
                    attributeDefinitionList?.find { it.columnName == "cw_cases" }

                // Both links need the parent and its cw_case_violations attribute. The second
                // link's attribute id is null when the violation form lacks cw_cases.
                if (null != parentDomainItem && null != caseViolationAttribute) {
                    newDomainItemRelationshipList.add(
                        DomainItemRelationship(
                            caseViolationDomainItem.internalid,
                            DomainItemRelationshipType.Related.ordinal.toLong(),
                            caseViolationAttribute.id,
                            parentDomainItem.internalid,
                            "COMPLETE"
                        )
                    )
                    newDomainItemRelationshipList.add(
                        DomainItemRelationship(
                            parentDomainItem.internalid,
                            DomainItemRelationshipType.Related.ordinal.toLong(),
                            caseAttribute?.id,
                            caseViolationDomainItem.internalid,
                            "COMPLETE"
                        )
                    )
                }
                domainItemList.add(caseViolationDomainItem)
            }
        }

        // Items are inserted before the relationships that refer to their internal ids.
        workDatabase.apply {
            this.insertDomainItems(domainItemList)
            this.insertDomainItemRelationShip(newDomainItemRelationshipList)
        }

        return domainItemList
    }

    /**
     * Cases are DomainItems of CASE_RELATED_ITEM_TYPE with COMPLETE status. The converters and the
     * case pruner use this as the set of local cases.
     */
    override fun findAllCases(): List<DomainItem> {
        return workDatabase.domainItemQueries.findByRelatedItemTypeAndStatus(
            CASE_RELATED_ITEM_TYPE, Status.COMPLETE.toString()
        ).executeAsList()
    }

    /**
     * Loads every DomainItem and filters by related item type in memory, whatever the status.
     * makeCaseTaskDomainItem calls this once per task.
     */
    override fun findAllCaseTasks(): List<DomainItem> {
        return workDatabase.domainItemQueries.selectAll().executeAsList()
            .filter { it.relateditemtype == CASE_TASK_RELATED_ITEM_TYPE }
    }

    /**
     * Same in-memory filter for violations, called once per violation by
     * makeCaseViolationDomainItem.
     */
    override fun findAllCaseViolations(): List<DomainItem> {
        return workDatabase.domainItemQueries.selectAll().executeAsList()
            .filter { it.relateditemtype == CASE_VIOLATION_RELATED_ITEM_TYPE }
    }

    /**
     * Column names are the enum constant names, in declaration order; the task and violation
     * getters below work the same way.
     */
    override fun getCaseAttributeColumns(): List<String> {
        return CaseAllAttributes.values().map { it.name }
    }

    override fun getCaseTaskAttributeColumns(): List<String> {
        return CaseTaskAllAttributes.values().map { it.name }
    }

    override fun getCaseViolationAttributeColumns(): List<String> {
        return CaseViolationAllAttributes.values().map { it.name }
    }

    /**
     * Deletes local cases assigned to employeeSid that the server no longer returns, together with
     * their deletable child rows. Only cases whose caseAssignedTo value reads as employeeSid are
     * considered, so cases assigned to others are left alone.
     */
    override fun validateAndRemoveCases(caObjectIdList: List<Long>, employeeSid: Int) {
        val localDomainItemList = findAllCases().filter {
            ValueUtils
                .getLongOrNull(DomainItemDataHelper.getValueForKey("caseAssignedTo", it.values_json)) == employeeSid.toLong()
        }

        // Rows still marked UNSYNCED, and rows without an external id, are not counted as
        // candidates. Ids that do not read as a Long are dropped.
        val localCaObjectIdList =
            localDomainItemList
                .filter { it.sync_status != "UNSYNCED" && it.externaldomainitemid != null }
                .mapNotNull { ValueUtils.getLongOrNull(it.externaldomainitemid) }
        // An empty server list deletes every candidate; otherwise the server ids are subtracted.
        // For example, local 1, 2 and 3 against server 2 deletes 1 and 3.
        val deletableCaObjectIdList =
            if (caObjectIdList.isEmpty()) {
                localCaObjectIdList
            } else {
                localCaObjectIdList.minus(caObjectIdList)
            }

        info(LOG_PREFIX, "Deletable case ids: $deletableCaObjectIdList ")
        if (deletableCaObjectIdList.isNotEmpty()) {
            val deletableParentDomainItemList = localDomainItemList.filter {
                deletableCaObjectIdList.contains(ValueUtils.getLongOrNull(it.externaldomainitemid))
            }.map { it.internalid }

            // For each case to delete, the ids from findDeletableActivityChildIdsByParent are
            // gathered, followed by the case id itself. The whole list goes to
            // deleteDomainItemTree with COMPLETE status.
            val allDeletableIds = deletableParentDomainItemList.flatMap { id ->
                workDatabase.domainItemQueries.findDeletableActivityChildIdsByParent(id)
                    .executeAsList() + id
            }
            workDatabase.deleteDomainItemTree(allDeletableIds, Status.COMPLETE
            )
        }
    }

    /**
     * Same pruning for case tasks, over every stored task whatever the assignee. Candidates are
     * synced tasks with an external id, and an empty caTaskIdList removes all of them.
     */
    override fun validateAndRemoveCaseTasks(caTaskIdList: List<Long>) {
        val localDomainItemList = findAllCaseTasks()

        val localCaTaskIdList =
            localDomainItemList
                .filter { it.sync_status != "UNSYNCED" && it.externaldomainitemid != null }
                .mapNotNull { ValueUtils.getLongOrNull(it.externaldomainitemid) }
        val deletableCaTaskIdList =
            if (caTaskIdList.isEmpty()) {
                localCaTaskIdList
            } else {
                // For example, stored task ids 7 and 8 against a server list of 8 removes task 7.
                localCaTaskIdList.minus(caTaskIdList)
            }

        info(LOG_PREFIX, "Deletable case task ids: $deletableCaTaskIdList ")
        if (deletableCaTaskIdList.isNotEmpty()) {
            val deletableParentDomainItemList = localDomainItemList.filter {
                deletableCaTaskIdList.contains(ValueUtils.getLongOrNull(it.externaldomainitemid))
            }.map { it.internalid }

            // Each removed task's deletable children are listed before the task id, and all go to
            // one deleteDomainItemTree call.
            val allDeletableIds = deletableParentDomainItemList.flatMap { id ->
                workDatabase.domainItemQueries.findDeletableActivityChildIdsByParent(id)
                    .executeAsList() + id
            }
            workDatabase.deleteDomainItemTree(allDeletableIds, Status.COMPLETE
            )
        }
    }

    /**
     * Same pruning for violations. The server ids are turned into a set before the difference is
     * taken, and an empty list removes every candidate.
     */
    override fun validateAndRemoveCaseViolations(caViolationIdList: List<Long>) {
        val localDomainItemList = findAllCaseViolations()

        val localCaseViolationIdList =
            localDomainItemList.filter {
                it.sync_status != "UNSYNCED" && it.externaldomainitemid != null
            }.mapNotNull { ValueUtils.getLongOrNull(it.externaldomainitemid) }
        val deletableCaseViolationIdList =
            if (caViolationIdList.isEmpty()) {
                localCaseViolationIdList
            } else {
                localCaseViolationIdList.minus(caViolationIdList.toSet())
            }

        info(LOG_PREFIX, "Deletable case violation ids: $deletableCaseViolationIdList ")

        if (deletableCaseViolationIdList.isNotEmpty()) {
            val deletableParentDomainItems =
                localDomainItemList.filter {
                    deletableCaseViolationIdList.contains(ValueUtils.getLongOrNull(it.externaldomainitemid))
                }.map { it.internalid }

            val allDeletableIds =
                deletableParentDomainItems.flatMap { domainItemId ->
                    workDatabase.domainItemQueries
                        .findDeletableActivityChildIdsByParent(domainItemId)
                        .executeAsList() + domainItemId
                }
            workDatabase.deleteDomainItemTree(allDeletableIds, Status.COMPLETE
            )
        }
    }

    /**
     * Joins asset type and asset id with a slash, so type Pipe and id A7 give Pipe/A7. The only
     * caller passes addresses that have both values.
     */
    private fun getRelatedItemId1(entity: CaAddressItemBase): String {
        return entity.assetType + "/" + entity.assetId
    }

    /**
     * Builds an asset child item for one address under parentDomainItem. It reuses the internal id
     * of a stored child with the same asset type and id, otherwise it draws a new one from
     * Sequence.
     */
    private fun makeCaseAddressDomainItem(
        caseAddress: CaAddressItemBase,
        domainItemTypeId: String,
        parentDomainItem: DomainItem,
        userId: String
    ): DomainItem {
        // Missing coordinates fall back to getDoubleOrDefault's default. The spatial reference is
        // read from the same preference as in the case converter.
        val x: Double = ValueUtils.getDoubleOrDefault(caseAddress.xCoord)
        val y: Double = ValueUtils.getDoubleOrDefault(caseAddress.yCoord)
        val wkId = PrefUtils(false).getLongPref("pk_pelnetix_spatial_reference_id", 102100L)
        val mapGeometry = MapGeometry.Companion.create(
            Point(x, y),
            SpatialReference.Companion.create(wkId.toInt())
        )

        // Asset details link, with the asset type and asset id passed as the EntityType and
        // EntitySids query parameters.
        val cwUrl =
            UnityApiConfiguration.pelnetixBaseURL +
                    "apps/respond/gis/asset-details?EntityType=${caseAddress.assetType}&EntitySids=${caseAddress.assetId}"

        // values_json is built by hand from the address fields. entityType and entityUid are the
        // keys that the reuse lookup below and the pruning pass read back.
        val valuesMap: MutableMap<String?, JsonElement?> = mutableMapOf(
            "caObjectId" to JsonPrimitive(ValueUtils.getLongOrDefault(caseAddress.caObjectId)),
            "entitySid" to JsonPrimitive(caseAddress.assetObjectId),
            "entityType" to JsonPrimitive(caseAddress.assetType),
            "entityUid" to JsonPrimitive(caseAddress.assetId),
            "featureId" to JsonPrimitive(caseAddress.featureObjectId),
            "featureType" to JsonPrimitive(caseAddress.featureClass),
            "featureUid" to JsonPrimitive(caseAddress.featureAssetId),
            "cw_url" to JsonPrimitive(cwUrl),
            "parentDomainItemTypeId" to JsonPrimitive(parentDomainItem.domainitemtype_id),
            "ASSET_SYNC_STATUS" to JsonPrimitive("SYNCED")
        )

        debug(
            LOG_PREFIX,
            "MakeChildDomainItem CaObjectId - ${caseAddress.caObjectId} - ParentDomainItem $parentDomainItem"
        )

        var existingDomainItem: DomainItem? = null
        // Only this parent's stored children are searched, so the same asset under another case
        // gets its own row.
        val childDomainItems =
            workDatabase.domainItemQueries.findChildrenByDomainItemId(parentDomainItem.internalid)
                .executeAsList()
        if (childDomainItems.isNotEmpty()) {
            // Reuse the id of an already stored asset child with the same type and uid
            existingDomainItem = childDomainItems.firstOrNull {
                it.relateditemtype == "GeoServices" &&
                        DomainItemDataHelper.getValueForKey("entityType", it.values_json) == caseAddress.assetType &&
                        DomainItemDataHelper.getValueForKey("entityUid", it.values_json) == caseAddress.assetId
            }
        }
        val newDomainItemId: Long = existingDomainItem?.internalid ?: Sequence.getNextVal()

        // The external id joins case id, asset type and asset id with colons, so case 42 with Pipe
        // A7 gives 42:Pipe:A7. The url is the asset id prefixed with #, and the geometry is the
        // address point.
        return mainDomainItem(
            newDomainItemId,
            0L,
            domainItemTypeId,
            "-1",
            false,
            "COMPLETE",
            "SYNCED",
            userId,
            mapGeometry?.formatJsonGeometry(),
            StringUtils.getStringOrDefault(caseAddress.caObjectId),
            priority = 0L,
            external_updatedby = userId,
            valuesJson = ValuesJson(valuesMap),
            related_item_id2 = caseAddress.assetType,
            url = "#" + caseAddress.assetId,
            label = caseAddress.featureClass,
            externaldomainitemid = caseAddress.caObjectId.toString() + ":" + caseAddress.assetType + ":" + caseAddress.assetId,
            relateditemtype = "GeoServices",
            related_item_id1 = getRelatedItemId1(caseAddress),
            isUserDomainItem = true
        )
    }

    /**
     * Builds or refreshes the item for one task. Its geometry, label and parentDomainItemTypeId
     * come from the parent case when there is one.
     */
    private fun makeCaseTaskDomainItem(
        caseInspectionRequest: CaInspectionRequestItemBase?,
        caseTask: CaTaskItem,
        domainItemTypeId: String,
        parentDomainItem: DomainItem?,
        userId: String
    ): DomainItem {
        var existingDomainItem: DomainItem?

        val localCaseTaskList = findAllCaseTasks()
        // The link opens the parent case's edit page, built from the task's own caObjectId.
        val caseTaskUrl =
            UnityApiConfiguration.pelnetixBaseURL +
                    "apps/respond/case/edit/${
                        StringUtils.getStringOrDefault(caseTask.caObjectId)
                    }"
        // All stored tasks are loaded on each call, and the first one whose external id equals the
        // task id string is reused.
        existingDomainItem = localCaseTaskList.firstOrNull {
            it.externaldomainitemid == StringUtils.getStringOrNull(caseTask.caTaskId)
        }

        // Starts from every serialized task field, then sets the case fields and the link
        // explicitly, overwriting serialized keys of the same name.
        val valuesMap: MutableMap<String, JsonElement> =
            Json.encodeToJsonElement(caseTask).jsonObject.toMutableMap().apply {
                put("caObjectId", JsonPrimitive(caseTask.caObjectId))
                put("caseNumber", JsonPrimitive(caseTask.caseNumber))
                put("caseTypeDesc", JsonPrimitive(caseTask.caseTypeDesc))
                put("caseTypeId", JsonPrimitive(caseTask.caseTypeId))
                put("locationNotes", JsonPrimitive(caseTask.locationNotes))
                put("unit", JsonPrimitive(caseTask.unit))
                put("cw_url", JsonPrimitive(caseTaskUrl))

                // Inspection request fields are added only when a request was found for the case;
                // otherwise these keys are absent.
                caseInspectionRequest?.let { ciRequest ->
                    put("requestedBy", JsonPrimitive(ciRequest.requesterName))
                    put("dateAndTime", JsonPrimitive(ciRequest.dateCreated))
                    put("phone", JsonPrimitive(ciRequest.requesterPhone))
                }

                parentDomainItem?.let {
                    put("parentDomainItemTypeId", JsonPrimitive(it.domainitemtype_id))
                }
            }

        // A reused internal id makes the insert replace the stored task row instead of adding
        // another one.
        val newDomainItemId: Long = existingDomainItem?.internalid ?: Sequence.getNextVal()

        // The task id fills the external id fields, and the child status constant from
        // CaseConfigurations is passed. Without a parent, the geometry and label fall back to
        // getStringOrDefault's default.
        return mainDomainItem(
            newDomainItemId,
            0L,
            domainItemTypeId,
            CaseConfigurations.caseChildStatusNeedsAction,
            false,
            "COMPLETE",
            "SYNCED",
            userId,
            StringUtils.getStringOrDefault(parentDomainItem?.geometry),
            StringUtils.getStringOrDefault(caseTask.caTaskId),
            priority = 0L,
            external_created = caseTask.dateCreated?.let { isoStringToEpochMillis(it) },
            external_updated = caseTask.dateModified?.let { isoStringToEpochMillis(it) },
            external_updatedby = userId,
            externalid = StringUtils.getStringOrDefault(caseTask.caTaskId),
            valuesJson = ValuesJson(valuesMap as MutableMap<String?, JsonElement?>),
            related_item_id2 = null,
            url = caseTask.taskCode,
            label = StringUtils.getStringOrDefault(parentDomainItem?.externaldomainitemurl),
            externaldomainitemid = StringUtils.getStringOrDefault(caseTask.caTaskId),
            relateditemtype = CASE_TASK_RELATED_ITEM_TYPE,
            related_item_id1 = null,
            isUserDomainItem = true
        )
    }

    /**
     * Violation counterpart of makeCaseTaskDomainItem. It reuses the stored id of a violation with
     * the same caViolationId and takes its geometry and label from the parent case.
     */
    private fun makeCaseViolationDomainItem(
        caseViolation: CaViolationsItem,
        domainItemTypeId: String?,
        parentDomainItem: DomainItem?,
        userId: String
    ): DomainItem {
        var existingDomainItem: DomainItem?

        val localCaseViolationList = findAllCaseViolations()
        // The link opens the parent case's edit page, built from the violation's caObjectId.
        val caseViolationUrl =
            UnityApiConfiguration.pelnetixBaseURL +
                    "apps/respond/case/edit/${
                        StringUtils.getStringOrDefault(caseViolation.caObjectId)
                    }"
        // Matched against every stored violation, loaded again on each call.
        existingDomainItem = localCaseViolationList.firstOrNull {
            it.externaldomainitemid == StringUtils.getStringOrNull(caseViolation.caViolationId)
        }

        // Serialized violation fields, plus explicit case fields, the violation and remedial text,
        // and the case edit link.
        val valuesMap: MutableMap<String, JsonElement> =
            Json.encodeToJsonElement(caseViolation).jsonObject.toMutableMap().apply {
                put("caObjectId", JsonPrimitive(caseViolation.caObjectId))
                put("caseNumber", JsonPrimitive(caseViolation.caseNumber))
                put("caseTypeDesc", JsonPrimitive(caseViolation.caseTypeDesc))
                put("caseTypeId", JsonPrimitive(caseViolation.caseTypeId))
                put("remedialText", JsonPrimitive(caseViolation.remedialText))
                put("violationText", JsonPrimitive(caseViolation.violationText))
                put("cw_url", JsonPrimitive(caseViolationUrl))

                parentDomainItem?.let {
                    put("parentDomainItemTypeId", JsonPrimitive(it.domainitemtype_id))
                }
            }

        val newDomainItemId: Long = existingDomainItem?.internalid ?: Sequence.getNextVal()

        // domainItemTypeId is null when the violation type has no mapping, and getStringOrDefault
        // then supplies its default.
        return mainDomainItem(
            newDomainItemId,
            0L,
            StringUtils.getStringOrDefault(domainItemTypeId),
            CaseConfigurations.caseChildStatusNeedsAction,
            false,
            "COMPLETE",
            "SYNCED",
            userId,
            StringUtils.getStringOrDefault(parentDomainItem?.geometry),
            StringUtils.getStringOrDefault(caseViolation.caViolationId),
            priority = 0L,
            external_created = caseViolation.dateCreated?.let { isoStringToEpochMillis(it) },
            external_updated = caseViolation.dateModified?.let { isoStringToEpochMillis(it) },
            external_updatedby = userId,
            valuesJson = ValuesJson(valuesMap as MutableMap<String?, JsonElement?>),
            related_item_id2 = null,
            url = caseViolation.violationType,
            label = StringUtils.getStringOrDefault(parentDomainItem?.externaldomainitemurl),
            externaldomainitemid = StringUtils.getStringOrDefault(caseViolation.caViolationId),
            relateditemtype = CASE_VIOLATION_RELATED_ITEM_TYPE,
            related_item_id1 = null,
            isUserDomainItem = true
        )
    }

    /**
     * Stores correction statuses in configDatabase. Each status becomes a domain value of the
     * correction-status type, coded by its id. Each status that has an id also becomes a
     * Relationship pairing the correction id (value1, under idAttributeId) with the status id
     * (value2, under statusAttributeId). For example, correction 12 with status 3 gives value1 12
     * and value2 3.
     */
    private fun persistCaseCorrStatuses(
        idAttributeId: String,
        statusAttributeId: String,
        corrStatusList: List<CaCorrStatusItemBase>
    ) {
        // An empty list writes nothing.
        if (corrStatusList.isNotEmpty()) {
            val domainValueList =
                corrStatusList.map {
                    ConfigDatabaseUtil.getDomainValue(
                        type = "pelnetix_case_corr_status",
                        code = StringUtils.getStringOrDefault(it.corrStatusId),
                        value = StringUtils.getStringOrDefault(it.corrStatusDesc),
                        keytype = ConfigDatabaseUtil.KeyType.Long.typeId
                    )
                }
            // Statuses without a status id get no Relationship.
            val relationShipList = corrStatusList.mapNotNull {
                val statusId = it.corrStatusId
                // A correction without an id gives an empty value1, not a skipped row. Each row
                // draws a fresh id from Sequence.
                statusId?.let { id ->
                    Relationship(
                        _id = Sequence.getNextValStr(),
                        domainTableAttributeDefId1 = idAttributeId,
                        value1 = it.caCorrectionsId?.toString().orEmpty(),
                        domainTableAttributeDefId2 = statusAttributeId,
                        value2 = id.toString(),
                        searchParam = null
                    )
                }
            }
            configDatabase.apply {
                this.insertDomainValues(domainValueList)
                this.insertRelationShip(relationShipList)
            }
        }
    }

    /**
     * Stores task results the same way. Result codes become domain values with their display text,
     * and each result with a code becomes a Relationship from the task id to the code. For
     * example, task 5 with code PASS gives value1 5 and value2 PASS.
     */
    private fun persistCaseTaskResults(
        idAttributeId: String,
        resultAttributeId: String,
        caseTaskResultList: List<CaTaskResultsItem>
    ) {
        // An empty list writes nothing.
        if (caseTaskResultList.isNotEmpty()) {
            val domainValueList =
                caseTaskResultList.map {
                    it.resultCode?.let { resultCode ->
                        ConfigDatabaseUtil.getDomainValue(
                            "city_works_case_task_results",
                            code = resultCode,
                            value = it.resultDisplay
                        )
                    }
                }
            // Results without a result code get no Relationship row.
            val relationShipList = caseTaskResultList.mapNotNull {
                val resultCode = it.resultCode
                resultCode?.let { code ->
                    Relationship(
                        _id = Sequence.getNextValStr(),
                        domainTableAttributeDefId1 = idAttributeId,
                        value1 = it.caTaskId?.toString().orEmpty(),
                        domainTableAttributeDefId2 = resultAttributeId,
                        value2 = code,
                        searchParam = null
                    )
                }
            }
            configDatabase.apply {
                this.insertDomainValues(domainValueList)
                this.insertRelationShip(relationShipList)
            }
        }
    }

    /**
     * Replaces cw_comments_json with the given case comments, each marked SYNCED; a null list
     * stores an empty array. isPublic defaults to false, and timestamps become local date-time
     * strings.
     */
    private fun setCaseComments(
        domainItem: DomainItem,
        commentList: List<CaseCommentRecord>?
    ) {
        val commentsJsonList: ArrayList<CommentsJson> = arrayListOf()
        commentList?.forEach {
            commentsJsonList.add(
                CommentsJson(
                    user = it.authorName,
                    comment = it.comments,
                    id = it.commentId?.toLong(),
                    status = ChildAttributeStatus.SYNCED.toString(),
                    time = it.dateCreated?.let { iso8601TimestampToLocalDateTimeString(it) },
                    isPublic = it.isPublic ?: false,
                    parentCommentId = it.parentCommentId
                )
            )
        }
        // Encoded as a JSON array through the shared json instance, so the stored value is
        // structured JSON rather than text.
        val commentJsonElement =
            json.encodeToJsonElement(ListSerializer(CommentsJson.serializer()), commentsJsonList)
        DomainItemDataHelper.setValueForKey("cw_comments_json", commentJsonElement, domainItem.values_json)
    }

    /**
     * Writes cw_checklist_json with one entry per correction, holding its description, status id,
     * text and its own comments, all marked SYNCED.
     */
    private fun setCaseTaskChecklist(
        domainItem: DomainItem,
        correctionList: List<CaCorrectionsItemBase>,
        caseCorrectionCommentsMap: Map<Long, List<CaCorrCommentsItem>>
    ) {
        val checklistJsonList: ArrayList<CaseCorrectionItemJson> = arrayListOf()
        correctionList.forEach { correction ->
            val commentsJsonList: ArrayList<CommentsJson> = arrayListOf()
            // Comments are matched by the correction's caCorrectionsId; corrections without any
            // get an empty list.
            caseCorrectionCommentsMap[correction.caCorrectionsId]?.forEach {
                commentsJsonList.add(
                    CommentsJson(
                        user = it.createdByLoginId,
                        comment = it.commentText,
                        id = it.caCorrCommentId,
                        status = ChildAttributeStatus.SYNCED.toString(),
                        time = it.dateCreated?.let { iso8601TimestampToLocalDateTimeString(it) },
                        parentCommentId = it.parentCommentId
                    )
                )
            }
            // A null correction id becomes getLongOrDefault's default, and a null description
            // becomes getStringOrDefault's default.
            checklistJsonList.add(
                CaseCorrectionItemJson(
                    correctionId = ValueUtils.getLongOrDefault(correction.caCorrectionsId),
                    correctionDesc = StringUtils.getStringOrDefault(correction.corrDesc),
                    statusId = correction.corrStatusId,
                    correctionText = correction.corrText,
                    comments = commentsJsonList,
                    status = "SYNCED"
                )
            )
        }
        val checklistJsonElement =
            json.encodeToJsonElement(
                ListSerializer(CaseCorrectionItemJson.serializer()),
                checklistJsonList
            )
        DomainItemDataHelper.setValueForKey("cw_checklist_json", checklistJsonElement, domainItem.values_json)
    }

    /**
     * Task comments use the same cw_comments_json key as case comments and replace any earlier
     * value; a null list stores an empty array.
     */
    private fun setCaseTaskComments(
        domainItem: DomainItem,
        commentList: List<CaTaskCommentsItemBase>?
    ) {
        val commentsJsonList: ArrayList<CommentsJson> = arrayListOf()
        commentList?.forEach {
            commentsJsonList.add(
                CommentsJson(
                    user = it.createdByLoginId,
                    comment = it.commentText,
                    id = it.caTaskCommentId,
                    status = ChildAttributeStatus.SYNCED.toString(),
                    time = it.dateCreated?.let { iso8601TimestampToLocalDateTimeString(it) },
                    parentCommentId = it.parentCommentId
                )
            )
        }
        // Encoded as a JSON array in the same shape as the case comments.
        val commentJsonElement =
            json.encodeToJsonElement(ListSerializer(CommentsJson.serializer()), commentsJsonList)
        DomainItemDataHelper.setValueForKey("cw_comments_json", commentJsonElement, domainItem.values_json)
    }

    /**
     * Deletes stored asset children linked under assetToInspectAttribute whose asset no longer
     * appears in caseAddressList for their case. queryId decides which parents are examined.
     * Children are then compared by entityUid and entityType.
     */
    private fun validateAndRemoveCaseAddresses(
        caseAddressList: List<CaAddressItemBase>,
        assetToInspectAttribute: String,
        queryId: Int?,
    ) {
        // Every relationship under the attribute, across all parents; the list is narrowed below.
        var domainItemRelationshipList =
            workDatabase.domainItemRelationshipQueries.findChildIdsByParentAttributeDefinitionId(
                listOf(assetToInspectAttribute)
            ).executeAsList()

        val parentDomainItemList =
            workDatabase.domainItemQueries
                .findByInternalIds(domainItemRelationshipList.map { it.parentDomainItem })
                .executeAsList()
        // With a queryId, only parents whose external id is among that query's stored case results
        // are examined.
        if (queryId != null) {
            val caObjectIdsToBeDeletedList = workDatabase.cWCaseQueryResultsQueries
                .findByQueryId(queryId.toLong()).executeAsList().map {
                    it.caObjectId.toString()
                }
            val localParentDomainItemList = parentDomainItemList
                .filter { parentDomainItem ->
                    parentDomainItem.externaldomainitemid != null &&
                            caObjectIdsToBeDeletedList.any { it == parentDomainItem.externaldomainitemid }
                }
                .map { it.internalid }
            domainItemRelationshipList =
                domainItemRelationshipList.filter { domainItemRelationship ->
                    localParentDomainItemList.contains(
                        domainItemRelationship.parentDomainItem
                    )
                }
        } else {
            // Without a queryId, only COMPLETE parents whose external id appears in no stored
            // query result are examined.
            val caObjectIdsToBeDeletedList = workDatabase.cWCaseQueryResultsQueries
                .selectAll().executeAsList().map { it.caObjectId }
            val localParentDomainItemList = parentDomainItemList
                .filter { it.status == "COMPLETE" }
            val otherUserRelatedCaObjectIdList = localParentDomainItemList
                .filterNot {
                    caObjectIdsToBeDeletedList.contains(
                        ValueUtils.getLongOrDefault(
                            it.externaldomainitemid
                        )
                    )
                }
                .map { it.internalid }
            domainItemRelationshipList =
                domainItemRelationshipList.filter { domainItemRelationship: DomainItemRelationship ->
                    otherUserRelatedCaObjectIdList.contains(domainItemRelationship.parentDomainItem)
                }
        }

        // Children without a case id are grouped under -1 and never removed
        val caObjectIdToChildDomainItemList =
            workDatabase.domainItemQueries
                .findByInternalIds(domainItemRelationshipList.map { it.childDomainItem })
                .executeAsList()
                .groupBy {
                    ValueUtils.getLongOrNull(DomainItemDataHelper.getValueForKey("caObjectId", it.values_json))
                        ?: -1L
                }

        // Incoming addresses are grouped the same way; a case id that does not read as a Long goes
        // under -1.
        val newCaObjectIdToEntityList =
            caseAddressList.groupBy {
                ValueUtils.getLongOrNull(it.caObjectId)
                    ?: -1L
            }

        val deletableIdList: MutableList<Long> = mutableListOf()

        // For each case, a stored child is deleted when no incoming address of that case has the
        // same asset id and type, so a case with no incoming addresses loses all its examined
        // children. For example, stored Pipe/A7 and Pipe/A8 against incoming Pipe/A8 deletes the
        // A7 row.
        caObjectIdToChildDomainItemList.forEach { (caObjectId, childDomainItemList) ->
            if (caObjectId != -1L) {
                val entityList = newCaObjectIdToEntityList[caObjectId] ?: emptyList()

                childDomainItemList.forEach { childDomainItem ->
                    val childAssetId = StringUtils.getStringOrDefault(
                        DomainItemDataHelper.getValueForKey("entityUid", childDomainItem.values_json)
                    )
                    val childAssetType = StringUtils.getStringOrDefault(
                        DomainItemDataHelper.getValueForKey("entityType", childDomainItem.values_json)
                    )
                    if (!entityList.any {
                            it.assetId == childAssetId && it.assetType == childAssetType
                        }) {
                        deletableIdList.add(childDomainItem.internalid)
                    }
                }
            }
        }

        info(LOG_PREFIX, "Case address deletable ids: $deletableIdList")

        // deleteDomainItemTree is only called when something is deletable, and it is passed
        // COMPLETE status.
        if (deletableIdList.isNotEmpty()) {
            workDatabase.deleteDomainItemTree(
                deletableIdList,
                Status.COMPLETE
            )
        }
    }
}
