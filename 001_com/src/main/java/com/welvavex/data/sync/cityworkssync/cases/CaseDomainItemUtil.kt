/*
 * Turns case records fetched from the server (cases, case addresses, tasks, violations,
 * corrections, comments, task results and correction statuses) into local DomainItem rows and
 * DomainItemRelationship links in the work database, plus domain values and Relationship rows in
 * the config database. convertCasesToDomainItems only builds and returns the case items. The
 * address, task and violation converters look up already stored case items as parents, build child
 * items, link them both ways where the needed attribute definitions are cached, and insert
 * everything themselves. So the case items must be persisted before those child converters run.
 * Every builder reuses the internal id of a stored row with the same external id, or draws a new
 * one from Sequence, so a re-sync updates rows instead of duplicating them. The validateAndRemove
 * methods compare stored synced ids with the ids the server sent and delete the missing ones
 * together with their item trees.
 */
package com.welvavex.data.sync.cityworkssync.cases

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
import com.welvavex.data.repository.util.json
import com.welvavex.data.sync.cityworkssync.CASE_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.CASE_TASK_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.CASE_VIOLATION_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.PELNETIX_DEFAULT_SPATIAL_REFERENCE_ID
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
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.StringUtils.Companion.getStringOrDefault
import com.welvavex.kmp.util.StringUtils.Companion.getStringOrNull
import com.welvavex.kmp.util.ValueUtils.Companion.getDoubleOrDefault
import com.welvavex.kmp.util.ValueUtils.Companion.getListOrEmpty
import com.welvavex.kmp.util.ValueUtils.Companion.getLongOrDefault
import com.welvavex.kmp.util.ValueUtils.Companion.getLongOrNull
import com.welvavex.kmp.util.ValueUtils.Companion.isNullOrEmpty
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import com.welvavex.unity.api.model.CaseCorrectionItemJson
import com.welvavex.unity.api.model.CommentsJson
import com.welvavex.work.WorkDatabase
import kotlinx.datetime.Clock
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
 * Attribute definitions are read through configCacheInterface, whose
 * attributeDefinitionsByDomainItemTypeCache is keyed by a pair of domain item type id and a
 * Boolean flag; a lookup that misses in that cache makes the converters below skip links or whole
 * groups rather than fail.
 */
