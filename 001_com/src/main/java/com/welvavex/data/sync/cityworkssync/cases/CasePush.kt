/*
 * Pushes locally edited cases, case tasks, violations, linked map assets, checklist corrections
 * and comments to the Pelnetix service, then records the outcome in the local work database. The
 * getter methods pick the work. Records without an external id are new. Records with an external
 * id and an UNSYNCED status are updates. A new case is created, saved with its server ids and then
 * passed through updateCase, which sends its attributes, then its geometry, marks it SYNCED and
 * pushes its assets and comments. The server reports success as status zero; when a record's
 * primary update fails, it is left as it was, so the getters still select it.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.data.WorkDatabaseUtil
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.CommentsSyncInterface
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.errorOrWarningMessages
import com.welvavex.kmp.pelnetix.api.models.pll.CaObjectItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.case_.CaseCreateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseaddress.CaseAddressAddApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrections.CaseCorrectionsUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectMoveApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetask.CaseTaskSetResultApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetask.CaseTaskUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseviolations.CaseViolationsUpdateApiRequest
import com.welvavex.kmp.util.StringUtils
import com.welvavex.kmp.util.ValueUtils
import com.welvavex.kmp.util.errorLog
import com.welvavex.unity.api.model.CaseCorrectionItemJson
import com.welvavex.work.WorkDatabase
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import tables.DomainItem
import unnamed.getInitiatedByApp

/**
 * CasePush is an implementation of the CasePushInterface
 * To sync case data with Pelnetix Server
 *
 */
