/*
 * Pushes cases, case violations and case tasks that were created or changed in the local work
 * database to the Pelnetix service, then writes the server's answers back into the same DomainItem
 * rows. The get filters decide what to push: an item with no external id is new, and an UNSYNCED
 * item that has one is an update. Creating a case picks its endpoint from the source type of a
 * related parent item, saves the returned caObjectId as the external id, and then runs updateCase.
 * updateCase sends the fields, moves the case, marks it SYNCED and pushes its assets and comments.
 * Case task updates run the fields, result, comments and checklist corrections in that order, and
 * a non-zero ApiResponse.status counts as a failed call.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.data.WorkDatabaseUtil
import com.welvavex.data.WorkDatabaseUtil.deleteAsset
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.domainitem.DomainItemDataHelper.Companion.get
import com.welvavex.data.repository.domainitem.DomainItemDataHelper.Companion.set
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.CommentsSyncInterface
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.getErrorOrWarningMessages
import com.welvavex.kmp.pelnetix.api.models.ActivityLink
import com.welvavex.kmp.pelnetix.api.models.ActivityLinkActivityType
import com.welvavex.kmp.pelnetix.api.models.ActivityLinkType
import com.welvavex.kmp.pelnetix.api.models.pll.CaObjectItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaViolationsItem
import com.welvavex.kmp.pelnetix.api.models.pll.case_.CaseCreateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.case_.CaseCreateChildApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.case_.CaseCreateFromWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseaddress.CaseAddressAddApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrections.CaseCorrectionsAddCaCorrCommentApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrections.CaseCorrectionsUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectCreateCaseFromServiceRequestApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectMoveApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetask.CaseTaskSetResultApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetask.CaseTaskUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseviolations.CaseViolationsAddApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseviolations.CaseViolationsUpdateApiRequest
import com.welvavex.kmp.util.StringUtils.Companion.getStringOrDefault
import com.welvavex.kmp.util.StringUtils.Companion.getStringOrNull
import com.welvavex.kmp.util.ValueUtils.Companion.getIntOrDefault
import com.welvavex.kmp.util.ValueUtils.Companion.getLongOrDefault
import com.welvavex.kmp.util.ValueUtils.Companion.getLongOrNull
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.unity.api.model.CaseCorrectionItemJson
import com.welvavex.work.WorkDatabase
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import tables.DomainItem
import unnamed.getInitiatedByApp

/**
 * Pushes locally created or edited cases, case violations and case tasks to Pelnetix, then saves
 * them back with the server ids and a SYNCED status. A failed server call only logs and leaves the
 * local item unchanged, so a later push retries it.
 */