class CaseDomainItemUtil(val credentialsService: CredentialsServiceInterface,
                         val configCache: ConfigCacheInterface,
                         val configCacheInterface: ConfigCacheInterface,
) : CaseDomainItemUtilInterface, DbClient {
    /**
     * Tag passed to every info and debug call in this class so its log lines can be filtered
     * together.
     */
    private val LOG_PREFIX = "CaseDomainUtil"
    /**
     * Both databases come from the injectDB delegate: configDatabase holds the case type and
     * violation type mappings, domain value lists and Relationship rows, while workDatabase holds
     * the domain items and their links.
     */
    private val configDatabase: ConfigDatabase by injectDB()
    private val workDatabase: WorkDatabase by injectDB()

    /**
     * Builds one case DomainItem per input case, in input order, without writing anything; the
     * caller has to insert the returned list. commentMap is keyed by the case id string, and
     * queryId only affects the requires-user-action flag.
     */
    override fun convertCasesToDomainItems(caseList: List<CaObjectItemBase>,
                                           commentMap: Map<String, String>,
                                           queryId: Int?,
                                           relatedBaseUrl: String,
                                           userId: String): List<DomainItem> {
        info(LOG_PREFIX, "Converting cases to domain items: ${caseList.size}")
        val domainItemList = mutableListOf<DomainItem>()
        // Maps each business case type id to the domain item type configured for it; with
        // duplicate case type ids, associate keeps the last row. A case whose type has no mapping
        // gets an empty domain item type id below.
        val businessCaseToDomainItemType =
            configDatabase.cWBusinessCaseLabelQueries.selectAll().executeAsList().associate {
                it.caseTypeId to it.domainItemTypeId
            }

        // Read once before the loop, so only cases stored before this call are matched; two
        // entries with the same id in one batch both miss here and each draws a new sequence
        // value.
        val localCaseList = findAllCases()

        caseList.forEach { caObject ->
            val caObjectIdString = getStringOrDefault(caObject.caObjectId)
            val caXCoordinate = getDoubleOrDefault(caObject.cX)
            val caYCoordinate = getDoubleOrDefault(caObject.cY)
            // The spatial reference id preference is read for every case; when it is unset,
            // PELNETIX_DEFAULT_SPATIAL_REFERENCE_ID is used. The stored Long is narrowed to Int
            // for SpatialReference.create.
            val prefUtils = PrefUtils(global = true)
            val caPelneTixWKID =
                prefUtils.getLongPref("pk_pelnetix_spatial_reference_id", PELNETIX_DEFAULT_SPATIAL_REFERENCE_ID.toLong())

            // The case point is built from cX and cY in that spatial reference; missing
            // coordinates are replaced by getDoubleOrDefault's default rather than skipping the
            // case.
            val caMapGeometry =
                MapGeometry.create(
                    Point(caXCoordinate, caYCoordinate),
                    SpatialReference.create(caPelneTixWKID.toInt())
                )
            val localDomainItem = localCaseList.find {
                it.externaldomainitemid == caObjectIdString
            }

            /* A placeholder creation date is cleared */
            if(caObject.dateCreated == "0001-01-01T00:00:00") {
                caObject.dateCreated = ""
            }
            // Every serialized field of the case becomes a key in values_json; the keys set after
            // this either add new entries or overwrite serialized ones with the same name.
            val valuesMap = Json.encodeToJsonElement(caObject).jsonObject.toMutableMap()
            valuesMap["initiatedBy"] = JsonPrimitive(caObject.createdBy)
            // For case id 42, this yields the configured base URL followed by
            // apps/respond/case/edit/42.
            valuesMap["cw_url"] =
                JsonPrimitive("${UnityApiConfiguration.pelnetixBaseURL}apps/respond/case/edit/$caObjectIdString")
            // Reusing the stored internal id keeps existing relationships pointing at the same row
            // after the returned item is written back.
            val domainItemId = localDomainItem?.internalid ?: Sequence.nextVal
            val domainItemTypeId = businessCaseToDomainItemType[caObject.caseTypeId] ?: ""
            // True only for a case that is new locally while queryId is -1. With queryId -1 and no
            // stored row it is true; with a stored row, or with a null or any other queryId, it is
            // false.
            val requiresUserAction = queryId?.let { it == -1 } == true && localDomainItem == null
            // Positional constructor: the item is marked COMPLETE and SYNCED and carries
            // CASE_RELATED_ITEM_TYPE, which is what findAllCases filters on. The case id string
            // fills several identifier slots, including the external id that later lookups match.
            val domainItem = DomainItem(
                userId, domainItemId, 0L, caMapGeometry?.formatJsonGeometry(), caObjectIdString,
                domainItemTypeId, CaseConfigurations.startStatusId, null, null, null, -1L, caObject.location,
                null, null, null, null, userId, null, null, null, null,
                caObjectIdString, requiresUserAction,
                ValuesJson(valuesMap as MutableMap<String?, JsonElement?>), null, caObject.caseNumber,
                relatedBaseUrl, caObjectIdString, "COMPLETE",
                CASE_RELATED_ITEM_TYPE, null, null, null, null, "SYNCED", true
            )
            // Only cases with null or blank metadata get the generated block, so metadata the
            // server supplies is left untouched.
            if (caObject.metadata.isNullOrBlank()) {
                val platformName = "Acme"
                // The block stores the same case coordinates as both the display x/y and the raw
                // values, and the preference spatial reference id. trimIndent strips the shared
                // indentation before the text is stored.
                DomainItemDataHelper.setValueForKey("metadata", "\n                                        {\n                                            \"x\": $caXCoordinate,\n                                            \"y\": $caYCoordinate,\n                                            \"rawX\": $caXCoordinate,\n                                            \"rawY\": $caYCoordinate,\n                                            \"source\": \"${platformName}_Maintain\",\n                                            \"spatialReference\": $caPelneTixWKID\n                                        }\n                                    "
                    .trimIndent(), domainItem.values_json)
            }

            // Comments are written only when the map has an entry for this case; the joined
            // comment text becomes one entry.
            if (commentMap[caObjectIdString] != null) {
                // setCaseComments replaces cw_comments_json with a one-element list marked SYNCED.
                setCaseComments(domainItem, listOf(commentMap[caObjectIdString]!!))
            }

            domainItemList.add(domainItem)
        }
        return domainItemList
    }

    /**
     * Builds child asset items for the case addresses, links each one to its parent case, removes
     * stored assets that are no longer listed, and inserts the results; nothing is returned.
     */
    override fun convertCaseAddressesToAssociatedAssets(caseAddressList: List<CaAddressItemBase>,
                                                        parentDomainItemList: List<DomainItem>,
                                                        queryId: Int?, userId: String,
    ) {
        info(LOG_PREFIX, "Converting case addresses to associated assets: ${caseAddressList.size}")
        val domainItemList = mutableListOf<DomainItem>()
        // Addresses without both an asset id and an asset type are dropped here, and this filtered
        // list is also what the removal step compares against.
        val filteredEntityList = caseAddressList.filter { !it.assetId.isNullOrBlank() && !it.assetType.isNullOrBlank() }
        // Groups addresses by case id. Each group is skipped when no parent in
        // parentDomainItemList has that case id as server_id, when the parent type has no
        // assetToInspect attribute, or when that attribute has no child type.
        val caObjectIdToCaseAddressList = filteredEntityList.groupBy { it.caObjectId }
        val newDomainItemRelationshipList = mutableListOf<DomainItemRelationship>()
        val assetToInspectAttributeList = mutableListOf<AttributeDefinitionData>()

        caObjectIdToCaseAddressList.forEach { (caObjectId, entityList) ->
            val parentDomainItem = parentDomainItemList.find {
                it.server_id == caObjectId?.toString()
            } ?: return@forEach
            val domainItemTypeId = parentDomainItem.domainitemtype_id
            // The cache key uses the parent's requires_user_action value, with null read as false,
            // so a parent created with the flag set is looked up under a different key than one
            // without it.
            val cacheKey = Pair(parentDomainItem.domainitemtype_id, parentDomainItem.requires_user_action == true)
            val attributeDefinitionMap = configCacheInterface.attributeDefinitionsByDomainItemTypeCache[cacheKey]
            val assetToInspectAttribute = attributeDefinitionMap?.entries
                ?.find { "assetToInspect" == it.value.columnName }?.value
                ?: return@forEach
            // Added before the child type check and once per case group, so the same attribute can
            // appear several times and the removal step then runs once per entry.
            assetToInspectAttributeList.add(assetToInspectAttribute)
            // Only the first configured child type id is used for the asset items.
            val childDomainItemTypeId = ConfigDatabaseUtil.getChildDomainItemTypeIds(
                domainItemTypeId, assetToInspectAttribute.id).firstOrNull()
                ?: return@forEach
            // Every remaining address in the group yields one child item and one parent-to-child
            // link under the assetToInspect attribute, with link type taken from the Null ordinal.
            entityList.forEach { caseAddress ->
                val associatedDomainItem = makeCaseAddressDomainItem(caseAddress, childDomainItemTypeId, parentDomainItem, userId)
                // NewDomainItemRelationship
                newDomainItemRelationshipList.add(
                    DomainItemRelationship(
                        childDomainItem = associatedDomainItem.internalid,
                        linkType = DomainItemRelationshipType.Null.ordinal.toLong(),
                        parentAttributeDefinition = assetToInspectAttribute.id,
                        parentDomainItem = parentDomainItem.internalid,
                        status = "COMPLETE"
                    )
                )
                domainItemList.add(associatedDomainItem)
            }
        }

        // Removal runs before this call's inserts, against the stored children; assets that are
        // still listed survive it and are then updated by the insert below.
        assetToInspectAttributeList.forEach {
            // Remove associated assets that are no longer listed for their case.
            validateAndRemoveCaseAddresses(filteredEntityList, it.id, queryId)
        }

        // Each new or updated asset gets the current epoch seconds as lastSyncedTime, read once
        // per item.
        domainItemList.forEach { domainItem ->
            DomainItemDataHelper.setValueForKey("lastSyncedTime", Clock.System.now().epochSeconds, domainItem.values_json)
        }

        // Items are inserted before the links that refer to their internal ids.
        workDatabase.insertDomainItems(domainItemList)
        workDatabase.insertDomainItemRelationShip(newDomainItemRelationshipList)
    }

    /**
     * Converts case tasks into task items, attaches comments and correction checklists, links each
     * task with its case in both directions, stores results, correction statuses and task types in
     * the config database, then inserts and returns the task items.
     */
    override fun convertCaseTasksToDomainItems(caseCorrectionList: List<CaCorrectionsItemBase>,
                                               caseCorrCommentList: List<CaCorrCommentsItem>,
                                               caseCorrStatusList: List<CaCorrStatusItemBase>,
                                               caseInspectionRequestList: List<CaInspectionRequestItemBase>,
                                               caseTaskList: List<CaTaskItem>,
                                               caseTaskCommentList: List<CaTaskCommentsItemBase>,
                                               caseTaskResultList: List<CaTaskResultsItem>,
                                               queryId: Int?, userId: String,
    ): List<DomainItem> {
        info(LOG_PREFIX, "Converting case tasks to domain items: ${caseTaskList.size}")
        val domainItemList = mutableListOf<DomainItem>()
        // Only stored cases with a non-null externalid can act as parents here.
        val parentDomainItemList = findAllCases().filter { it.externalid != null }
        // Corrections are grouped by task id; a null task id falls under getLongOrDefault's
        // default key.
        val caCaseCorrectionMap = caseCorrectionList.groupBy {
            getLongOrDefault(it.caTaskId)
        }
        val caCaseCorrCommentMap = caseCorrCommentList.groupBy {
            getLongOrDefault(it.caCorrectionsId)
        }
        // Filled below with the formatted comment strings per correction id, and used when
        // building each task's checklist.
        val caCaseCorrCommentsMap = mutableMapOf<Long, List<String>>()

        // Each non-empty comment becomes "By <login> : <local date>" followed by a line break and
        // the text; for login u1 and text Leak this gives "By u1 : <date>" then "Leak". A
        // correction whose comments are all empty still gets an empty list.
        caCaseCorrCommentMap.forEach { (caCaseCorrectionId, caseCorrCommentsList) ->
            val commentList = mutableListOf<String>()
            caseCorrCommentsList.forEach { caseCorrComment ->
                val commentText = getStringOrDefault(caseCorrComment.commentText)
                if (commentText.isNotEmpty()) {
                    val commentCreatedBy =
                        "By ${caseCorrComment.createdByLoginId} : ${caseCorrComment.dateCreated?.iso8601TimestampToLocalDateTimeString()}"
                    commentList.add(
                        "$commentCreatedBy\n$commentText"
                    )
                }
            }

            caCaseCorrCommentsMap[caCaseCorrectionId] = commentList
        }

        // Task comment strings per task id, formatted the same way as the correction comments.
        val caCaseTaskCommentsMap = mutableMapOf<Long, List<String>>()
        val caCaseTaskCommentMap = caseTaskCommentList.groupBy {
            getLongOrDefault(it.caTaskId)
        }
        caCaseTaskCommentMap.forEach { (caCaseTaskId, caseTaskCommentList) ->
            val commentList = mutableListOf<String>()
            // groupBy never yields an empty group, so this check always passes and every task id
            // with any comment row gets an entry, possibly an empty list.
            if (caseTaskCommentList.isNotEmpty()) {
                caseTaskCommentList.forEach { caseTaskComment ->
                    val comment = getStringOrDefault(caseTaskComment.commentText)
                    if (comment.isNotEmpty()) {
                        val commentCreatedBy =
                            "By ${caseTaskComment.createdByLoginId} : ${caseTaskComment.dateCreated?.iso8601TimestampToLocalDateTimeString()}"
                        commentList.add(
                            "$commentCreatedBy\n$comment"
                        )
                    }
                }
                caCaseTaskCommentsMap[caCaseTaskId] = commentList
            }
        }

        // Tasks are processed per case so the parent lookup and the parent's cw_case_tasks
        // attribute are resolved once per case.
        val caObjectIdToCaseTaskList = caseTaskList.groupBy {
            it.caObjectId
        }
        val newDomainItemRelationshipList = mutableListOf<DomainItemRelationship>()

        caObjectIdToCaseTaskList.forEach { (caObjectId, caseTaskList) ->
            val caseDomainItem = parentDomainItemList.find {
                it.server_id == getStringOrNull(caObjectId).toString() }

            // The case's attribute for its task list, looked up under the true flag key; null when
            // there is no parent or no such attribute.
            val caseTaskAttributeDefinition = caseDomainItem?.let { parent ->
                configCacheInterface.attributeDefinitionsByDomainItemTypeCache[Pair(parent.domainitemtype_id, true)]
                    ?.values?.find {
                        "cw_case_tasks" == it.columnName }
            }

            caseTaskList.forEach { caTask ->
                val relatedCaseInspectionRequest =
                    caseInspectionRequestList.find {
                        it.caObjectId == getLongOrDefault(caseDomainItem?.externalid)
                    }
                //CaseTask
                val caseTaskDomainItem = makeCaseTaskDomainItem(
                    caseInspectionRequest = relatedCaseInspectionRequest,
                    caseTask = caTask, domainItemTypeId = CaseTaskConfigurations.caseTaskDomainItemTypeId,
                    parentDomainItem = caseDomainItem, userId = userId
                )
                // The task form's back-reference attribute to its case; when it is missing, the
                // reverse link is still written with a null attribute id.
                val caseAttributeDefinitionForCaseTaskForm =
                    configCacheInterface.attributeDefinitionsByDomainItemTypeCache[Pair(caseTaskDomainItem.domainitemtype_id,true)]?.values?.find { it.columnName == "cw_cases" }
                // Both link directions use the Related ordinal and are written only when the
                // parent and its cw_case_tasks attribute were both found; otherwise the task is
                // stored without links.
                if(caseDomainItem != null && caseTaskAttributeDefinition != null){
                    // NewDomainItemRelationship for case to caseTaskDomainItem
                    newDomainItemRelationshipList.add(
                        DomainItemRelationship(
                            childDomainItem = caseTaskDomainItem.internalid,
                            linkType = DomainItemRelationshipType.Related.ordinal.toLong(),
                            parentAttributeDefinition = caseTaskAttributeDefinition.id,
                            parentDomainItem = caseDomainItem.internalid,
                            status = "COMPLETE"
                        )
                    )
                    //add Relationship for caseTaskDomainitem to case
                    newDomainItemRelationshipList.add(
                        DomainItemRelationship(
                            childDomainItem = caseDomainItem.internalid,
                            linkType = DomainItemRelationshipType.Related.ordinal.toLong(),
                            parentAttributeDefinition = caseAttributeDefinitionForCaseTaskForm?.id,
                            parentDomainItem = caseTaskDomainItem.internalid,
                            status = "COMPLETE"
                        )
                    )

                }
                // Only tasks that have an entry in the task comment map get cw_comments_json set.
                if (caCaseTaskCommentsMap[caTask.caTaskId] != null) {
                    setCaseTaskComments(caseTaskDomainItem, getListOrEmpty(caCaseTaskCommentsMap[caTask.caTaskId]))
                }

                // The checklist is built only when the task has at least one correction.
                if (!isNullOrEmpty(caCaseCorrectionMap[caTask.caTaskId])) {
                    setCaseTaskChecklist(caseTaskDomainItem, getListOrEmpty(caCaseCorrectionMap[caTask.caTaskId]), caCaseCorrCommentsMap)
                }
                domainItemList.add(caseTaskDomainItem)
            }
        }

        info(LOG_PREFIX, "Case task results")
        // Results and correction statuses are stored only when the task form's attributes are
        // cached; the map is indexed here by the keys caTaskId and result, and by
        // ca_corrections_id and corr_status_id further down.
        val caseTaskAttributesMap =
            configCacheInterface.attributeDefinitionsByDomainItemTypeCache[Pair(CaseTaskConfigurations.caseTaskDomainItemTypeId,true)]
        if (caseTaskAttributesMap != null) {
            val caseTaskIdAttributeDefinition = caseTaskAttributesMap["caTaskId"]
            val taskResultAttributeDefinition = caseTaskAttributesMap["result"]
            if (caseTaskIdAttributeDefinition != null && taskResultAttributeDefinition != null) {
                val caseTaskIdAttributeId = caseTaskIdAttributeDefinition.id
                val taskResultAttributeId = taskResultAttributeDefinition.id
                // The result links use the caTaskId attribute id for the id side and the result
                // attribute id for the value side.
                persistCaseTaskResults(caseTaskIdAttributeId, taskResultAttributeId, caseTaskResultList)
            } else {
                warn(
                    "Failed to find caseTaskId and/or caseTaskResult attributes in the cache for case tasks. " +
                            "$caseTaskIdAttributeDefinition $taskResultAttributeDefinition"
                )
            }

            //Corrections Attribute id.
            val correctionsIdAttributeDefinition =
                caseTaskAttributesMap["ca_corrections_id"]
            val correctionStatusIdAttributeDefinition =
                caseTaskAttributesMap["corr_status_id"]

            info(LOG_PREFIX, "Case correction statuses")
            if (correctionsIdAttributeDefinition != null && correctionStatusIdAttributeDefinition != null) {
                val correctionsIdAttributeId = correctionsIdAttributeDefinition.id
                val correctionStatusIdAttributeId = correctionStatusIdAttributeDefinition.id
                // The status links use the ca_corrections_id attribute id for the id side and the
                // corr_status_id attribute id for the value side.
                persistCaseCorrStatuses(correctionsIdAttributeId, correctionStatusIdAttributeId, caseCorrStatusList)
            } else {
                warn(
                    "Failed to find correctionsId and/or correctionStatusId attributes in the cache for case tasks. " + "$correctionsIdAttributeDefinition $correctionStatusIdAttributeDefinition"
                )
            }
        } else {
            warn("Failed to find attribute definitions for case tasks form definition in the cache. DomainItemTypeId: ${CaseTaskConfigurations.caseTaskDomainItemTypeId}")
        }

        //Save the task types as domain values
        val caseTaskTypeDomainItemList = caseTaskList.map {
            ConfigDatabaseUtil.getDomainValue(
                "pelnetix_case_task_type",
                it.taskId.toString(), it.taskDesc,
                keytype = ConfigDatabaseUtil.KeyType.Long.typeId.toLong()
            )
        }
        // The config inserts run in one transaction; the work database inserts after it are
        // separate calls, with the items before the links that refer to them.
        configDatabase.transaction {
            configDatabase.insertDomainValues(caseTaskTypeDomainItemList)
        }
        workDatabase.insertDomainItems(domainItemList)
        workDatabase.insertDomainItemRelationShip(newDomainItemRelationshipList)
        return domainItemList
    }

    /**
     * Converts case violations into violation items linked both ways with their cases, inserts
     * them and returns them; queryId is not read here.
     */
    override fun convertCaseViolationsToDomainItems(caseViolationList: List<CaViolationsItem>,
                                                    queryId: Int?, userId: String,
    ): List<DomainItem> {
        info(LOG_PREFIX, "Converting case violations to domain items: ${caseViolationList.size}")

        // Maps each violation id to its configured domain item type; a violation with no mapping
        // passes null to the builder, which turns it into getStringOrDefault's default.
        val violationIdToDomainItemType =
            configDatabase.cWViolationTypeQueries.selectAll().executeAsList().associate {
                it.violationId to it.domainItemTypeId
            }
        val domainItemList = mutableListOf<DomainItem>()
        // As for tasks, only stored cases with a non-null externalid are candidate parents.
        val parentDomainItemList = findAllCases().filter { it.externalid != null }

        val caObjectIdToCaseViolationList = caseViolationList.groupBy {
            it.caObjectId
        }
        val newDomainItemRelationshipList = mutableListOf<DomainItemRelationship>()
        val caseViolationAttributeList = mutableListOf<AttributeDefinitionData>()

        caObjectIdToCaseViolationList.forEach { (caObjectId, caseViolationList) ->
            val caseDomainItem = parentDomainItemList.find {
                // Here server_id is compared with getStringOrNull's result directly, so a null
                // case id only matches a null server_id.
                it.server_id == getStringOrNull(caObjectId)
            }

            var caseViolationAttributeDefinition: AttributeDefinitionData? = null
            if (caseDomainItem != null) {
                // The violation list attribute is looked up once per case group under the true
                // flag key.
                val caseViolationAttributeCacheKey = Pair(caseDomainItem.domainitemtype_id, true)
                caseViolationAttributeDefinition =
                    configCacheInterface.attributeDefinitionsByDomainItemTypeCache[caseViolationAttributeCacheKey]?.values?.find {
                        "cw_case_violations" == it.columnName
                    }
                caseViolationAttributeDefinition?.let { caseViolationAttributeList.add(it) }
            }

            caseViolationList.forEach { caViolation ->
                val caseViolationDomainItem = makeCaseViolationDomainItem(
                    caViolationsItem = caViolation,
                    domainItemTypeId = violationIdToDomainItemType[getLongOrDefault(caViolation.violationId)],
                    parentDomainItem = caseDomainItem,userId = userId)

                // The violation form's back-reference attribute to its case, looked up under the
                // violation's own type id; it may be null.
                val caseAttributeId =
                    configCacheInterface.attributeDefinitionsByDomainItemTypeCache[Pair(caseViolationDomainItem.domainitemtype_id,true)]?.values?.find { it.columnName == "cw_cases" }

                // Both link directions use the Related ordinal and are written only when the
                // parent and its cw_case_violations attribute were both found.
                if(caseDomainItem != null && caseViolationAttributeDefinition != null){
                    // NewDomainItemRelationship from case to violation
                    newDomainItemRelationshipList.add(
                        DomainItemRelationship(
                            childDomainItem = caseViolationDomainItem.internalid,
                            linkType = DomainItemRelationshipType.Related.ordinal.toLong(),
                            parentAttributeDefinition = caseViolationAttributeDefinition.id,
                            parentDomainItem = caseDomainItem.internalid,
                            status = "COMPLETE"
                        )
                    )
                    newDomainItemRelationshipList.add(
                        DomainItemRelationship(
                            childDomainItem = caseDomainItem.internalid,
                            linkType = DomainItemRelationshipType.Related.ordinal.toLong(),
                            parentAttributeDefinition = caseAttributeId?.id,
                            parentDomainItem = caseViolationDomainItem.internalid,
                            status = "COMPLETE"
                        )
                    )
                }
                domainItemList.add(caseViolationDomainItem)
            }
        }

        // Items are inserted before the links that refer to their internal ids.
        workDatabase.insertDomainItems(domainItemList)
        workDatabase.insertDomainItemRelationShip(newDomainItemRelationshipList)

        return domainItemList
    }

    /**
     * Only cases whose status is COMPLETE are returned, so other stored case rows are neither
     * matched as parents nor treated as existing by the converters.
     */
    override fun findAllCases(): List<DomainItem> =
        workDatabase.domainItemQueries.findByRelatedItemTypeAndStatus(
            relateditemtype = CASE_RELATED_ITEM_TYPE, status = Status.COMPLETE.toString()
        ).executeAsList()

    /**
     * Loads every domain item and filters in memory by related item type, so task rows of any
     * status are included.
     */
    override fun findAllCaseTasks(): List<DomainItem> =
        workDatabase.domainItemQueries.selectAll().executeAsList().filter {
            it.relateditemtype == CASE_TASK_RELATED_ITEM_TYPE
        }

    /**
     * Same in-memory filter as for tasks, applied to the violation related item type.
     */
    override fun findAllCaseViolations(): List<DomainItem> =
        workDatabase.domainItemQueries.selectAll().executeAsList().filter {
            it.relateditemtype == CASE_VIOLATION_RELATED_ITEM_TYPE
        }

    /**
     * Returns the enum constant names of CaseAllAttributes in declaration order.
     */
    override fun getCaseAttributeColumns(): List<String> =
        CaseAllAttributes.values().map { it.name }

    override fun getCaseTaskAttributeColumns(): List<String> =
        CaseTaskAllAttributes.values().map { it.name }

    override fun getCaseViolationAttributeColumns(): List<String> =
        CaseViolationAllAttributes.values().map { it.name }

    /**
     * Deletes stored cases the server no longer reports. With stored ids [1, 2, 3] and server ids
     * [2], cases 1 and 3 are removed; with an empty server list every eligible stored case is
     * removed.
     */
    override fun validateAndRemoveCases(caObjectIdList: List<Long>) {
        val localDomainItemList = findAllCases()

        // UNSYNCED rows and rows whose external id is null or not numeric are never candidates, so
        // they survive every run.
        val localCaObjectIdList = localDomainItemList.filter {
            it.sync_status != "UNSYNCED" && it.externaldomainitemid != null
        }.mapNotNull {
            getLongOrNull(it.externaldomainitemid)
        }
        val deletableCaObjectIdList = if (caObjectIdList.isEmpty()) {
            localCaObjectIdList
        } else {
            localCaObjectIdList.minus(caObjectIdList)
        }

        info(LOG_PREFIX, "Deletable case ids: $deletableCaObjectIdList ")

        if (deletableCaObjectIdList.isNotEmpty()) {
            val deletableParentDomainItemList =
                localDomainItemList.filter {
                    getLongOrNull(it.externaldomainitemid) in deletableCaObjectIdList
                }.map { it.internalid }

            // For each case, activity rows under it are deleted first, then its whole item tree
            // with COMPLETE status.
            deletableParentDomainItemList.forEach {
                workDatabase.domainItemQueries.deletePelnetixActivityByParent(it)
                workDatabase.deleteDomainItemTree(listOf(it), Status.COMPLETE)
            }
        }
    }

    /**
     * Same procedure as validateAndRemoveCases, applied to stored case tasks and the server's task
     * ids; an empty list marks every eligible stored task as deletable.
     */
    override fun validateAndRemoveCaseTasks(caTaskIdList: List<Long>) {
        val localDomainItemList = findAllCaseTasks()

        val localCaTaskIdList = localDomainItemList.filter {
            it.sync_status != "UNSYNCED" && it.externaldomainitemid != null
        }.mapNotNull {
            getLongOrNull(it.externaldomainitemid)
        }
        val deletableCaTaskIdList = if (caTaskIdList.isEmpty()) {
            localCaTaskIdList
        } else {
            localCaTaskIdList.minus(caTaskIdList)
        }

        info(LOG_PREFIX, "Deletable case task ids: $deletableCaTaskIdList ")

        if (deletableCaTaskIdList.isNotEmpty()) {
            val deletableParentDomainItemList =
                localDomainItemList.filter {
                    getLongOrNull(it.externaldomainitemid) in deletableCaTaskIdList
                }.map { it.internalid }

            deletableParentDomainItemList.forEach {
                workDatabase.domainItemQueries.deletePelnetixActivityByParent(it)
                workDatabase.deleteDomainItemTree(listOf(it), Status.COMPLETE)
            }
        }
    }

    /**
     * Same procedure for case violations; converting the server ids to a set only speeds up the
     * minus and does not change the result.
     */
    override fun validateAndRemoveCaseViolations(caViolationIdList: List<Long>) {
        val localDomainItemList = findAllCaseViolations()

        val localCaseViolationIdList = localDomainItemList.filter {
            it.sync_status != "UNSYNCED" && it.externaldomainitemid != null
        }.mapNotNull {
            getLongOrNull(it.externaldomainitemid)
        }
        val deletableCaseViolationIdList = if (caViolationIdList.isEmpty()) {
            localCaseViolationIdList
        } else {
            localCaseViolationIdList.minus(caViolationIdList.toSet())
        }

        info(LOG_PREFIX, "Deletable case violation ids: $deletableCaseViolationIdList ")

        if (deletableCaseViolationIdList.isNotEmpty()) {
            val deletableParentDomainItems = localDomainItemList.filter {
                getLongOrNull(it.externaldomainitemid) in deletableCaseViolationIdList
            }.map { it.internalid }

            deletableParentDomainItems.forEach { domainItemId ->
                workDatabase.domainItemQueries.deletePelnetixActivityByParent(domainItemId)
                workDatabase.deleteDomainItemTree(listOf(domainItemId), Status.COMPLETE)
            }
        }
    }

    /**
     * Joins asset type and id with a slash: type Pipe and id P7 give Pipe/P7, and a null part is
     * written as null.
     */
    private fun getRelatedItemId1(caseAddress: CaAddressItemBase): String {
        val assetType = caseAddress.assetType
        val assetId = caseAddress.assetId
        return "$assetType/$assetId"
    }

    /**
     * Creates or updates the child domainItem for an asset listed in a case address.
     */
    private fun makeCaseAddressDomainItem(caseAddress: CaAddressItemBase, domainItemTypeId: String, parentDomainItem: DomainItem, userId: String): DomainItem {

        // Coordinates come from the address record, while the spatial reference comes from the
        // same global preference the cases use.
        val caXCoordinate = getDoubleOrDefault(caseAddress.xCoord)
        val caYCoordinate = getDoubleOrDefault(caseAddress.yCoord)

        val prefUtils = PrefUtils(global = true)
        val caPelneTixWKID =
            prefUtils.getLongPref("pk_pelnetix_spatial_reference_id", PELNETIX_DEFAULT_SPATIAL_REFERENCE_ID.toLong())
        val caMapGeometry =
            MapGeometry.create(
                Point(caXCoordinate, caYCoordinate),
                SpatialReference.create(caPelneTixWKID.toInt())
            )
        // For type Pipe and id P7, the asset URL is the base URL followed by
        // apps/respond/gis/asset-details?EntityType=Pipe&EntitySids=P7.
        val assetUrl = UnityApiConfiguration.pelnetixBaseURL + "apps/respond/gis/asset-details?EntityType=" +
                caseAddress.assetType + "&EntitySids=" + caseAddress.assetId
        // entityType and entityUid hold the asset type and asset id; they are the keys used both
        // to find the existing child below and to decide deletions in
        // validateAndRemoveCaseAddresses.
        val valuesMap = mutableMapOf<String?, JsonElement?>(
            "caObjectId" to JsonPrimitive(getLongOrDefault(caseAddress.caObjectId)),
            "entitySid" to JsonPrimitive(caseAddress.assetObjectId),
            "entityType" to JsonPrimitive(caseAddress.assetType),
            "entityUid" to JsonPrimitive(caseAddress.assetId),
            "featureId" to JsonPrimitive(caseAddress.featureObjectId),
            "featureType" to JsonPrimitive(caseAddress.featureClass),
            "featureUid" to JsonPrimitive(caseAddress.featureAssetId),
            "cw_url" to JsonPrimitive(assetUrl),
            "parentDomainItemTypeId" to JsonPrimitive(parentDomainItem.domainitemtype_id),
            "ASSET_SYNC_STATUS" to JsonPrimitive("SYNCED")
        )
        debug(LOG_PREFIX, "MakeChildDomainItem CaObjectId - ${caseAddress.caObjectId} - ParentDomainItem $parentDomainItem")

        // Only children of this parent with the GeoServices related item type and the same asset
        // type and asset id count as the existing row, and reusing its internal id keeps current
        // links valid.
        val childDomainItems =
            workDatabase.domainItemQueries.findChildrenByDomainItemId(parentDomainItem.internalid).executeAsList()
        var existingDomainItem: DomainItem? = null
        if (childDomainItems.isNotEmpty()) {
            existingDomainItem = childDomainItems.find {
                (it.relateditemtype == "GeoServices") &&
                    DomainItemDataHelper.getValueForKey("entityType", it.values_json) == caseAddress.assetType &&
                    DomainItemDataHelper.getValueForKey("entityUid", it.values_json) == caseAddress.assetId
            }
        }

        // The composite identifier joins case id, asset type and asset id with colons, for example
        // 42:Pipe:P7, and the status text is COMPLETE with sync status SYNCED.
        return mainDomainItem(
            existingDomainItem?.internalid ?: Sequence.nextVal, 0L, domainItemTypeId, "-1", false,
            "COMPLETE", "SYNCED", userId, caMapGeometry?.formatJsonGeometry(),
            getStringOrDefault(caseAddress.caObjectId), null, null, null, 0L, null, null, null, null, null,
            userId, null, null, null, null, null, ValuesJson(valuesMap), caseAddress.assetType,
            "#${caseAddress.assetId}", caseAddress.featureClass,
            "${caseAddress.caObjectId}:${caseAddress.assetType}:${caseAddress.assetId}", "GeoServices",
            getRelatedItemId1(caseAddress), null, null, null, true
        )
    }

    /**
     * Creates or updates the domainItem for a case task.
     */
        private fun makeCaseTaskDomainItem(caseInspectionRequest: CaInspectionRequestItemBase?,
                                           caseTask: CaTaskItem,
                                           domainItemTypeId: String,
                                           parentDomainItem: DomainItem?,
                                           userId: String
        ): DomainItem {

        // All stored tasks are loaded on every call; tasks built earlier in the same conversion
        // are not stored yet, so a task id repeated in one batch gets two new internal ids.
        val localCaseTaskList = findAllCaseTasks()
        // The task URL points to the edit page of its case, built from the task's caObjectId, not
        // to the task itself.
        val caseTaskUrl = UnityApiConfiguration.pelnetixBaseURL + "apps/respond/case/edit/" + getStringOrDefault(
            caseTask.caObjectId
        )
        val existingDomainItem = localCaseTaskList.find {
            it.externaldomainitemid == getStringOrNull(caseTask.caTaskId)
        }

        // The serialized task fields form the values map; the following keys are set explicitly
        // even when the serialized fields already contain them.
        val valuesMap = Json.encodeToJsonElement(caseTask).jsonObject.toMutableMap()
        valuesMap["caObjectId"] = JsonPrimitive(caseTask.caObjectId)
        valuesMap["caseNumber"] = JsonPrimitive(caseTask.caseNumber)
        valuesMap["caseTypeDesc"] = JsonPrimitive(caseTask.caseTypeDesc)
        valuesMap["caseTypeId"] = JsonPrimitive(caseTask.caseTypeId)
        valuesMap["locationNotes"] = JsonPrimitive(caseTask.locationNotes)
        valuesMap["unit"] = JsonPrimitive(caseTask.unit)
        valuesMap["cw_url"] = JsonPrimitive(caseTaskUrl)
        // The requester fields are added only when an inspection request matched the parent case.
        if (caseInspectionRequest != null) {
            valuesMap["requestedBy"] =
                JsonPrimitive(caseInspectionRequest.requesterName)
            valuesMap["dateAndTime"] =
                JsonPrimitive(caseInspectionRequest.dateCreated)
            valuesMap["phone"] =
                JsonPrimitive(caseInspectionRequest.requesterPhone)
        }
        if(parentDomainItem != null) {
            valuesMap["parentDomainItemTypeId"] =
                JsonPrimitive(parentDomainItem.domainitemtype_id)
        }
        // Geometry and external URL are copied from the parent case, or getStringOrDefault's
        // default when there is no parent; the task starts in the needs-action child status.
        return mainDomainItem(
            existingDomainItem?.internalid ?: Sequence.nextVal, 0L, domainItemTypeId,
            CaseConfigurations.caseChildStatusNeedsAction, false, "COMPLETE", "SYNCED", userId,
            getStringOrDefault(parentDomainItem?.geometry), getStringOrDefault(caseTask.caTaskId),
            null, null, null, 0L, null, null, null, null, null, userId, null, null, null, null,
            getStringOrDefault(caseTask.caTaskId), ValuesJson(valuesMap as MutableMap<String?, JsonElement?>),
            null, caseTask.taskCode, getStringOrDefault(parentDomainItem?.externaldomainitemurl),
            getStringOrDefault(caseTask.caTaskId), CASE_TASK_RELATED_ITEM_TYPE, null, null, null, null, true
        )
    }

    private fun makeCaseViolationDomainItem(caViolationsItem: CaViolationsItem,
                                            domainItemTypeId: String?, parentDomainItem: DomainItem?, userId: String
    ): DomainItem {
        // Like the task builder, this reloads every stored violation per call, so the match only
        // sees rows stored before this conversion.
        val localCaseViolationList = findAllCaseViolations()
        val caseViolationUrl = UnityApiConfiguration.pelnetixBaseURL + "apps/respond/case/edit/" + getStringOrDefault(
            caViolationsItem.caObjectId
        )
        // Matching on the violation id as external id reuses the stored internal id and keeps
        // existing links valid.
        val existingDomainItem = localCaseViolationList.find {
            it.externaldomainitemid == getStringOrNull(caViolationsItem.caViolationId)
        }

        val valuesMap = Json.encodeToJsonElement(caViolationsItem).jsonObject.toMutableMap()
        valuesMap["caObjectId"] = JsonPrimitive(caViolationsItem.caObjectId)
        valuesMap["caseNumber"] = JsonPrimitive(caViolationsItem.caseNumber)
        valuesMap["caseTypeDesc"] = JsonPrimitive(caViolationsItem.caseTypeDesc)
        valuesMap["caseTypeId"] = JsonPrimitive(caViolationsItem.caseTypeId)
        valuesMap["remedialText"] = JsonPrimitive(caViolationsItem.remedialText)
        valuesMap["violationText"] = JsonPrimitive(caViolationsItem.violationText)
        valuesMap["cw_url"] = JsonPrimitive(caseViolationUrl)

        if (parentDomainItem != null) {
            valuesMap["parentDomainItemTypeId"] =
                JsonPrimitive(parentDomainItem.domainitemtype_id)
        }
        // Geometry and external URL are taken from the parent case when there is one; the
        // violation starts in the needs-action child status.
        return mainDomainItem(
            existingDomainItem?.internalid ?: Sequence.nextVal, 0L, getStringOrDefault(domainItemTypeId),
            CaseConfigurations.caseChildStatusNeedsAction, false, "COMPLETE", "SYNCED", userId,
            getStringOrDefault(parentDomainItem?.geometry), getStringOrDefault(caViolationsItem.caViolationId),
            null, null, null, 0L, null, null, null, null, null, userId, null, null, null, null,
            null, ValuesJson(valuesMap as MutableMap<String?, JsonElement?>),
            null, caViolationsItem.violationType, getStringOrDefault(parentDomainItem?.externaldomainitemurl),
            getStringOrDefault(caViolationsItem.caViolationId), CASE_VIOLATION_RELATED_ITEM_TYPE,
            null, null, null, null, true
        )
    }

    /**
     * Stores the correction statuses as domain values and relates each correction id to its status.
     */
    private fun persistCaseCorrStatuses(idAttributeId: String,
                                        statusAttributeId: String,
                                        corrStatusList: List<CaCorrStatusItemBase>,
    ) {

        // An empty status list writes nothing. Every row becomes a domain value keyed by its
        // status id with its description as label, including rows whose ids fall back to
        // getStringOrDefault's default.
        if (corrStatusList.isNotEmpty()) {
                val domainValueList = corrStatusList.map {
                    ConfigDatabaseUtil.getDomainValue(
                        "pelnetix_case_corr_status",
                        getStringOrDefault(it.corrStatusId),
                        getStringOrDefault(it.corrStatusDesc),
                        keytype = ConfigDatabaseUtil.KeyType.Long.typeId.toLong()
                    )
                }
                val relationShipList = mutableListOf<Relationship>()

                // A Relationship pairs the correction id under the id attribute with the status id
                // under the status attribute; rows with a null status id are skipped, and a null
                // correction id is written as an empty string.
                corrStatusList.forEach {
                    it.corrStatusId?.let { corrStatusId ->
                        relationShipList.add(
                            Relationship(
                                Sequence.nextValStr,
                                idAttributeId,
                                it.caCorrectionsId?.toString() ?: "",
                                statusAttributeId,
                                corrStatusId.toString(),
                                null
                            )
                        )
                    }

                }
                configDatabase.insertDomainValues(domainValueList)
                configDatabase.insertRelationShip(relationShipList)
        }
    }

    /**
     * Stores the task results as domain values and relates each task id to its result code.
     */
    private fun persistCaseTaskResults(idAttributeId: String,
                                       resultAttributeId:String, caseTaskResultList: List<CaTaskResultsItem>,
    ) {
        // An empty result list writes nothing; results with a null code produce neither a domain
        // value nor a Relationship.
        if (caseTaskResultList.isNotEmpty()) {
                val domainValueList = caseTaskResultList.map {
                    it.resultCode?.let { code ->
                        ConfigDatabaseUtil.getDomainValue(
                            "city_works_case_task_results",
                            code,
                            it.resultDisplay
                        )
                    }
                }
                val relationShipList = mutableListOf<Relationship>()

                // Each Relationship pairs the task id under the id attribute with the result code
                // under the result attribute, and a null task id is written as an empty string.
                caseTaskResultList.forEach { caseTaskResult ->
                    caseTaskResult.resultCode?.let { resultCode ->
                        relationShipList.add(
                            Relationship(
                                Sequence.nextValStr, idAttributeId,
                                caseTaskResult.caTaskId?.toString() ?: "",
                                resultAttributeId, resultCode, null
                            )
                        )
                    }
                }
                configDatabase.insertDomainValues(domainValueList.filterNotNull())
                configDatabase.insertRelationShip(relationShipList)
        }
    }

    /**
     * Replaces any earlier cw_comments_json value; every comment string becomes one entry marked
     * SYNCED.
     */
    private fun setCaseComments(domainItem: DomainItem, commentList: List<String>) {
        val cwCommentJsonList = commentList.map {comment ->
            CommentsJson(comment = comment, commentStatus = ChildAttributeStatus.SYNCED.toString())
        }
        DomainItemDataHelper.setValueForKey("cw_comments_json", json.encodeToJsonElement(
            ListSerializer(CommentsJson.serializer()), cwCommentJsonList
        ), domainItem.values_json)
    }

    /**
     * Writes cw_checklist_json with one entry per correction, carrying its id, description, status
     * id, text and SYNCED sync status.
     */
    private fun setCaseTaskChecklist(domainItem: DomainItem,
                                     correctionList: List<CaCorrectionsItemBase>,
                                     caseCorrectionCommentsMap: Map<Long, List<String>>,
    ) {
        DomainItemDataHelper.setValueForKey("cw_checklist_json", json.encodeToJsonElement(
            ListSerializer(CaseCorrectionItemJson.serializer()),
            correctionList.map { correction ->
                CaseCorrectionItemJson(
                    caCorrectionsId = getLongOrDefault(correction.caCorrectionsId),
                    corrDesc = getStringOrDefault(correction.corrDesc),
                    corrStatusId = correction.corrStatusId,
                    corrText = correction.corrText,
                    comments = caseCorrectionCommentsMap[correction.caCorrectionsId].orEmpty().filter {corrComment ->
                        corrComment.isNotBlank()
                    }.map {corrComment ->
                        CommentsJson(comment = corrComment, commentStatus = ChildAttributeStatus.SYNCED.toString())
                    },
                    syncStatus = "SYNCED"
                )
            }
        ), domainItem.values_json)
    }

    /**
     * Writes the same cw_comments_json shape as setCaseComments, here for a task item.
     */
    private fun setCaseTaskComments(domainItem: DomainItem, commentList: List<String>) {
        val commentJsonList = commentList.map { comment ->
            CommentsJson(comment = comment, commentStatus = ChildAttributeStatus.SYNCED.toString())
        }
        DomainItemDataHelper.setValueForKey("cw_comments_json", json.encodeToJsonElement(
            ListSerializer(CommentsJson.serializer()), commentJsonList
        ), domainItem.values_json)
    }

    /**
     * Deletes stored asset children under the given attribute whose asset is no longer listed for
     * their case. For a stored child Pipe/P7 under case 42 when the new addresses for 42 list only
     * Pipe/P8, the P7 child is deleted.
     */
    private fun validateAndRemoveCaseAddresses(
        caseAddressList: List<CaAddressItemBase>,
        assetToInspectAttribute: String, queryId: Int?,
    ) {
        // Starts from every stored link under this attribute and loads their parent items, so the
        // scope is narrowed before any child is compared.
        var domainItemRelationshipList =
            workDatabase.domainItemRelationshipQueries.findChildIdsByParentAttributeDefinitionId(
                listOf(assetToInspectAttribute)
            ).executeAsList()


        val parentDomainItemList = workDatabase.domainItemQueries.findByInternalIds(
            domainItemRelationshipList.map { it.parentDomainItem }
        ).executeAsList()

        // With a queryId, only links whose parent's external id appears among that query's stored
        // case results remain in scope.
        if (queryId != null) {
            val caObjectIdsToBeDeletedList = workDatabase.cWCaseQueryResultsQueries
                .findByQueryId(queryId.toLong()).executeAsList().map { it.caObjectId.toString() }

            val localParentDomainItemIds = parentDomainItemList.filter { domainItem ->
                domainItem.externaldomainitemid != null && caObjectIdsToBeDeletedList.any { it == domainItem.externaldomainitemid }
            }.map {
                it.internalid
            }

            domainItemRelationshipList = domainItemRelationshipList.filter { relationship ->
                localParentDomainItemIds.contains(relationship.parentDomainItem)
            }

        } else {
            // Without a queryId, only COMPLETE parents whose external id appears in no stored
            // query result remain in scope.
            val caObjectIdsToBeDeletedList = workDatabase.cWCaseQueryResultsQueries
                .selectAll().executeAsList().map { it.caObjectId }
            val localParentDomainItemList = parentDomainItemList.filter { it.status == "COMPLETE" }
            val otherUserRelatedCaObjectIdList = localParentDomainItemList.filter { domainItem ->
                !caObjectIdsToBeDeletedList.contains(getLongOrDefault(domainItem.externaldomainitemid))

            }.map { it.internalid }
            domainItemRelationshipList = domainItemRelationshipList.filter { relationship ->
                otherUserRelatedCaObjectIdList.contains(relationship.parentDomainItem)
            }
        }

        // Children are grouped by the caObjectId stored in their values; children without a
        // readable one fall under -1 and are never deleted here.
        val caObjectIdToChildDomainItemList = workDatabase.domainItemQueries.findByInternalIds(
            domainItemRelationshipList.map { it.childDomainItem }
        ).executeAsList().groupBy {
            getLongOrNull(DomainItemDataHelper.getValueForKey("caObjectId", it.values_json)) ?: -1L
        }
        val newCaObjectIdToEntityList = caseAddressList.groupBy { getLongOrNull(it.caObjectId) ?: -1L }
        val deletableIdList = mutableListOf<Long>()

        caObjectIdToChildDomainItemList.forEach { (caObjectId, childDomainItemList) ->

            if (caObjectId != -1L) {
                // A case with no new address entries gets an empty list, so all of its in-scope
                // asset children are marked for deletion.
                val entityList = newCaObjectIdToEntityList[caObjectId] ?: emptyList()

                childDomainItemList.forEach childLoop@{ childDomainItem  ->
                    val childAssetId = getStringOrDefault(DomainItemDataHelper.getValueForKey("entityUid", childDomainItem.values_json))
                    val childAssetType = getStringOrDefault(DomainItemDataHelper.getValueForKey("entityType", childDomainItem.values_json))

                    // A child is kept only when an address for the same case has the same asset id
                    // and asset type.
                    if (entityList.find { it.assetId == childAssetId && it.assetType == childAssetType } != null) {
                        return@childLoop
                    }

                    deletableIdList.add(childDomainItem.internalid)
                }

            }

        }

        info(LOG_PREFIX, "Case address deletable ids: $deletableIdList")

        if (deletableIdList.isNotEmpty()) {
            // Each item tree is deleted before the link rows in which that id is the child, so no
            // link is left pointing at the removed item.
            deletableIdList.forEach {
                workDatabase.deleteDomainItemTree(listOf(it), Status.COMPLETE)
                workDatabase.domainItemRelationshipQueries.deleteByChildDomainItem(it)
            }
        }
    }
}