class CasePush(
    private val caseDomainItemUtil: CaseDomainItemUtilInterface,
    private val commonUtil: CommonUtilInterface,
    private val commentsSync: CommentsSyncInterface,
) : CasePushInterface, DbClient {

    private val LOG_PREFIX: String = "CasePush"

    /**
     * Injected work database. Each successful step saves through domainItemQueries.updateOrInsert,
     * so later getter calls see the new sync_status.
     */
    private val workDatabase: WorkDatabase by injectDB()

    /**
     * A case counts as new only by its missing external id, whatever its sync_status. Once
     * pushNewCaseAndUpdateLocal stores the server id, the case drops out of this list.
     */
    override fun getNewDomainItems(): List<DomainItem> {
        return caseDomainItemUtil.findAllCases().filter {
            it.externaldomainitemid == null
        }
    }

    /**
     * Selects cases the server already knows that have pending edits. An item with sync_status
     * "UNSYNCED" and externaldomainitemid "42" is returned; the same item with a null id is left
     * to getNewDomainItems.
     */
    override fun getUpdatedDomainItems(): List<DomainItem> {
        return caseDomainItemUtil.findAllCases().filter {
            it.sync_status == "UNSYNCED" &&
                    it.externaldomainitemid != null
        }
    }

    /**
     * Applies the same UNSYNCED-and-has-external-id rule to case tasks.
     */
    override fun getUpdatedDomainItemsForCaseTask(): List<DomainItem> {
        return caseDomainItemUtil.findAllCaseTasks().filter {
            it.sync_status == "UNSYNCED" &&
                    it.externaldomainitemid != null
        }
    }

    /**
     * Applies the same UNSYNCED-and-has-external-id rule to case violations.
     */
    override fun getUpdatedDomainItemsForCaseViolation(): List<DomainItem> {
        return caseDomainItemUtil.findAllCaseViolations().filter {
            it.sync_status == "UNSYNCED" &&
                    it.externaldomainitemid != null
        }
    }

    /**
     * Creates a new case
     * Update case is a two part process - first create with limited
     * information and then update to set more properties
     * Because of this the first part only needs to happen once for a newly created item
     * If it fails nothing will happen and the update won't happen
     * If it succeeds the local record will be updated and the subsequent
     * update will be requested
     */
    override suspend fun pushNewCaseAndUpdateLocal(pelnetixService: PelnetixServiceInterface, domainItem: DomainItem) {
        // createCase returns the response value whatever the status, so this branch runs only when
        // the server sent back a case object.
        val response = createCase(pelnetixService, domainItem)
        if (response != null) {
            // The copy stores the server caObjectId as both external ids, which removes the case
            // from getNewDomainItems. It also points requesturl at the CaseObject ByIds path under
            // the configured base URL.
            val domainItemCopy = domainItem.copy(
                externaldomainitemid = StringUtils.getStringOrDefault(response.caObjectId),
                externalid = StringUtils.getStringOrDefault(response.caObjectId),
                requesturl = UnityApiConfiguration.pelnetixBaseURL + "Services/PLL/CaseObject/ByIds"
            ).apply {
                // caObjectId is also written into the item data, because updateCase reads the case
                // id from there rather than from externalid.
                DomainItemDataHelper.set(this, "caObjectId", response.caObjectId)
                DomainItemDataHelper.set(this, "dateCreated", response.dateCreated)
            }
            // Saving before updateCase keeps the server id even if the update then fails, so the
            // case is not created again.
            workDatabase.domainItemQueries.updateOrInsert(domainItemCopy)
            // Passes the saved copy, which carries caObjectId, so the second phase targets the
            // case just created.
            updateCase(pelnetixService, domainItemCopy)
        }
    }

    /**
     * Only a failure in step 1 stops this method. A failed geometry move is logged, and the case
     * is still marked SYNCED and its assets and comments are pushed.
     */
    override suspend fun updateCase(pelnetixService: PelnetixServiceInterface, domainItem: DomainItem) {
        // Step1 - update basic attributes
        val caObjectId = ValueUtils.getLongOrDefault(DomainItemDataHelper.get(domainItem, "caObjectId"))
        // caObjectId and acceptedBy use getLongOrDefault, while the remaining fields use the
        // OrNull helpers, so only those remaining fields can reach the request as null.
        val acceptedBy = ValueUtils.getLongOrDefault(DomainItemDataHelper.get(domainItem, "acceptedBy"))
        val caseAssignedTo = ValueUtils.getLongOrNull(DomainItemDataHelper.get(domainItem, "caseAssignedTo"))
        val caseStatusId = ValueUtils.getLongOrNull(DomainItemDataHelper.get(domainItem, "caseStatusId"))
        val caseName = StringUtils.getStringOrNull(DomainItemDataHelper.get(domainItem, "caseName"))
        val location = StringUtils.getStringOrNull(DomainItemDataHelper.get(domainItem, "location"))
        // The arguments before location are positional and must follow the constructor's parameter
        // order.
        val model = CaseObjectUpdateApiRequest(
            acceptedBy,
            caseAssignedTo,
            caObjectId,
            caseName,
            caseStatusId,
            location = location
        )
        val response = pelnetixService.updateCase(model)
        // A non-zero status means failure. Returning here writes nothing locally, so the case
        // keeps its sync_status and is selected again by getUpdatedDomainItems.
        if (response.status != 0) {
            errorLog(LOG_PREFIX, "Failed to update case: ${response.errorOrWarningMessages}")
            return
        }

        // Step2 - update geometry
        commonUtil.getPelnetixProjectedGeometry(domainItem)?.let { projectedMapGeometry ->
            val caseUpdateApiRequest = CaseObjectMoveApiRequest(
                objID = domainItem.externaldomainitemid?.toInt(),
                spatialReferenceId = projectedMapGeometry.spatialReference.id,
                xCoord = projectedMapGeometry.centre.x,
                yCoord = projectedMapGeometry.centre.y
            )
            // The move is sent only when a projected geometry exists. Its centre gives the
            // coordinates, and externaldomainitemid gives the server object id.
            val updateResponse = pelnetixService.updateCaseCoordinates(caseUpdateApiRequest)
            if (updateResponse.status != 0) {
                errorLog(LOG_PREFIX, "Failed to move case: ${updateResponse.errorOrWarningMessages}")
            }
        }

        // Step3 - mark as synced, then push assets and comments
        domainItem.copy(sync_status = "SYNCED")
            .also { updatedDomainItem ->
                workDatabase.domainItemQueries.updateOrInsert(updatedDomainItem)
                // Assets are pushed after the case is stored as SYNCED. Each asset's result is
                // saved on the asset and does not change the case status.
                syncCaseAssetTypeAndAssetId(pelnetixService, updatedDomainItem)
                // Comments are pushed for this single case, wrapped in a one-item list.
                commentsSync.caseCommentsPush(pelnetixService, listOf(updatedDomainItem))
            }
    }

    override suspend fun updateCaseViolation(pelnetixService: PelnetixServiceInterface, domainItem: DomainItem) {
        // Unlike a case, the violation id comes from externalid rather than from the item data.
        val caViolationId = ValueUtils.getLongOrDefault(domainItem.externalid)
        val completedBy = ValueUtils.getLongOrNull(DomainItemDataHelper.get(domainItem, "completedBy"))
        val dateCompleted = StringUtils.getStringOrNull(DomainItemDataHelper.get(domainItem, "dateCompleted"))
        val remedialText = StringUtils.getStringOrNull(DomainItemDataHelper.get(domainItem, "remedialText"))
        val violationText = StringUtils.getStringOrNull(DomainItemDataHelper.get(domainItem, "violationText"))

        val caseViolationsApiRequest = CaseViolationsUpdateApiRequest(
            caObjectViolationsId = caViolationId,
            completedBy = completedBy,
            dateCompleted = dateCompleted,
            remedialText = remedialText,
            violationText = violationText,
        )

        val result = pelnetixService.updateCaseViolation(caseViolationsApiRequest)
        // On failure nothing is written, so the violation stays UNSYNCED and
        // getUpdatedDomainItemsForCaseViolation picks it up again.
        if (result.status != 0) {
            errorLog(LOG_PREFIX, "Failed to update case violation: ${result.errorOrWarningMessages}")
        } else {
            domainItem.copy(sync_status = "SYNCED")
                .also { updatedDomainItem ->
                    workDatabase.domainItemQueries.updateOrInsert(updatedDomainItem)
                }
        }
    }

    override suspend fun updateCaseTask(pelnetixService: PelnetixServiceInterface, domainItem: DomainItem) {
        // The task id also comes from externalid. This first call sends only the location notes
        // and unit.
        val caseTaskUp = CaseTaskUpdateApiRequest(
            caTaskId = ValueUtils.getLongOrDefault(domainItem.externalid),
            locationNotes = StringUtils.getStringOrNull(DomainItemDataHelper.get(domainItem, "locationNotes")),
            unit = StringUtils.getStringOrNull(DomainItemDataHelper.get(domainItem, "unit"))
        )
        val caseTaskUpResponse = pelnetixService.updateCaseTask(caseTaskUp)
        // A failed update returns before any follow-up call, so result, comments and checklist are
        // sent only after the task itself has been updated.
        if (caseTaskUpResponse.status != 0) {
            errorLog(LOG_PREFIX, "Failed to update case: ${caseTaskUpResponse.errorOrWarningMessages}")
            return
        } else {
            // The task is stored as SYNCED before the follow-up calls. Their failures are only
            // logged and do not reset this status.
            domainItem.copy(sync_status = "SYNCED")
                .also { updatedDomainItem ->
                    workDatabase.domainItemQueries.updateOrInsert(updatedDomainItem)
                    // Reuses the id already placed in caseTaskUp, so the result call targets the
                    // same task.
                    syncCaseTaskResults(caseTaskUp.caTaskId, pelnetixService, updatedDomainItem)
                    commentsSync.caseTaskCommentsPush(pelnetixService, listOf(updatedDomainItem))
                    updateCaseTaskChecklist(pelnetixService, updatedDomainItem)
                }
        }
    }

    /**
     * The value is returned even when the status is non-zero. pushNewCaseAndUpdateLocal treats
     * only a null value as a failed create.
     */
    private suspend fun createCase(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    ): CaObjectItemBase? {

        val createCase = makeCaseCreateModel(domainItem)

        val response = pelnetixService.createCase(createCase)

        if (response.status != 0) {
            errorLog(LOG_PREFIX, "Failed to create case: ${response.errorOrWarningMessages}")
        }
        return response.value
    }

    /**
     * Builds the create request from the item data. The coordinates are null when no projected
     * geometry is available, and the app field comes from getInitiatedByApp.
     */
    private fun makeCaseCreateModel(currentDomainItem: DomainItem): CaseCreateApiRequest {
        val projectedMapGeometry = commonUtil.getPelnetixProjectedGeometry(currentDomainItem)
        val acceptedBy = ValueUtils.getLongOrNull(DomainItemDataHelper.get(currentDomainItem, "acceptedBy"))
        val caseAssignedTo = ValueUtils.getLongOrNull(DomainItemDataHelper.get(currentDomainItem, "caseAssignedTo"))
        val caseTypeId = ValueUtils.getLongOrNull(DomainItemDataHelper.get(currentDomainItem, "caseTypeId"))
        val createApp = getInitiatedByApp
        val location = StringUtils.getStringOrNull(DomainItemDataHelper.get(currentDomainItem, "location"))
        val subTypeId = ValueUtils.getLongOrNull(DomainItemDataHelper.get(currentDomainItem, "subTypeId"))

        return CaseCreateApiRequest(
            acceptedBy = acceptedBy,
            assignedTo = caseAssignedTo,
            caseTypeId = caseTypeId,
            app = createApp,
            location = location,
            subTypeId = subTypeId,
            xCoord = projectedMapGeometry?.centre?.x,
            yCoord = projectedMapGeometry?.centre?.y
        )
    }

    /**
     * Sends a case's linked map assets to the server as case addresses. It considers only children
     * whose relateditemtype is GeoServices and that are still waiting to be added.
     */
    private suspend fun syncCaseAssetTypeAndAssetId(
        pelnetixService: PelnetixServiceInterface,
        parentDomainItem: DomainItem
    ) {
        // filter map assets & select new or updated records
        val mapAssetDomainItems = workDatabase.domainItemQueries
            .findChildrenByDomainItemId(parentDomainItem.internalid)
            .executeAsList()
            .filter { it.relateditemtype == "GeoServices" }
            .filter {
                // For example, ASSET_SYNC_STATUS "ADDED_UNSYNCED" passes this filter, while
                // "SYNCED" or a missing value does not.
                DomainItemDataHelper.get(it, "ASSET_SYNC_STATUS") == "ADDED" ||
                DomainItemDataHelper.get(it, "ASSET_SYNC_STATUS") == "ADDED_UNSYNCED"
            }
        // Update Entity Type & EntityUid to Pelnetix Server
        mapAssetDomainItems.forEach { mapAssetDomainItem ->
            val entityUid = StringUtils.getStringOrDefault(DomainItemDataHelper.get(mapAssetDomainItem, "entityUid"))
            // The geometry is taken from the asset, not the case, so each address carries the
            // asset's own centre point.
            val caseGeometry = commonUtil.getPelnetixProjectedGeometry(mapAssetDomainItem)
            // An asset without an entityUid is skipped and keeps its status, so a later call
            // considers it again.
            if(entityUid.isNotEmpty()) {
                // caseObjectId is parsed from the case's externaldomainitemid, which
                // pushNewCaseAndUpdateLocal fills from caObjectId. entityTypeId is read from the
                // entitySid field.
                val assetUp = CaseAddressAddApiRequest(
                    entityUid = entityUid,
                    entityTypeId = ValueUtils.getLongOrDefault(DomainItemDataHelper.get(mapAssetDomainItem, "entitySid")),
                    entityType = StringUtils.getStringOrDefault(DomainItemDataHelper.get(mapAssetDomainItem, "entityType")),
                    caseObjectId = ValueUtils.getLongOrDefault(parentDomainItem.externaldomainitemid),
                    assetId = ValueUtils.getLongOrDefault(DomainItemDataHelper.get(mapAssetDomainItem, "featureId")),
                    assetType = StringUtils.getStringOrDefault(DomainItemDataHelper.get(mapAssetDomainItem, "featureType")),
                    assetUid = StringUtils.getStringOrDefault(DomainItemDataHelper.get(mapAssetDomainItem, "featureUid")),
                    xCoord = caseGeometry?.centre?.x,
                    yCoord = caseGeometry?.centre?.y
                )
                val response = pelnetixService.addCaseAddress(assetUp)
                // A successful response that carries the added address marks the asset SYNCED; one
                // without a value means the asset could not be matched. A failure leaves the local
                // asset in place.
                if (response.status == 0 && response.value != null) {
                    DomainItemDataHelper.set(mapAssetDomainItem, "ASSET_SYNC_STATUS", "SYNCED")
                    workDatabase.domainItemQueries.updateOrInsert(mapAssetDomainItem)
                } else if (response.status == 0) {
                    // a successful response without a value means the entity could not be matched
                    errorLog(
                        LOG_PREFIX,
                        "Could not find EntityType/EntityUid with ${assetUp.assetType}/${assetUp.assetId} for Case ${parentDomainItem.externaldomainitemid}"
                    )
                    // Removing the local asset means it is not selected again on later calls.
                    WorkDatabaseUtil.deleteAsset(workDatabase, mapAssetDomainItem.internalid)
                } else if (response.status != 0) {
                    // The asset keeps its ADDED status, so the next updateCase for this case sends
                    // it again.
                    errorLog(LOG_PREFIX, "Failed to add case address: ${response.errorOrWarningMessages}")
                }
            }
        }
    }

    /**
     * Sends the task's result field, passing null when none is stored. A failure is only logged.
     */
    private suspend fun syncCaseTaskResults(caTaskId: Long, pelnetixService: PelnetixServiceInterface, domainItem: DomainItem) {
        val model = CaseTaskSetResultApiRequest(
            caTaskId = caTaskId,
            result = StringUtils.getStringOrNull(DomainItemDataHelper.get(domainItem, "result"))
        )
        val response = pelnetixService.updateCaseTaskResult(model)

        if (response.status != 0) {
            errorLog(LOG_PREFIX, "Failed to set case task result: ${response.errorOrWarningMessages}")
        }
    }

    private suspend fun updateCaseTaskChecklist(pelnetixService: PelnetixServiceInterface, domainItem: DomainItem) {
        // A task with no stored checklist JSON ends here without any server call.
        val checkListUpdated = StringUtils.getStringOrNull(DomainItemDataHelper.get(domainItem, "cw_checklist_json")) ?: return
        // decodeFromString throws a SerializationException when the stored text is not a valid
        // list of correction items.
        val updatedCorrectionList = Json.decodeFromString(
            ListSerializer(CaseCorrectionItemJson.serializer()),
            checkListUpdated
        )

        // Only entries whose syncStatus is "EDITED" are sent; a list of three with one edited
        // entry makes one call. The stored JSON is not rewritten here, so those entries keep their
        // EDITED flag.
        updatedCorrectionList.forEach { check ->
            if (check.syncStatus == "EDITED") {
                val model = CaseCorrectionsUpdateApiRequest(
                    caCorrectionsId = check.caCorrectionsId,
                    corrStatusId = check.corrStatusId,
                )
                val response = pelnetixService.updateCaseCorrection(model)

                // Each failure is logged for its own entry, and the loop continues with the next
                // one.
                if (response.status != 0) {
                    errorLog(LOG_PREFIX, "Failed to update case correction: ${response.errorOrWarningMessages}")
                }
            }
        }
    }
}