class CasePush(
    private val caseDomainItemUtil: CaseDomainItemUtilInterface,
    private val commonUtil: CommonUtilInterface,
    private val commentsSync: CommentsSyncInterface,
    private val configCache: ConfigCacheInterface,
) : CasePushInterface, DbClient {
    /**
     * Tag passed to errorLog so that failures logged by this class can be told apart.
     */
    private val LOG_PREFIX = "CasePush"

    /**
     * Every direct database read and write in this class goes through this database, either
     * through domainItemQueries or through the deleteAsset extension from WorkDatabaseUtil.
     */
    private val workDatabase: WorkDatabase by injectDB()

    /**
     * An item counts as new when it has no Pelnetix id, whatever its sync_status.
     */
    override fun getNewDomainItems(): List<DomainItem> {
        return caseDomainItemUtil.findAllCases().filter { it.externaldomainitemid == null }
    }

    /**
     * Violations follow the same rule as cases: an item with no Pelnetix id has not been created
     * yet, whatever its sync_status.
     */
    override fun getNewViolationDomainItems(): List<DomainItem> {
        return caseDomainItemUtil.findAllCaseViolations()
            .filter { it.externaldomainitemid == null }
    }

    /**
     * An update needs both the UNSYNCED status and an existing Pelnetix id. New items are handled
     * by getNewDomainItems.
     */
    override fun getUpdatedDomainItems(): List<DomainItem> {
        return caseDomainItemUtil.findAllCases().filter {
            it.sync_status == "UNSYNCED" &&
                it.externaldomainitemid != null
        }
    }

    /**
     * This class has no create path for case tasks, so an update filter is the only one it has for
     * them.
     */
    override fun getUpdatedDomainItemsForCaseTask(): List<DomainItem> {
        return caseDomainItemUtil.findAllCaseTasks().filter {
            it.sync_status == "UNSYNCED" &&
                it.externaldomainitemid != null
        }
    }

    /**
     * Same filter as getUpdatedDomainItems, applied to case violations.
     */
    override fun getUpdatedDomainItemsForCaseViolation(): List<DomainItem> {
        return caseDomainItemUtil.findAllCaseViolations().filter {
            it.sync_status == "UNSYNCED" &&
                it.externaldomainitemid != null
        }
    }

    /**
     * Creates the case on Pelnetix and saves the server id on the local row. It then runs
     * updateCase on the saved copy, so the fields the create request does not carry (caseName,
     * caseStatusId), the coordinate move, the assets and the comments also reach the server.
     */
    override suspend fun pushNewCaseAndUpdateLocal(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem,
    ) {
        // A null result, either a failed create or a response with no value, ends the push without
        // writing anything. The item then still has no external id, and getNewDomainItems returns
        // it again.
        val caseCreateResponse = createCase(pelnetixService, domainItem) ?: return

        // Both external ids get the same caObjectId string. A non-null externaldomainitemid is
        // what takes the item out of getNewDomainItems from now on.
        val result = caseCreateResponse.caObjectId.getStringOrDefault()
        // The ByIds endpoint URL is stored as externaldomainitemurl on the row.
        val pelnetixPullFilePath: String =
            UnityApiConfiguration.pelnetixBaseURL + "Services/PLL/CaseObject/ByIds"

        val updatedDomainItem = domainItem.copy(
            externalid = result,
            externaldomainitemid = caseCreateResponse.caObjectId.getStringOrDefault(),
            externaldomainitemurl = pelnetixPullFilePath
        )

        // updateCase builds its request from the caObjectId field rather than from the external
        // ids, so that field has to be set here before updateCase runs.
        updatedDomainItem.set("caObjectId", caseCreateResponse.caObjectId)
        updatedDomainItem.set("dateCreated", caseCreateResponse.dateCreated)

        // The row is saved before updateCase, so the server id is kept even if the update call
        // that follows fails. In that case the row keeps its current sync_status.
        workDatabase.domainItemQueries.updateOrInsert(updatedDomainItem)
        updateCase(pelnetixService, updatedDomainItem)
    }

    /**
     * Unlike a case, a created violation gets no follow-up update call, and its sync_status is
     * left as it was.
     */
    override suspend fun pushNewCaseViolationAndUpdateLocal(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem,
    ) {
        // On a null response nothing is written, so the violation still has no external id and is
        // tried again as new.
        val caseCreateResponse = createViolationCase(pelnetixService, domainItem)
        if (caseCreateResponse != null) {
            val result = caseCreateResponse.caViolationId.getStringOrDefault()
            val pelnetixPullFilePath: String =
                UnityApiConfiguration.pelnetixBaseURL + "Services/PLL/CaseViolations/ByIds"

            val updatedDomainItem = domainItem.copy(
                externalid = result,
                externaldomainitemid = caseCreateResponse.caViolationId.getStringOrDefault(),
                externaldomainitemurl = pelnetixPullFilePath
            )
            // The violation row's caObjectId field is overwritten with the caObjectId that the
            // server returned for the violation.
            updatedDomainItem.set("caObjectId", caseCreateResponse.caObjectId)
            workDatabase.domainItemQueries.updateOrInsert(updatedDomainItem)
        }
    }

    /**
     * Sends the case fields, then the coordinates, then marks the row SYNCED and pushes new assets
     * and comments. Only a failed field update stops this chain; a failed move is logged and the
     * row is still marked SYNCED.
     */
    override suspend fun updateCase(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem,
    ) {
        // acceptedBy and caObjectId use defaulted getters, so a missing value is sent as the
        // getter's default. The other fields are sent as null when missing.
        val casePutAcceptRejectModel = CaseObjectUpdateApiRequest(
            acceptedby = domainItem.get("acceptedBy").getLongOrDefault(),
            assignedto = domainItem.get("caseAssignedTo").getLongOrNull(),
            caobjectid = domainItem.get("caObjectId").getLongOrDefault(),
            casetitle = domainItem.get("caseName").getStringOrNull(),
            casestatusid = domainItem.get("caseStatusId").getLongOrNull(),
            location = domainItem.get("location").getStringOrNull()
        )

        val result = pelnetixService.updateCase(casePutAcceptRejectModel)

        if (result.status != 0) {
            errorLog(LOG_PREFIX, "Failed to update case: ${result.getErrorOrWarningMessages()}")
            return
        }

        // check if geometry exists, and convert to Pelnetix grid
        val pelnetixGeometryInfo: MapGeometry? =
            commonUtil.getPelnetixProjectedGeometry(domainItem)
        // No move request is sent when the item has no projected geometry.
        if (pelnetixGeometryInfo != null) {
            // The move takes its id from externaldomainitemid, while the field update above used
            // the caObjectId field; after pushNewCaseAndUpdateLocal both hold the same server id.
            // toInt throws if that string is not numeric.
            val caseMoveModel = CaseObjectMoveApiRequest(
                caobjectid = domainItem.externaldomainitemid?.toInt(),
                srid = pelnetixGeometryInfo.spatialReference.id,
                x = pelnetixGeometryInfo.centre.x,
                y = pelnetixGeometryInfo.centre.y
            )
            val updateCaseCoordinatesResult = pelnetixService.updateCaseCoordinates(caseMoveModel)
            if (updateCaseCoordinatesResult.status != 0) {
                errorLog(LOG_PREFIX, "Failed to move case: ${updateCaseCoordinatesResult.getErrorOrWarningMessages()}")
            }
        }

        // SYNCED is written before the asset and comment pushes. A failure in either of them
        // therefore does not bring the case back into getUpdatedDomainItems.
        val synced = domainItem.copy(sync_status = "SYNCED")
        workDatabase.domainItemQueries.updateOrInsert(synced)

        // The saved copy is passed so that the asset lookup uses the case's internalid and its
        // server id.
        syncCaseAssetTypeAndAssetId(pelnetixService, synced)

        commentsSync.caseCommentsPush(pelnetixService, listOf(synced))
    }

    /**
     * The violation id is read from externalid, which pushNewCaseViolationAndUpdateLocal set to
     * the caViolationId returned by the server.
     */
    override suspend fun updateCaseViolation(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem,
    ) {
        val caseViolationUpdateRequest = CaseViolationsUpdateApiRequest(
            caviolationid = domainItem.externalid.getLongOrDefault(),
            completedby = domainItem.get("completedBy").getLongOrNull(),
            datecompleted = domainItem.get("dateCompleted").getStringOrNull(),
            remedialtext = domainItem.get("remedialText").getStringOrNull(),
            violationtext = domainItem.get("violationText").getStringOrNull()
        )

        val response = pelnetixService.updateCaseViolation(caseViolationUpdateRequest)

        // On failure the row keeps its UNSYNCED status, so getUpdatedDomainItemsForCaseViolation
        // returns it again on the next push.
        if (response.status != 0) {
            errorLog(LOG_PREFIX, "Failed to update case violation: ${response.getErrorOrWarningMessages()}")
        } else {
            val synced = domainItem.copy(sync_status = "SYNCED")
            workDatabase.domainItemQueries.updateOrInsert(synced)
        }
    }

    /**
     * Runs four steps in order: task fields, task result, task comments and checklist corrections.
     * A failure in the first step ends the method. The later steps run after the row has already
     * been saved as SYNCED.
     */
    override suspend fun updateCaseTask(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem,
    ) {
        // The server task id is read once from externalid and is used by both the field update and
        // the result update.
        val caseTaskId = domainItem.externalid.getLongOrDefault()

        val casetasksupdateApiRequest = CaseTaskUpdateApiRequest(
            catasksid = caseTaskId,
            locationnotes = domainItem.get("locationNotes").getStringOrNull(),
            unit = domainItem.get("unit").getStringOrNull()
        )

        val result = pelnetixService.updateCaseTask(casetasksupdateApiRequest)
        if (result.status != 0) {
            errorLog(LOG_PREFIX, "Failed to update case: ${result.getErrorOrWarningMessages()}")
            return
        }

        // The task is marked SYNCED before the result, the comments and the checklist are sent.
        // Their failures do not bring it back into getUpdatedDomainItemsForCaseTask; the checklist
        // tracks its own status for each entry instead.
        val synced = domainItem.copy(sync_status = "SYNCED")
        workDatabase.domainItemQueries.updateOrInsert(synced)

        syncCaseTaskResults(caseTaskId, pelnetixService, synced)

        commentsSync.caseTaskCommentsPush(pelnetixService, listOf(synced))

        // Runs last and gets the SYNCED copy. If it saves, the row it writes keeps sync_status
        // SYNCED and holds the new checklist JSON.
        updateCaseTaskChecklist(pelnetixService, synced)
    }

    /**
     * Finds the items related to the new case and uses the first one as the parent that decides
     * how the case is created. Returns the created case, or null when the response holds no value.
     */
    private suspend fun createCase(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem,
    ): CaObjectItemBase? {
        val parentDomainItemList = workDatabase.domainItemQueries.findPelnetixRelatedChildren(
            domainItem.internalid
        ).executeAsList()

        // Only the first related item counts. With none, parentDomainItem is null and the outer
        // else takes the plain create path.
        val parentDomainItem = parentDomainItemList.firstOrNull()
        val parentDomainItemTypeSource = parentDomainItem?.let {
            configCache.pelnetixDomainItemTypeSourceCache[parentDomainItem.domainitemtype_id]
        }

        // The parent's source type picks the create endpoint. A parent without a Pelnetix id, or
        // an unknown source type, falls back to a plain case create.
        val result = when {
            parentDomainItem?.externaldomainitemid != null -> when (parentDomainItemTypeSource) {
                PelnetixDomainItemSource.PELNETIX_CASE -> {
                    val caseChildCreateModel =
                        makeCaseChildCreateModel(domainItem, parentDomainItem)
                    info("Pelnetix Create CaseFromChildCase Post Model \n " + caseChildCreateModel + " \n")
                    pelnetixService.createCaseChild(caseChildCreateModel)
                }

                // Inspections have no dedicated create endpoint here: the case is created plainly
                // and then linked to the inspection.
                PelnetixDomainItemSource.PELNETIX_INSPECTION -> {
                    createCaseFromInspection(pelnetixService, domainItem, parentDomainItem)
                }

                PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST -> {
                    val caseCreateFromServiceRequestModel =
                        makeCaseFromServiceRequest(domainItem, parentDomainItem)
                    info("Pelnetix Create CaseFromServiceRequest Post Model \n " + caseCreateFromServiceRequestModel + " \n")
                    pelnetixService.createCaseFromServiceRequest(caseCreateFromServiceRequestModel)
                }

                PelnetixDomainItemSource.PELNETIX_WORKORDER -> {
                    val createFromWorkOrderModel =
                        makeCaseFromWorkOrder(domainItem, parentDomainItem)
                    info("Pelnetix Create CaseFromWorkOrder Post Model \n " + createFromWorkOrderModel + " \n")
                    pelnetixService.createCaseFromWorkOrder(createFromWorkOrderModel)
                }

                else -> {
                    val caseCreateModel = makeCaseCreateModel(domainItem)
                    pelnetixService.createCase(caseCreateModel)
                }
            }

            else -> {
                val caseCreateModel = makeCaseCreateModel(domainItem)
                pelnetixService.createCase(caseCreateModel)
            }
        }

        // A failure is only logged. result.value is returned either way, and
        // pushNewCaseAndUpdateLocal treats null as a failed create.
        if (result.status != 0) {
            errorLog(LOG_PREFIX, "Failed to create case: ${result.getErrorOrWarningMessages()}")
        }
        return result.value
    }

    /**
     * Creates a plain case and, only if that succeeds, adds a Related activity link from the new
     * case to the parent inspection. The create response is returned unchanged, so a failed link
     * does not stop the case from being saved locally.
     */
    private suspend fun createCaseFromInspection(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem,
        parentDomainItem: DomainItem
    ): ApiResponse<CaObjectItemBase> {

        val caseCreateModel = makeCaseCreateModel(domainItem)
        info("Pelnetix Create CaseFromInspection Post Model \n " + caseCreateModel + " \n")
        val createCaseFromInspectionResult = pelnetixService.createCase(caseCreateModel)

        if (createCaseFromInspectionResult.status != 0) {
            return createCaseFromInspectionResult
        }

        // The source is the new case, by its returned caObjectId, and the destination is the
        // inspection, by the parent's externaldomainitemid. Both are converted with
        // getIntOrDefault.
        val createCaseInspectionLinkModel =
            ActivityLink(
                sourceSid = createCaseFromInspectionResult.value?.caObjectId.getIntOrDefault(),
                sourceType = ActivityLinkActivityType.Case,
                linkType = ActivityLinkType.Related,
                destSid = parentDomainItem.externaldomainitemid.getIntOrDefault(),
                destType = ActivityLinkActivityType.Inspection
            )
        // The link response is passed to info for logging; its status is not checked.
        val activityLinkResult = pelnetixService.addActivityLinks(createCaseInspectionLinkModel)
        info("Pelnetix Add Activity Link Model \n " + activityLinkResult + " \n")

        return createCaseFromInspectionResult
    }

    /**
     * Works like createCase for violations: it logs a non-zero status and returns whatever value
     * the response holds.
     */
    private suspend fun createViolationCase(
        pelnetixService: PelnetixServiceInterface, domainItem: DomainItem
    ): CaViolationsItem? {
        val caseViolationCreateModel =
            makeCaseViolationCreateModel(domainItem)
        val result = pelnetixService.addCaseViolation(caseViolationCreateModel)
        if (result.status != 0) {
            errorLog(LOG_PREFIX, "Failed to create case violation: ${result.getErrorOrWarningMessages()}")
        }
        return result.value
    }

    /**
     * Used by the plain create path, the fallback for an unknown source type and the inspection
     * path. x and y are the centre of the item's projected geometry, and both are null when it has
     * none.
     */
    private fun makeCaseCreateModel(currentDomainItem: DomainItem): CaseCreateApiRequest {
        val pelnetixGeometryInfo: MapGeometry? =
            commonUtil.getPelnetixProjectedGeometry(currentDomainItem)

        return CaseCreateApiRequest(
            acceptedby = currentDomainItem.get("acceptedBy").getLongOrNull(),
            assignedto = currentDomainItem.get("caseAssignedTo").getLongOrNull(),
            casetypeid = currentDomainItem.get("caseTypeId").getLongOrNull(),
            initiatedby = getInitiatedByApp,
            location = currentDomainItem.get("location").getStringOrNull(),
            subtypeid = currentDomainItem.get("subTypeId").getLongOrNull(),
            x = pelnetixGeometryInfo?.centre?.x,
            y = pelnetixGeometryInfo?.centre?.y
        )
    }

    /**
     * Used when the parent is a Pelnetix case. parentobjectid comes from the parent's caObjectId
     * field, and caseid comes from the new item's busCaseId.
     */
    private fun makeCaseChildCreateModel(
        newDomainItem: DomainItem,
        parentDomainItem: DomainItem,
    ): CaseCreateChildApiRequest {
        val pelnetixGeometryInfo: MapGeometry? =
            commonUtil.getPelnetixProjectedGeometry(newDomainItem)

        return CaseCreateChildApiRequest(
            acceptedby = newDomainItem.get("acceptedBy").getLongOrNull(),
            caseid = newDomainItem.get("busCaseId").getLongOrNull(),
            location = newDomainItem.get("location").getStringOrNull(),
            parentobjectid = parentDomainItem.get("caObjectId").getLongOrNull(),
            x = pelnetixGeometryInfo?.centre?.x,
            y = pelnetixGeometryInfo?.centre?.y
        )
    }

    /**
     * Used for a service request parent. The case type is read as a string and converted with
     * toLong, which throws on a non-numeric value, while subTypeId goes through getLongOrNull.
     */
    private fun makeCaseFromServiceRequest(
        currentDomainItem: DomainItem,
        relatedParentDomainItem: DomainItem,
    ): CaseObjectCreateCaseFromServiceRequestApiRequest {

        return CaseObjectCreateCaseFromServiceRequestApiRequest(
            casetypeid = currentDomainItem.get("caseTypeId").getStringOrNull()?.toLong(),
            initiatedby = getInitiatedByApp,
            requestid = relatedParentDomainItem.get("requestId").getLongOrNull(),
            subtypeid = currentDomainItem.get("subTypeId").getLongOrNull()

        )
    }

    /**
     * Used for a work order parent. The work order id is sent as a string read from the parent's
     * workOrderId field, and casetypeid uses the same toLong conversion as the service request
     * model.
     */
    private fun makeCaseFromWorkOrder(
        currentDomainItem: DomainItem,
        relatedParentDomainItem: DomainItem,
    ): CaseCreateFromWorkOrderApiRequest {

        return CaseCreateFromWorkOrderApiRequest(
            casetypeid = currentDomainItem.get("caseTypeId").getStringOrNull()?.toLong(),
            initiatedby = getInitiatedByApp,
            subtypeid = currentDomainItem.get("subTypeId").getLongOrNull(),
            workorderid = relatedParentDomainItem.get("workOrderId").getStringOrNull()

        )
    }

    /**
     * The violation's own caObjectId field ties it to its case on the server.
     */
    private fun makeCaseViolationCreateModel(currentDomainItem: DomainItem): CaseViolationsAddApiRequest {
        return CaseViolationsAddApiRequest(
            caobjectid = currentDomainItem.get("caObjectId").getLongOrNull(),
            dateissued = currentDomainItem.get("dateIssued").getStringOrNull(),
            remedialtext = currentDomainItem.get("remedialText").getStringOrNull(),
            violationid = currentDomainItem.get("violationId").getLongOrNull(),
            violationtext = currentDomainItem.get("violationText").getStringOrNull()
        )
    }

    /**
     * Sends each newly added GeoServices asset of the case to Pelnetix as a case address. Assets
     * with an empty entityUid are skipped without a call.
     */
    private suspend fun syncCaseAssetTypeAndAssetId(
        pelnetixService: PelnetixServiceInterface,
        parentDomainItem: DomainItem,
    ) {
        // Only children whose relateditemtype is GeoServices are treated as case assets here.
        val childDomainItemList = workDatabase.domainItemQueries.findChildrenByDomainItemId(
            parentDomainItem.internalid
        ).executeAsList()
            .filter { it.relateditemtype == "GeoServices" }

        // ADDED and ADDED_UNSYNCED both mean the asset is not on the server yet. Assets already
        // marked SYNCED are skipped.
        val newChildDomainItemList = childDomainItemList.filter {
            ((it.get("ASSET_SYNC_STATUS") == "ADDED") ||
                    (it.get("ASSET_SYNC_STATUS") == "ADDED_UNSYNCED"))
        }

        for (childDomainItem in newChildDomainItemList) {
            // An asset whose uid is empty is not sent and keeps its ADDED status, so it is checked
            // again whenever the case is updated.
            val assetUid = childDomainItem.get("entityUid").getStringOrDefault()
            // x and y come from the asset's own geometry, not from the case's.
            val pelnetixGeometryInfo: MapGeometry? =
                commonUtil.getPelnetixProjectedGeometry(childDomainItem)

            if (assetUid.isNotEmpty()) {
                val caseAddressAddApiRequest = CaseAddressAddApiRequest(
                    assetuid = assetUid,
                    entitysid = childDomainItem.get("entitySid").getLongOrDefault(),
                    entitytype = childDomainItem.get("entityType").getStringOrDefault(),
                    caobjectid = parentDomainItem.externaldomainitemid.getLongOrDefault(),
                    featureid = childDomainItem.get("featureId").getLongOrDefault(),
                    featuretype = childDomainItem.get("featureType").getStringOrDefault(),
                    featureuid = childDomainItem.get("featureUid").getStringOrDefault(),
                    x = pelnetixGeometryInfo?.centre?.x,
                    y = pelnetixGeometryInfo?.centre?.y
                )
                val result = pelnetixService.addCaseAddress(caseAddressAddApiRequest)

                // Status 0 with the added address returned is a success. The asset is marked
                // SYNCED so it is not sent again.
                if (result.status == 0 && result.value != null) {
                    childDomainItem.set("ASSET_SYNC_STATUS", "SYNCED")
                    workDatabase.domainItemQueries.updateOrInsert(childDomainItem)
                    continue
                }

                // Status 0 with no returned value is treated as an asset Pelnetix could not
                // resolve. The local asset is deleted so it is not sent again.
                if (result.status == 0) {
                    errorLog(LOG_PREFIX, "Could not find EntityType/EntityUid with " +
                            caseAddressAddApiRequest.entitytype + "/" + caseAddressAddApiRequest.assetuid +
                            " for Case " + parentDomainItem.externaldomainitemid)
                    workDatabase.deleteAsset(childDomainItem.internalid)
                    continue
                }

                // For any non-zero status the asset keeps its status, so the address is tried
                // again the next time updateCase runs for this case.
                errorLog(LOG_PREFIX, "Failed to add case address: ${result.getErrorOrWarningMessages()}")
            }
        }
    }

    /**
     * Sends the task's result field. A failure is only logged, and because the task row is already
     * SYNCED at this point, a later push does not resend the result unless the task becomes
     * UNSYNCED again.
     */
    private suspend fun syncCaseTaskResults(
        caseTaskId: Long,
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    ) {
        val model = CaseTaskSetResultApiRequest(
            catasksid = caseTaskId,
            result = domainItem.get("result").getStringOrNull(),
        )
        val result = pelnetixService.updateCaseTaskResult(model)
        if (result.status != 0) {
            errorLog(LOG_PREFIX, "Failed to set case task result: ${result.getErrorOrWarningMessages()}")
        }
    }

    /**
     * Updates the case task checklist information and saves changes to the database if needed.
     *
     * @param pelnetixService The PelnetixService interface to perform update operations.
     * @param domainItem The DomainItem containing the case object and checklist information.
     */
    private suspend fun updateCaseTaskChecklist(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    ) {
        // Initialize a flag to track checklist status changes
        var checkListStatusChanged = false

        // Extract the case checklist JSON from the DomainItem
        val caseCorrectionJsonString = domainItem.get("cw_checklist_json").getStringOrNull() ?: return
        // caObjectId is read once and used for every correction comment below. The decode that
        // follows throws on malformed JSON, which ends the method with the task row already saved
        // as SYNCED.
        val caObjectId: Long = domainItem.get("caObjectId").getLongOrDefault()
        // Deserialize the JSON string into a list of CaseCorrectionItemJson objects
        val caseCorrectionList: List<CaseCorrectionItemJson> = Json.Default.decodeFromString(
            ListSerializer(CaseCorrectionItemJson.serializer()), caseCorrectionJsonString
        )

        // Loop through each CaseCorrectionItemJson in the list
        caseCorrectionList.forEach { caseCorrectionItem ->
            // Check if the sync status is EDITED
            if (caseCorrectionItem.syncStatus == "EDITED") {
                // Create a CaseCorrectionsUpdateApiRequest object and call updateCaseCorrection
                val caseCorrectionsUpdateApiRequest = CaseCorrectionsUpdateApiRequest(
                    cacorrectionsid = caseCorrectionItem.caCorrectionsId,
                    corrstatusid = caseCorrectionItem.corrStatusId,
                )

                // Only corrections whose status was EDITED are sent, and only their status id.
                // Comments under any other correction are not pushed by this method.
                val updateCaseCorrectionResult = pelnetixService.updateCaseCorrection(caseCorrectionsUpdateApiRequest)
                if (updateCaseCorrectionResult.status != 0) {
                    errorLog(LOG_PREFIX, "Failed to update case correction: ${updateCaseCorrectionResult.getErrorOrWarningMessages()}")
                } else {
                    // Update the sync status to SYNCED after successful update
                    caseCorrectionItem.apply { syncStatus = "SYNCED" }
                    // Only the decoded list object changes here; the change reaches the database
                    // when the list is encoded again at the end.
                    checkListStatusChanged = true
                }

                // Continue processing the comments associated with this correction.
                // This ensures the status is updated on Pelnetix first, then comments are synced.
                val finalCommentsList = caseCorrectionItem.comments
                // Comments are processed even when the correction update above failed, because
                // this block does not depend on that result.
                if (finalCommentsList != null) {
                    // Comments are split into top-level comments and replies so that parents are
                    // sent first. Comments not in ADDED status are left out of both lists.
                    val parentComments = finalCommentsList.filter {
                        it.commentStatus == "ADDED" && it.parentCommentId == null
                    }
                    val replies = finalCommentsList.filter {
                        it.commentStatus == "ADDED" && it.parentCommentId != null
                    }

                    if (replies.isNotEmpty() || parentComments.isNotEmpty()) {
                        // 1. Sync parents first and track their successful IDs
                        val parentIdMapping = mutableMapOf<Long, Long>()
                        // A parent that fails is recorded here and not in parentIdMapping, so its
                        // replies are held back below.
                        val failedParentIds = mutableSetOf<Long>()
                        parentComments.forEach { parentComment ->
                            val oldCommentId = parentComment.commentId.getLongOrDefault()
                            val addCaCorrCommentApiRequest = CaseCorrectionsAddCaCorrCommentApiRequest(
                                caobjectid = caObjectId,
                                cacorrectionsid = caseCorrectionItem.caCorrectionsId,
                                comment = parentComment.comment.getStringOrNull(),
                                parentcommentid = parentComment.parentCommentId,
                            )
                            val saveCommentResponse = pelnetixService.addCaseCorrectionComment(addCaCorrCommentApiRequest)
                            if (saveCommentResponse.status != 0) {
                                // Keep "ADDED" status so parent can be retried together with its reply
                                if (oldCommentId != 0L) failedParentIds.add(oldCommentId)
                                errorLog(LOG_PREFIX, "Failed to update case correction comment: ${saveCommentResponse.getErrorOrWarningMessages()}")
                            } else {
                                // Maps the local parent id to the id Pelnetix assigned. For
                                // example, local parent 5 saved as 812 gives {5 → 812}, and a
                                // reply whose parentCommentId is 5 is then sent, and stored, with
                                // 812.
                                if (oldCommentId != 0L) parentIdMapping[oldCommentId] = saveCommentResponse.value?.caCorrCommentId.getLongOrDefault()
                                parentComment.apply { commentStatus = "SYNCED" }
                                checkListStatusChanged = true
                            }
                        }

                        // 2. Sync replies using the updated IDs
                        replies.forEach { replyComment ->
                            val originalParentId = replyComment.parentCommentId.getLongOrDefault()

                            // A reply whose parent failed in this run must not be sent, or it
                            // would point at a parent id Pelnetix does not know.
                            if (originalParentId != 0L && originalParentId in failedParentIds) {
                                // The skipped reply keeps its ADDED status and its local parent
                                // id, so it stays paired with its still-ADDED parent in the
                                // checklist.
                                errorLog(LOG_PREFIX, "Skipping reply - parent comment failed to sync")
                                return@forEach
                            }

                            // Map local parent ID to Pelnetix-assigned parent ID
                            if (originalParentId != 0L && parentIdMapping.containsKey(originalParentId)) {
                                // The reply object itself is changed, so the server's parent id is
                                // what gets saved if the checklist is written back, even if
                                // sending this reply then fails. A reply whose parent was synced
                                // in an earlier run is sent with its stored parentCommentId
                                // unchanged.
                                replyComment.parentCommentId = parentIdMapping[originalParentId]
                            }
                            // The request is built after the remap, so parentcommentid carries the
                            // server id whenever this run synced the parent.
                            val addCaCorrCommentApiRequest = CaseCorrectionsAddCaCorrCommentApiRequest(
                                caobjectid = caObjectId,
                                cacorrectionsid = caseCorrectionItem.caCorrectionsId,
                                comment = replyComment.comment.getStringOrNull(),
                                parentcommentid = replyComment.parentCommentId,
                            )
                            val saveCommentResponse = pelnetixService.addCaseCorrectionComment(addCaCorrCommentApiRequest)
                            if (saveCommentResponse.status != 0) {
                                errorLog(LOG_PREFIX, "Failed to update case correction comment: ${saveCommentResponse.getErrorOrWarningMessages()}")
                            } else {
                                replyComment.apply { commentStatus = "SYNCED" }
                                checkListStatusChanged = true
                            }
                        }
                    }
                }
            }
        }

        // If the checklist status has changed, update the domainItem's JSON and save it to the database
        if (checkListStatusChanged) {
            // Serialize the updated case correction list back to JSON
            val updatedCaseCorrectionJson = Json.Default.encodeToString(
                ListSerializer(CaseCorrectionItemJson.serializer()), caseCorrectionList
            )

            // Create an updated DomainItem with the new checklist JSON and save it to the database
            val updatedDomainItemChecklist: DomainItem =
                domainItem.copy().apply { set("cw_checklist_json", updatedCaseCorrectionJson) }
            // The checklist is saved only when at least one correction or comment reached the
            // server. copy() starts from the SYNCED task row, so that status is kept.
            workDatabase.domainItemQueries.updateOrInsert(updatedDomainItemChecklist)
        }
    }
}
