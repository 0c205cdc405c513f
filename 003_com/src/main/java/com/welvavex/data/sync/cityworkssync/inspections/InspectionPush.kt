/*
 * Pushes locally created or changed inspection domain items to the remote inspection service and
 * writes the outcome back to the work database. getNewDomainItems and getUpdatedDomainItems pick
 * the work to do from the external id and sync_status. pushNewInspectionAndUpdateLocal first
 * creates the inspection through createInspection, which either creates it standalone or ties it
 * to a related case, work order, service request or parent inspection; it then stores the returned
 * id on the item and calls updateInspection. updateInspection sends the fields and answers built
 * by makePostInspectionBase and makeInspectionAnswers, moves the inspection, marks the item
 * SYNCED, and only then pushes comments and costs. removeInspectionEntity and
 * unlinkInspectionWorkActivities handle children that were deleted or unlinked locally, and remove
 * local rows only once the server accepts the change or no server call applies.
 */
package com.welvavex.data.sync.cityworkssync.inspections

import app.cash.sqldelight.db.QueryResult
import pelnetix.PelnetixInspectionAnswers
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.WorkDatabaseUtil
import com.welvavex.data.WorkDatabaseUtil.deleteAsset
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attributedefinition.toAttributeDefinition
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.util.json
import com.welvavex.data.repository.util.truncateToSeconds
import com.welvavex.data.sync.cityworkssync.AllActivitySyncHelperInterface
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.CommentsSyncInterface
import com.welvavex.data.sync.cityworkssync.CommonUtil
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.data.sync.cityworkssync.InspectionAllAttributes
import com.welvavex.data.sync.cityworkssync.costs.CostsSyncInterface
import com.welvavex.data.sync.cityworkssync.PELNETIX_INSPECTION_RESOLUTION_DOMAIN_KEY
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.ActivityLink
import com.welvavex.kmp.pelnetix.api.models.ActivityLinkActivityType
import com.welvavex.kmp.pelnetix.api.models.ActivityLinkType
import com.welvavex.kmp.pelnetix.api.models.InspectionBase
import com.welvavex.kmp.pelnetix.api.models.form.InspectionAnswer
import com.welvavex.kmp.pelnetix.api.models.form.InspectionQuestionDetails
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspection
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspectionFromInspection
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspectionFromServiceRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspectionFromWorkOrder
import com.welvavex.kmp.pelnetix.api.models.inspection.MoveInspectionApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.PostInspectionBase
import com.welvavex.kmp.pelnetix.api.models.inspection.UpdateInspection
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntity
import com.welvavex.kmp.util.ValueUtils
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.invertSign
import com.welvavex.kmp.util.warn
import com.welvavex.work.WorkDatabase
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import tables.DomainItem
import tables.pelnetix.PelnetixTemplateQuestions
import tables.forms.AttributeDefinition
import unnamed.getInitiatedByApp

/**
 * This class pushes locally created or changed inspections to Pelnetix and writes the returned
 * ids and sync status back to the work database.
 */
class InspectionPush(
    private val allActivitySync: AllActivitySyncHelperInterface,
    private val commonUtil: CommonUtilInterface,
    private val commentsSync: CommentsSyncInterface,
    private val costsSync: CostsSyncInterface,
    private val configCache: ConfigCacheInterface,
    private val inspectionsDomainItemUtil: InspectionsDomainItemUtilInterface
) : InspectionPushInterface, DbClient {
    /**
     * Lazily injected work database holding domain items, their relationships and the locally
     * stored inspection answers; configDatabase below supplies the template questions that
     * updateInspection turns into answers.
     */
    private val workDatabase: WorkDatabase by injectDB()
    private val configDatabase: ConfigDatabase by injectDB()

    /**
     * New items are told apart from synced ones only by a null externaldomainitemid, so an item
     * whose creation failed keeps showing up here and is retried on the next push.
     */
    override fun getNewDomainItems(): List<DomainItem> {
        val existingDomainItems = inspectionsDomainItemUtil.findAllPelnetixInspections()
        // Items without an external id do not yet exist in Pelnetix.
        return existingDomainItems.filter { it.externaldomainitemid == null }
    }

    /**
     * An item that has an external id but is not marked UNSYNCED, for example one already marked
     * SYNCED by updateInspection, is left out.
     */
    override fun getUpdatedDomainItems(): List<DomainItem> {
        val existingDomainItems = inspectionsDomainItemUtil.findAllPelnetixInspections()
        // Only items that exist in Pelnetix and have local changes are pushed as updates.
        return existingDomainItems.filter { it.sync_status == "UNSYNCED" && it.externaldomainitemid != null }
    }

    /**
     * Creates the inspection remotely, stores the new id locally, then runs a full update, because
     * the create payload carries no question answers or question details.
     */
    override suspend fun pushNewInspectionAndUpdateLocal(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    ) {
        // The template id comes from the "inspectionTemplate" data value; a missing or non-numeric
        // value becomes 0. It is stored under "inspTemplateId" below, where updateInspection reads
        // it to find the template questions.
        val templateId =
            DomainItemDataHelper.getValueForKey("inspectionTemplate", domainItem.values_json)?.toString()?.toIntOrNull()
                ?: 0
        val newInspectionBase = createInspection(pelnetixService, domainItem)
        // A null result from createInspection and a returned id of 0 both give 0 here, and both
        // count as failure.
        val newInspectionId = newInspectionBase?.inspectionId ?: 0

        // On failure nothing is written locally, so the item keeps a null external id and
        // getNewDomainItems returns it again on the next run.
        if (newInspectionId == 0) {
            errorLog("Failed to create Pelnetix Inspection for Domain Item: ${domainItem.internalid}")
            return
        }

        // Both external id columns get the same new id; makePostInspectionBase later reads
        // externalid while other steps read externaldomainitemid, so the two must stay equal.
        var updatedDomainItem = domainItem.copy(
            externaldomainitemid = newInspectionId.toString(),
            externalid = newInspectionId.toString(),
            externaldomainitemurl = "${UnityApiConfiguration.pelnetixBaseURL}Services/AMS/Inspection/ByIds"
        )

        // These keys are read back later: "inspectionId" by updateInspection for the entity
        // attach, "inspTemplateId" for the template questions, and the project dates by
        // makeBaseInspectionModel.
        DomainItemDataHelper.setValueForKey("inspectionId", newInspectionId.toString(), updatedDomainItem.values_json)
        DomainItemDataHelper.setValueForKey("inspTemplateId", templateId, updatedDomainItem.values_json)
        // Project dates returned by the server replace local values, but only when the server
        // sends them.
        newInspectionBase?.prjStartDate?.let {
            DomainItemDataHelper.setValueForKey("prjStartDate", it, updatedDomainItem.values_json)
        }
        newInspectionBase?.prjFinishDate?.let {
            DomainItemDataHelper.setValueForKey("prjFinishDate", it, updatedDomainItem.values_json)
        }

        // The item is saved with its new id before the update runs. If the update then fails, the
        // item is no longer new, and it is retried as an update only if its sync_status is
        // UNSYNCED.
        workDatabase.domainItemQueries.updateOrInsert(updatedDomainItem)
        info("Successfully Created Pelnetix Inspection id: $newInspectionId")

        updateInspection(pelnetixService, updatedDomainItem)
    }

    /**
     * Sends all inspection fields and answers for an item that already exists remotely, then moves
     * it to the item's projected location and marks it SYNCED. Any early return leaves sync_status
     * as it was and skips the comments and costs push.
     */
    override suspend fun updateInspection(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    ) {
        // Local answers are keyed by the Pelnetix inspection id; the list is empty when the item
        // has none.
        var pelnetixInspectionAnswers: Collection<PelnetixInspectionAnswers> = domainItem.externaldomainitemid?.let {
            workDatabase.pelnetixInspectionAnswersQueries.findByInspectionId(
                it.toLong()
            ).executeAsList()
        }  ?: emptyList()


        // getLongOrNull reads the same "inspTemplateId" key that makePostInspectionBase reads with
        // a strict Long cast.
        val insTemplateId = ValueUtils.getLongOrNull(
            DomainItemDataHelper.getValueForKey("inspTemplateId", domainItem.values_json)
        )
        val pelnetixTemplateQuestions =
            configDatabase.pelnetixTemplateQuestionsQueries.findByTemplateId(insTemplateId)
                .executeAsList()

        // Local answers must carry server answer ids so that updates change the existing answers.
        // If no answers are stored, or any lacks an answerId, the answers are fetched from the
        // server first. This happens only when the template defines questions.
        val needsNewlyCreatedDomainItemSync =
            pelnetixInspectionAnswers.isEmpty() || pelnetixInspectionAnswers.any { it.answerId == null }
        if (needsNewlyCreatedDomainItemSync && pelnetixTemplateQuestions.isNotEmpty()) {
            val newInspectionId = domainItem.externaldomainitemid?.toInt()
            info("New Inspection Answers...")
            // Send update after Persisting Inspection Answers
            val inspectionAnswers =
                if (newInspectionId  == null) emptyList() else pelnetixService.fetchInspectionAnswers(listOf(newInspectionId))
            // With no answers returned, the update is abandoned; the item is not marked SYNCED and
            // is tried again on a later push.
            if (inspectionAnswers.isEmpty()) {
                errorLog("Failed to received Pelnetix Answers for Inspection id: $newInspectionId")
                return
            }
            allActivitySync.persistInspectionAnswers(inspectionAnswers, true)
            // Reloaded after persisting so the lookup by questionId below sees the server answer
            // ids.
            pelnetixInspectionAnswers = domainItem.externaldomainitemid?.let {
                workDatabase.pelnetixInspectionAnswersQueries.findByInspectionId(
                    it.toLong()
                ).executeAsList()
            } ?: emptyList()
        }

        // makeBaseInspectionModel always sets a fresh empty answers list, so the answers added
        // below start from nothing on every update.
        val inspection = makePostInspectionBase(domainItem)
        val answers = inspection.answers

        if (pelnetixTemplateQuestions.isNotEmpty()) {
            inspection.questions = ArrayList()
            // Form attribute definitions are cached per pair of type id and user-action flag; a
            // null requires_user_action counts as false.
            val formAttributes =
                configCache.attributeDefinitionsByDomainItemTypeCache.get(
                    Pair(
                        domainItem.domainitemtype_id,
                        domainItem.requires_user_action == true
                    )
                )

            for (pelnetixTemplateQuestion in pelnetixTemplateQuestions) {
                // A template question whose column has no matching form attribute is skipped
                // entirely: it gets neither an answer nor a question details entry.
                val attribute =
                    formAttributes?.get(pelnetixTemplateQuestion.attributeColumnName)
                        ?: continue
                // The stored answer for the same questionId supplies the answerId; when none
                // matches, makeInspectionAnswer sends answer id 0.
                val pelnetixInspectionAnswer = pelnetixInspectionAnswers.find {
                    it.questionId == pelnetixTemplateQuestion.questionId
                }
                answers?.addAll(
                    makeInspectionAnswers(
                        attribute.toAttributeDefinition(),
                        pelnetixTemplateQuestion,
                        domainItem,
                        pelnetixInspectionAnswer
                    )
                )

                // Question details are added only for questions with an id. Explanation and
                // instructions come from values_json keys built from the column name, for example
                // column "q1" reads "q1_explanation" and "q1_instructions"; a missing value is
                // sent as an empty string.
                pelnetixTemplateQuestion.questionId?.let {
                    inspection.questions?.add(
                        InspectionQuestionDetails(
                            explanation = DomainItemDataHelper.getValueForKey("${pelnetixTemplateQuestion.attributeColumnName}_explanation", domainItem.values_json)?.toString() ?: "",
                            instructions = DomainItemDataHelper.getValueForKey("${pelnetixTemplateQuestion.attributeColumnName}_instructions", domainItem.values_json)?.toString() ?: "",
                            questionId = invertSign(it).toInt()
                        )
                    )
                }
            }
        }

        // Attach Pelnetix Entity
        val inspectionId =
            DomainItemDataHelper.getValueForKey("inspectionId", domainItem.values_json)?.toString()?.toIntOrNull()
                ?: 0
        // The entity is attached before the update is sent, and only when both entity type and uid
        // are non-empty. The inspection id comes from the "inspectionId" value saved at creation,
        // or 0 when it is missing.
        val entityType = DomainItemDataHelper.getValueForKey("entityType", domainItem.values_json)?.toString()
        val entityUid = DomainItemDataHelper.getValueForKey("entityUid", domainItem.values_json)?.toString()
        if (!entityUid.isNullOrEmpty() && !entityType.isNullOrEmpty()) {
            addInspectionEntity(pelnetixService, inspectionId, entityType, entityUid)
        }

        // The result holds either a response or a failure; both are checked below.
        val updateInspectionResponse = pelnetixService.updateInspection(inspection)
        val response = updateInspectionResponse.getOrNull()

        // A failed call and a response status of 1 are both treated as failure; the move, the
        // SYNCED mark and the comments and costs push are all skipped.
        if (updateInspectionResponse.isFailure || response?.status == 1) {
            errorLog("Failed to Update Inspection id: ${inspection.inspectionId}")
            return
        }
        // The move request is sent only when a projected geometry can be derived, and it uses the
        // projection's spatial reference id and centre point.
        val projectedGeometry = commonUtil.getPelnetixProjectedGeometry(domainItem)
        if (projectedGeometry != null) {
            val moveRequest = MoveInspectionApiRequest(
                inspectionId = domainItem.externaldomainitemid?.toInt(),
                spatialReferenceId = projectedGeometry.spatialReference.id,
                x = projectedGeometry.centre.x,
                y = projectedGeometry.centre.y
            )
            val moveResponse = pelnetixService.updateInspectionCoordinates(moveRequest)

            // A failed move is only logged; the item is still marked SYNCED below.
            if (moveResponse.isFailure || moveResponse.getOrNull()?.status == 1) {
                errorLog("Failed to move inspection id: ${inspection.inspectionId}")
            }
        }


        // The copy comes from the item passed in, so only sync_status changes. Once it is SYNCED,
        // getUpdatedDomainItems no longer selects the item.
        val updatedDomainItem = domainItem.copy(
            sync_status = "SYNCED",
        )

        workDatabase.domainItemQueries.updateOrInsert(updatedDomainItem)
        info("Successfully Updated Pelnetix Inspection id: $inspectionId")

        // Comments push
        commentsSync.inspectionCommentsPush(pelnetixService, listOf(updatedDomainItem))
        // Costs push
        costsSync.inspectionCostsPush(pelnetixService, listOf(updatedDomainItem))
    }

    /**
     * Picks the create endpoint from the first related item found for this inspection and its
     * configured source type. Returns the created inspection, or null when the response has no
     * value or a non-zero status.
     */
    private suspend fun createInspection(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    ): InspectionBase? {
        val createInspectionResponse: ApiResponse<InspectionBase>
        // Only the first row is used; any further related items are ignored when choosing how to
        // create.
        val parentDomainItem =
            workDatabase.domainItemQueries.findPelnetixRelatedChildren(domainItem.internalid)
                .executeAsList().firstOrNull()
        // The source type is looked up by the related item's type id; it stays null when there is
        // no related item.
        val parentTypeSource = parentDomainItem?.let {
            configCache.pelnetixDomainItemTypeSourceCache.get(it.domainitemtype_id)
        }
        // With no related item, or one not yet in Pelnetix, the inspection is created standalone.
        if (parentDomainItem == null || parentDomainItem.externaldomainitemid == null) {
            val createInspection = makeInspectionModel(domainItem)
            info("Pelnetix Create Inspection Payload \n $createInspection")
            createInspectionResponse =
                pelnetixService.createInspection(createInspection)
        } else {
            // The else branch handles PELNETIX_INSPECTION, and also a null source type or any
            // other value, so any unmatched related item creates a child inspection under it.
            when (parentTypeSource) {
                PelnetixDomainItemSource.PELNETIX_CASE -> {
                    createInspectionResponse =
                        createInspectionFromCase(pelnetixService, domainItem, parentDomainItem)
                }

                PelnetixDomainItemSource.PELNETIX_WORKORDER -> {
                    val createInspectionFromWorkOrderModel =
                        makeInspectionFromWorkOrderModel(
                            domainItem,
                            parentDomainItem,
                        )
                    info("Pelnetix Create Inspection From WorkOrder Payload \n $createInspectionFromWorkOrderModel")
                    createInspectionResponse = pelnetixService.createInspectionFromWorkOrder(
                        createInspectionFromWorkOrderModel
                    )
                }

                PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST -> {
                    val createInspectionFromServiceRequestModel =
                        makeInspectionFromServiceRequestModel(
                            domainItem,
                            parentDomainItem,
                        )
                    info("Pelnetix Create Inspection From ServiceRequest Payload \n $createInspectionFromServiceRequestModel")
                    createInspectionResponse =
                        pelnetixService.createInspectionFromServiceRequest(
                            createInspectionFromServiceRequestModel
                        )
                }

                else -> { // PELNETIX_INSPECTION
                    val createInspectionFromInspectionModel =
                        makeInspectionFromParentModel(
                            domainItem,
                            parentDomainItem,
                        )
                    info("Pelnetix Create Inspection From ParentInspection Payload \n $createInspectionFromInspectionModel")
                    createInspectionResponse =
                        pelnetixService.createInspectionFromParent(createInspectionFromInspectionModel)
                }
            }
        }

        val inspectionBase = createInspectionResponse.value

        // Success needs both a value and status 0; otherwise the message is logged, status 2 gets
        // a permission-specific message, and null is returned.
        if (inspectionBase == null || createInspectionResponse.status != 0) {
            errorLog("Response Status Code: ${createInspectionResponse.status}\nResponse Message: ${createInspectionResponse.message}")

            if (createInspectionResponse.status == 2){
                errorLog("Failed to create Pelnetix Inspection due to insufficient create permissions.")
            } else {
                errorLog("Pelnetix Inspection Create API Failed: `${createInspectionResponse.message}` (${createInspectionResponse.status})")
            }
            return null
        }

        return inspectionBase
    }

    /**
     * Builds the create request for an inspection under a parent inspection, using the parent's
     * external id as parentInspectionId.
     */
    private fun makeInspectionFromParentModel(
        currentDomainItem: DomainItem,
        parentDomainItem: DomainItem
    ): CreateInspectionFromInspection {
        val entityType = DomainItemDataHelper.getValueForKey("entityType", currentDomainItem.values_json)?.toString()
        // A missing or non-numeric entitySid becomes 0; the same id, uid and type are copied into
        // the entity and feature fields.
        val entitySid =
            DomainItemDataHelper.getValueForKey("entitySid", currentDomainItem.values_json)?.toString()?.toIntOrNull() ?: 0
        val entityUid = DomainItemDataHelper.getValueForKey("entityUid", currentDomainItem.values_json)?.toString()

        // Coordinates come from the item's own stored geometry, not from the projected geometry
        // that makeInspectionModel and the move request use.
        val geometry = currentDomainItem.geometry?.let {
            MapGeometry.parseJsonGeometry(it)
        }

        val template =
            DomainItemDataHelper.getValueForKey("inspectionTemplate", currentDomainItem.values_json)?.toString()
                ?.toIntOrNull() ?: 0

        val entity = WorkOrderEntity().apply {
            this.entitySid = entitySid
            this.entityUid = entityUid
            this.entityType = entityType
            this.featureId = entitySid
            this.featureUid = entityUid
            this.featureType = entityType
        }

        val inspection = CreateInspectionFromInspection(
            templateId = template,
            type = entityType,
            entity = entity,
            createInPelnetixGISLayer = true,
            x = geometry?.centre?.x,
            y = geometry?.centre?.y,
            parentInspectionId = parentDomainItem.externaldomainitemid?.toInt()
        )
        // The shared status, date, custom and free-text fields are filled in after construction.
        makeBaseInspectionModel(inspection, currentDomainItem)

        return inspection
    }

    /**
     * Creates a standalone inspection, then links it to the parent case as a related activity.
     */
    private suspend fun createInspectionFromCase(
        pelnetixService: PelnetixServiceInterface,
        currentDomainItem: DomainItem,
        parentDomainItem: DomainItem
    ): ApiResponse<InspectionBase> {
        val createInspection = makeInspectionModel(currentDomainItem)
        info("Pelnetix Create Inspection Payload \n $createInspection")

        val createInspectionResponse =
            pelnetixService.createInspection(createInspection)

        // A non-zero create status is returned unchanged so createInspection logs it and returns
        // null; no link is attempted.
        if (createInspectionResponse.status != 0) return createInspectionResponse

        val addLinkActivityModel = makeAddLinkActivityModel(
            createInspectionResponse.value,
            parentDomainItem
        )
        // The link response is only logged; the create response is returned whatever the link
        // outcome.
        val linkActivityResponse = pelnetixService.addActivityLinks(addLinkActivityModel)

        info("Pelnetix Add Activity Link Model \n $linkActivityResponse \n")
        return createInspectionResponse
    }

    private fun makeAddLinkActivityModel(
        inspectionBase: InspectionBase?,
        relatedParentDomainItem: DomainItem
    ): ActivityLink {
        // The link goes from the parent case, identified by its "caObjectId" data value, to the
        // new inspection. sourceSid is null when that value is missing or not numeric.
        return ActivityLink(
            sourceType = ActivityLinkActivityType.Case,
            sourceSid = ValueUtils.getLongOrNull(
                DomainItemDataHelper.getValueForKey("caObjectId", relatedParentDomainItem.values_json)
            )?.toInt(),
            destType = ActivityLinkActivityType.Inspection,
            destSid = inspectionBase?.inspectionId,
            linkType = ActivityLinkType.Related
        )
    }

    /**
     * Builds the create request for an inspection under a work order. The parent's external id is
     * sent both as text in linkTo and as a Long in linkToId.
     */
    private fun makeInspectionFromWorkOrderModel(
        currentDomainItem: DomainItem,
        parentDomainItem: DomainItem
    ): CreateInspectionFromWorkOrder {
        val entityType = DomainItemDataHelper.getValueForKey("entityType", currentDomainItem.values_json)?.toString()
        val entitySid =
            DomainItemDataHelper.getValueForKey("entitySid", currentDomainItem.values_json)?.toString()?.toIntOrNull() ?: 0
        val entityUid = DomainItemDataHelper.getValueForKey("entityUid", currentDomainItem.values_json)?.toString()

        val geometry = currentDomainItem.geometry?.let {
            MapGeometry.parseJsonGeometry(it)
        }

        // The template id is read from the same "inspectionTemplate" key as in every other create
        // builder; missing or non-numeric gives 0.
        val template =
            DomainItemDataHelper.getValueForKey("inspectionTemplate", currentDomainItem.values_json)?.toString()
                ?.toIntOrNull() ?: 0

        val entity = WorkOrderEntity().apply {
            this.entitySid = entitySid
            this.entityUid = entityUid
            this.entityType = entityType
            this.featureId = entitySid
            this.featureUid = entityUid
            this.featureType = entityType
        }
        val inspection = CreateInspectionFromWorkOrder(
            templateId = template,
            type = entityType,
            entity = entity,
            createInPelnetixGISLayer = true,
            x = geometry?.centre?.x,
            y = geometry?.centre?.y,
            linkTo = parentDomainItem.externaldomainitemid,
            linkToId = parentDomainItem.externaldomainitemid?.toLong()
        )
        makeBaseInspectionModel(inspection, currentDomainItem)

        return inspection
    }

    /**
     * Builds the create request for an inspection under a service request; linkTo is the parent's
     * external id as an Int, or 0 when it is missing or non-numeric.
     */
    private fun makeInspectionFromServiceRequestModel(
        currentDomainItem: DomainItem,
        parentDomainItem: DomainItem,
    ): CreateInspectionFromServiceRequest {
        val entityType = DomainItemDataHelper.getValueForKey("entityType", currentDomainItem.values_json)?.toString()
        val entitySid =
            DomainItemDataHelper.getValueForKey("entitySid", currentDomainItem.values_json)?.toString()?.toIntOrNull() ?: 0
        val entityUid = DomainItemDataHelper.getValueForKey("entityUid", currentDomainItem.values_json)?.toString()

        val geometry = currentDomainItem.geometry?.let {
            MapGeometry.parseJsonGeometry(it)
        }

        val template =
            DomainItemDataHelper.getValueForKey("inspectionTemplate", currentDomainItem.values_json)?.toString()
                ?.toIntOrNull() ?: 0

        val entity = WorkOrderEntity().apply {
            this.entitySid = entitySid
            this.entityUid = entityUid
            this.entityType = entityType
            this.featureId = entitySid
            this.featureUid = entityUid
            this.featureType = entityType
        }
        val inspection = CreateInspectionFromServiceRequest(
            templateId = template,
            type = entityType,
            entity = entity,
            x = geometry?.centre?.x,
            y = geometry?.centre?.y,
            createInPelnetixGISLayer = true,
            linkTo = parentDomainItem.externaldomainitemid?.toIntOrNull() ?: 0
        )
        makeBaseInspectionModel(inspection, currentDomainItem)

        return inspection
    }

    /**
     * Builds the standalone create request. Unlike the linked builders, a missing entity type or
     * uid is sent as an empty string rather than null, and the coordinates come from the projected
     * geometry.
     */
    private fun makeInspectionModel(currentDomainItem: DomainItem): CreateInspection {
        val entityType = DomainItemDataHelper.getValueForKey("entityType", currentDomainItem.values_json)?.toString() ?: ""
        val entitySid =
            DomainItemDataHelper.getValueForKey("entitySid", currentDomainItem.values_json)?.toString()?.toIntOrNull() ?: 0
        val entityUid = DomainItemDataHelper.getValueForKey("entityUid", currentDomainItem.values_json)?.toString() ?: ""

        val projectedGeometry = commonUtil.getPelnetixProjectedGeometry(currentDomainItem)

        val template =
            DomainItemDataHelper.getValueForKey("inspectionTemplate", currentDomainItem.values_json)?.toString()
                ?.toIntOrNull() ?: 0

        val entity = WorkOrderEntity().apply {
            this.entitySid = entitySid
            this.entityUid = entityUid
            this.entityType = entityType
            this.featureId = entitySid
            this.featureUid = entityUid
            this.featureType = entityType
        }
        // employeeInitiatedBySid is filled from getInitiatedByApp; none of the linked create
        // requests set it.
        val inspection = CreateInspection(
            templateId = template,
            type = entityType,
            entity = entity,
            createInPelnetixGISLayer = true,
            x = projectedGeometry?.centre?.x,
            y = projectedGeometry?.centre?.y,
            employeeInitiatedBySid = getInitiatedByApp
        )
        makeBaseInspectionModel(inspection, currentDomainItem)

        return inspection
    }

    /**
     * Attaches a feature to an existing inspection by its type and uid. Failure is only logged, so
     * the caller's update continues.
     */
    private suspend fun addInspectionEntity(
        pelnetixService: PelnetixServiceInterface,
        inspectionId: Int,
        entityType: String,
        entityUid: String
    ) {
        val payload = """
            {
                "InspectionId": $inspectionId,
                "EntityType": "$entityType",
                "EntityUid": "$entityUid",
                "UpdateXY":true
            }
        """.trimIndent()
        // The JSON text built above goes to the log; the request is made from the three arguments
        // passed to addEntityByPayload.
        info("Pelnetix Add Inspection Entity Payload \n $payload")

        val addEntityResponse =
            pelnetixService.addEntityByPayload(inspectionId, entityType, entityUid).toInt()

        // The call's result, converted to Int, is 0 on success; any other value is logged.
        if (addEntityResponse != 0) {
            errorLog("Failed to Add Entity for Inspection id: $inspectionId")
        }
    }

    /**
     * Runs on the IO dispatcher. For each deleted child, it removes the entity from every parent
     * inspection that has a numeric external id, then deletes the child and its relationships
     * locally once the server accepts.
     */
    override suspend fun removeInspectionEntity(pelnetixService: PelnetixServiceInterface) {
        withContext(Dispatchers.IO) {
            val childrenToRemove =
                inspectionsDomainItemUtil.findDeletedChildDomainItemFromInspections()
            // With nothing to remove, no database lookups or requests are made.
            if (childrenToRemove.isEmpty()) {
                return@withContext
            }
            for (child in childrenToRemove) {
                val parentInternalIds = workDatabase.domainItemRelationshipQueries
                    .findParentDomainItemByChild(child.internalid)
                    .executeAsList()

                // A return@withContext ends the whole pass, not just this child, so the remaining
                // children wait until the next call.
                if (parentInternalIds.isEmpty()) {
                    return@withContext
                }
                val parentDomainItems = parentInternalIds.mapNotNull { internalId ->
                    workDatabase.domainItemQueries.findByInternalId(internalId)
                        .executeAsOneOrNull()
                }

                // Parents whose rows are no longer found are dropped by mapNotNull; with none
                // left, the pass ends here as well.
                if (parentDomainItems.isEmpty()) {
                    return@withContext
                }

                // A Pelnetix request is made only if at least one parent has a non-blank external
                // id; otherwise the child is removed locally only.
                val canRequestPelnetix = parentDomainItems
                    .any { it.externalid?.isNotBlank() == true }

                // When no parent has a non-blank external id, the child is deleted only locally.
                // The break then ends the loop, so later children are handled on a later call.
                if (!canRequestPelnetix) {
                    // directly delete childDomainItem without calling  `removeInspectionEntity` API
                    deleteDomainItemAndItsRelations(child.internalid)
                    break
                }
                // Get all inspection IDs for batch delete
                val inspectionIdsToRemove = parentDomainItems.mapNotNull { parent ->
                    parent.externalid?.toIntOrNull()
                }
                // Only numeric external ids are kept; for example, parents with ids "12" and "abc"
                // give [12]. If none is numeric, the child is deleted locally and the pass ends.
                if (inspectionIdsToRemove.isEmpty()) {
                    deleteDomainItemAndItsRelations(child.internalid)
                    return@withContext
                }

                // Batch remove all entities
                info("Pelnetix Remove Inspection Entity InspectionIds: $inspectionIdsToRemove")
                // A single batch request covers every parent inspection of this child.
                val removeEntityResponse = pelnetixService.removeInspectionEntity(inspectionIdsToRemove).toInt()

                // On a non-zero result, the child and its relationships stay in the local
                // database, so the removal is attempted again later.
                if (removeEntityResponse != 0) {
                    errorLog("Failed to Remove Entity for Inspection id: $childrenToRemove")
                    return@withContext
                }

                // If successful, delete the relationship in local
                deleteDomainItemAndItsRelations(child.internalid)
            }
        }
    }

    /**
     * Runs on the IO dispatcher. It removes server activity links for children unlinked locally,
     * and deletes the local relationship once the server has none left to remove.
     */
    override suspend fun unlinkInspectionWorkActivities(pelnetixService: PelnetixServiceInterface) {
        withContext(Dispatchers.IO) {
            val inspActivitiesToUnlink =
                inspectionsDomainItemUtil.findUnlinkedChildDomainItemFromInspections()
            if (inspActivitiesToUnlink.isEmpty()) {
                return@withContext
            }

            // Each child is paired with the external id of each of its parents, and the pairs are
            // grouped by that id. For example, children A and B under the parent with id "7" give
            // "7" → [A, B]. Parents without an external id drop out, and a child with two parents
            // appears in both groups.
            val childrenByParentExternalId = inspActivitiesToUnlink
                .flatMap { child ->
                    workDatabase.domainItemRelationshipQueries
                        .findParentDomainItemByChild(child.internalid)
                        .executeAsList()
                        .mapNotNull { parentId ->
                            val parent = workDatabase.domainItemQueries
                                .findByInternalId(parentId)
                                .executeAsOneOrNull()
                            parent
                                ?.externalid
                                ?.let { extId -> extId to child }
                        }
                }
                .groupBy({ it.first }, { it.second })

            childrenByParentExternalId.forEach { (parentExternalId, children) ->
                try {
                    // One fetch per parent group returns that inspection's activity links, which
                    // are then matched to its children.
                    val activityLinks = pelnetixService.fetchActivityLinksByIds(
                        activityIds = listOf(parentExternalId),
                        activityType = ActivityLinkActivityType.Inspection,
                    )

                    // A child's link is the one whose destId equals the child's externalid. When
                    // none matches, only the local relationship is deleted, and return@forEach
                    // moves on to the next child.
                    children.forEach { child ->
                        val activityLinkId = activityLinks.find {
                            it.destId == child.externalid
                        }?.activityLinkId
                            ?: run {
                                workDatabase.domainItemRelationshipQueries
                                    .deleteByChildDomainItem(child.internalid)
                                return@forEach
                            }

                        // The link id is converted through its text form to a Long for the unlink
                        // request.
                        val unlinkResponse = pelnetixService.unlinkActivities(
                            activityLinkId = activityLinkId.toString().toLong()
                        ).toInt()

                        // The local relationship is removed only when the unlink returns 0; on any
                        // other result it stays for a later retry.
                        if (unlinkResponse == 0) {
                            workDatabase.domainItemRelationshipQueries
                                .deleteByChildDomainItem(child.internalid)
                        } else {
                            errorLog("Failed to Unlink for Inspection id: $child")
                        }
                    }
                } catch (e: Exception) {
                    // An exception in one parent group is logged here, and the remaining groups
                    // are still processed.
                    errorLog("Failed to Unlink for error ${e.message}")
                }
            }
        }
    }

    /**
     * Deletes the asset row first and then every relationship in which the item is the child; the
     * result returned is that of the relationship delete.
     */
    suspend fun deleteDomainItemAndItsRelations(
        internalId: Long
    ): QueryResult<Long> = withContext(Dispatchers.IO){
        workDatabase.deleteAsset(internalId)
        workDatabase.domainItemRelationshipQueries.deleteByChildDomainItem(internalId)
    }

    /**
     * Builds the update request: the inspection id comes from externalid, then the shared fields
     * are filled, then the finish dates and resolution are set.
     */
    private fun makePostInspectionBase(domainItem: DomainItem): UpdateInspection {
        val resolutionDomainValues =
            configCache.domainValueDataByDomainNameCache.get(PELNETIX_INSPECTION_RESOLUTION_DOMAIN_KEY)
        // The stored "resolution" value is kept only if it matches the id of a value in the
        // resolution domain.
        val resolutionId: String = resolutionDomainValues?.find { resolutionDomainValue ->
            resolutionDomainValue.id == DomainItemDataHelper.getValueForKey("resolution", domainItem.values_json)?.toString()
        }?.id.toString()

        val inspectedBySid =
            DomainItemDataHelper.getValueForKey("inspectedBySid", domainItem.values_json)?.toString()?.toIntOrNull()

        // The strict cast keeps only a value stored as a Long; any other stored type leaves
        // inspTemplateId null in the request.
        val insTemplateId = DomainItemDataHelper.getValueForKey("inspTemplateId", domainItem.values_json) as? Long
        val inspection = UpdateInspection(
            inspectionId = domainItem.externalid?.toInt(),
            inspTemplateId = insTemplateId?.toInt(),
            inspectedBySid = inspectedBySid,
            inspDate = DomainItemDataHelper.getValueForKey("inspDate", domainItem.values_json)?.toString(),
        )
        // Filled before the assignments below, so those fields are always taken from values_json
        // even if the shared builder touched them.
        makeBaseInspectionModel(inspection, domainItem)

        inspection.actualFinishDate =
            DomainItemDataHelper.getValueForKey("actFinishDate", domainItem.values_json)?.toString()
        inspection.projectedFinishDate =
            DomainItemDataHelper.getValueForKey("prjFinishDate", domainItem.values_json)?.toString()
        inspection.resolution = resolutionId

        return inspection
    }

    /**
     * Shared by all four create requests and the update request, so every payload takes its
     * status, priority, dates and custom fields the same way. It also resets the answers list to
     * empty.
     */
    private fun makeBaseInspectionModel(
        postInspectionBase: PostInspectionBase,
        currentDomainItem: DomainItem
    ) {
        // Status "-1" and the configured start status take the status from the work order status
        // value in values_json; any other status id is sent as is. A resulting "-1" becomes null.
        // For example, status "-1" with a stored value "OPEN" sends "OPEN", and with no stored
        // value sends null.
        postInspectionBase.status = when (currentDomainItem.domainitemstatus_id) {
            "-1" -> DomainItemDataHelper.getValueForKey(InspectionAllAttributes.work_order_status.maintainApiName, currentDomainItem.values_json)?.toString()
            InspectionConfigurations.startStatusId -> DomainItemDataHelper.getValueForKey(InspectionAllAttributes.work_order_status.maintainApiName, currentDomainItem.values_json)?.toString()
            else -> currentDomainItem.domainitemstatus_id
        }?.takeIf { it != "-1" }
        postInspectionBase.priority = DomainItemDataHelper.getValueForKey("priority", currentDomainItem.values_json)?.toString()
        // The stored start date must parse as an Instant, or Instant.parse throws and stops
        // building the request. Fractional seconds are dropped, and the same text goes into both
        // start-date fields.
        postInspectionBase.projectedStartDate =
            DomainItemDataHelper.getValueForKey("prjStartDate", currentDomainItem.values_json)?.toString()?.let {
                Instant.parse(it).truncateToSeconds().toString()
            }
        postInspectionBase.prjStartDate =
            DomainItemDataHelper.getValueForKey("prjStartDate", currentDomainItem.values_json)?.toString()?.let {
                Instant.parse(it).truncateToSeconds().toString()
            }

        // A missing or non-numeric employee sid is sent as 0.
        postInspectionBase.submitToEmployeeSid = DomainItemDataHelper.getValueForKey("submitToEmployeeSid", currentDomainItem.values_json)?.toString()?.toIntOrNull() ?: 0

        // A fresh list each time, so answers added by updateInspection never carry over between
        // requests.
        postInspectionBase.answers = arrayListOf<InspectionAnswer>()
        postInspectionBase.foremanRecomnd =
            DomainItemDataHelper.getValueForKey("foremanRecomnd", currentDomainItem.values_json)?.toString()
        postInspectionBase.observationSum =
            DomainItemDataHelper.getValueForKey("observationSum", currentDomainItem.values_json)?.toString()
        postInspectionBase.repairsMade =
            DomainItemDataHelper.getValueForKey("repairsMade", currentDomainItem.values_json)?.toString()
        postInspectionBase.metadata =
            DomainItemDataHelper.getValueForKey("metadata", currentDomainItem.values_json)?.toString()
        postInspectionBase.level_Id =
            DomainItemDataHelper.getValueForKey("level_Id", currentDomainItem.values_json)?.toString()
        postInspectionBase.facility_Id =
            DomainItemDataHelper.getValueForKey("facility_Id", currentDomainItem.values_json)?.toString()
        postInspectionBase.location =
            DomainItemDataHelper.getValueForKey("location", currentDomainItem.values_json)?.toString()
        // Each custom date goes through convertToPelnetixDateFormat, which turns a missing value
        // into an empty string.
        postInspectionBase.date1 =
            convertToPelnetixDateFormat(DomainItemDataHelper.getValueForKey("date1", currentDomainItem.values_json)?.toString())
        postInspectionBase.date2 =
            convertToPelnetixDateFormat(DomainItemDataHelper.getValueForKey("date2", currentDomainItem.values_json)?.toString())
        postInspectionBase.date3 =
            convertToPelnetixDateFormat(DomainItemDataHelper.getValueForKey("date3", currentDomainItem.values_json)?.toString())
        postInspectionBase.date4 =
            convertToPelnetixDateFormat(DomainItemDataHelper.getValueForKey("date4", currentDomainItem.values_json)?.toString())
        postInspectionBase.date5 =
            convertToPelnetixDateFormat(DomainItemDataHelper.getValueForKey("date5", currentDomainItem.values_json)?.toString())
        // Missing or non-numeric custom numbers are sent as 0.0, and missing custom texts below as
        // empty strings, so unset fields are always present in the payload.
        postInspectionBase.num1 =
            DomainItemDataHelper.getValueForKey("num1", currentDomainItem.values_json)?.toString()?.toDoubleOrNull() ?: 0.0
        postInspectionBase.num2 =
            DomainItemDataHelper.getValueForKey("num2", currentDomainItem.values_json)?.toString()?.toDoubleOrNull() ?: 0.0
        postInspectionBase.num3 =
            DomainItemDataHelper.getValueForKey("num3", currentDomainItem.values_json)?.toString()?.toDoubleOrNull() ?: 0.0
        postInspectionBase.num4 =
            DomainItemDataHelper.getValueForKey("num4", currentDomainItem.values_json)?.toString()?.toDoubleOrNull() ?: 0.0
        postInspectionBase.num5 =
            DomainItemDataHelper.getValueForKey("num5", currentDomainItem.values_json)?.toString()?.toDoubleOrNull() ?: 0.0
        postInspectionBase.text1 =
            DomainItemDataHelper.getValueForKey("text1", currentDomainItem.values_json)?.toString() ?: ""
        postInspectionBase.text2 =
            DomainItemDataHelper.getValueForKey("text2", currentDomainItem.values_json)?.toString() ?: ""
        postInspectionBase.text3 =
            DomainItemDataHelper.getValueForKey("text3", currentDomainItem.values_json)?.toString() ?: ""
        postInspectionBase.text4 =
            DomainItemDataHelper.getValueForKey("text4", currentDomainItem.values_json)?.toString() ?: ""
        postInspectionBase.text5 =
            DomainItemDataHelper.getValueForKey("text5", currentDomainItem.values_json)?.toString() ?: ""
        postInspectionBase.text6 =
            DomainItemDataHelper.getValueForKey("text6", currentDomainItem.values_json)?.toString() ?: ""
        postInspectionBase.text7 =
            DomainItemDataHelper.getValueForKey("text7", currentDomainItem.values_json)?.toString() ?: ""
        postInspectionBase.text8 =
            DomainItemDataHelper.getValueForKey("text8", currentDomainItem.values_json)?.toString() ?: ""
        postInspectionBase.text9 =
            DomainItemDataHelper.getValueForKey("text9", currentDomainItem.values_json)?.toString() ?: ""
        postInspectionBase.text10 =
            DomainItemDataHelper.getValueForKey("text10", currentDomainItem.values_json)?.toString() ?: ""
    }

    /**
     * Returns the stored text unchanged, or an empty string when it is null.
     */
    private fun convertToPelnetixDateFormat(date: String?): String {

        return date ?: ""
    }

    /**
     * Splits a stored answer of the form "id_description" at the first underscore. For example,
     * "12_Good" gives (12, "Good") and "12_a_b" gives (12, "a_b"). A bare "12" with a reference
     * table takes its description from the cached domain value whose id is 12, or null if that
     * table is not cached. A null input gives (null, null).
     */
    private fun splitAnswerIdAndValue(
        idAndValue: String?,
        referenceDataTable: String?
    ): Pair<Int?, String?> {
        val valueParts = idAndValue?.split("_", limit = 2)
        val answerIdString = valueParts?.get(0)
        val answerId = answerIdString?.toIntOrNull()
        val description = if (valueParts?.size == 1 && referenceDataTable != null) {
            val domainValues = configCache.domainValueDataByDomainNameCache.get(referenceDataTable)
            if (domainValues != null) {
                val data = domainValues.find { domainValue ->
                    domainValue.id == answerIdString?.toLongOrNull()
                }
                data?.description
            } else {
                null
            }
        } else {
            valueParts?.get(1)
        }
        return Pair(answerId, description)
    }

    /**
     * Turns one template question's stored value into the answers to send. A multi-select array
     * can yield several answers; a missing external id or question id yields none.
     */
    private fun makeInspectionAnswers(
        attributeDefinition: AttributeDefinition,
        pelnetixTemplateQuestion: PelnetixTemplateQuestions,
        domainItem: DomainItem,
        pelnetixInspectionAnswer: PelnetixInspectionAnswers?
    ): List<InspectionAnswer> {

        val answers = arrayListOf<InspectionAnswer>()

        val attributeValue =
            DomainItemDataHelper.getValueForKey(pelnetixTemplateQuestion.attributeColumnName, domainItem.values_json) as String?

        val externalId = domainItem.externaldomainitemid
        // Without an external id there is no inspection to attach answers to, so an empty list is
        // returned with a warning.
        if (externalId == null) {
            warn("Domain Item does not have an external id, skipping inspection answer creation ${domainItem.internalid} ${domainItem.displayname}")
            return answers
        }

        val questionId = pelnetixTemplateQuestion.questionId
        if (questionId == null) {
            warn("Maintain Template Question ID is null for ${pelnetixTemplateQuestion.attributeColumnName} domain item ${domainItem.externaldomainitemid}")
            return answers
        }

        // The stored server answer id is used for single-value answers; multi-select and
        // reference-table answers take their ids from the stored value itself.
        val answerId = pelnetixInspectionAnswer?.answerId?.toInt()
        // A cleared value is still sent, with an empty value, so the server answer is blanked
        // rather than left unchanged.
        if (attributeValue == null) {
            answers.add(
                makeInspectionAnswer(
                    unityId = answerId,
                    value = null,
                    inspectionId = externalId,
                    attributeId = questionId
                )
            )
            return answers
        }

        try {
            // Date values are sent as stored, without JSON parsing.
            if (attributeDefinition.type == "FieldTypeDate") {
                answers.add(
                    makeInspectionAnswer(
                        unityId = answerId,
                        value = attributeValue,
                        inspectionId = externalId,
                        attributeId = questionId
                    )
                )
            } else {
                // Text that is not valid JSON is wrapped as a JSON string, so plain text such as
                // Good reaches the branches below as a primitive.
                val value = try {
                    json.decodeFromString<JsonElement>(attributeValue)
                } catch (jde: SerializationException) {
                    json.encodeToJsonElement(attributeValue)
                }
                // Arrays are split per element only when the attribute allows multiple selection.
                // Each element is split into an answer id and text, for example ["1_Yes","2_No"]
                // gives two answers with ids 1 and 2.
                if (value is JsonArray && attributeDefinition.allowMultiSelect) {
                    for (answer in value) {
                        val (valueAnswerId, testValue) = splitAnswerIdAndValue(
                            (answer as JsonPrimitive).contentOrNull,
                            attributeDefinition.referenceDataTable
                        )
                        answers.add(
                            makeInspectionAnswer(
                                unityId = valueAnswerId,
                                value = testValue,
                                inspectionId = externalId,
                                attributeId = questionId
                            )
                        )
                    }

                } else if (!attributeDefinition.referenceDataTable.isNullOrEmpty()) {
                    // A value that is not a JSON primitive makes this cast throw; the catch below
                    // then handles it.
                    val (primitiveAnswerId, value) = splitAnswerIdAndValue(
                        (value as JsonPrimitive).contentOrNull,
                        attributeDefinition.referenceDataTable
                    )
                    answers.add(
                        makeInspectionAnswer(
                            unityId = primitiveAnswerId,
                            value = value,
                            inspectionId = externalId,
                            attributeId = questionId
                        )
                    )

                } else {
                    // Only the exact text "true" is sent as CHECKED; any other boolean text,
                    // including "TRUE", is sent as UNCHECK.
                    val valueToAdd =
                        if (attributeDefinition.type == "FieldTypeBoolean") {
                            if (attributeValue == "true") "CHECKED" else "UNCHECK"
                        } else {
                            attributeValue
                        }
                    answers.add(
                        makeInspectionAnswer(
                            unityId = answerId,
                            value = valueToAdd,
                            inspectionId = externalId,
                            attributeId = questionId
                        )
                    )
                }
            }
        } catch (exception: Exception) {
            // If anything above throws, a string attribute is still sent with its raw value; for
            // other types the error is logged and no answer is added for the question.
            if (attributeDefinition.type == "FieldTypeString") {
                answers.add(
                    makeInspectionAnswer(
                        unityId = answerId,
                        value = attributeValue,
                        inspectionId = externalId,
                        attributeId = questionId
                    )
                )
            } else {
                errorLog("Error While converting to Pelnetix object - ${exception.message}")
            }
        }

        return answers
    }

    /**
     * A null answer id becomes 0 before invertTheSign. The inspection id text is parsed with
     * toInt, so a non-numeric id throws NumberFormatException, and a null value is sent as an
     * empty string.
     */
    private fun makeInspectionAnswer(unityId: Int?, value: String?, inspectionId: String, attributeId: Long): InspectionAnswer {
        return InspectionAnswer(
            answerId = CommonUtil.invertTheSign(unityId ?: 0).toInt(),
            value = value ?: "",
            objectId = inspectionId.toInt(),
            questionId = CommonUtil.invertTheSign(attributeId).toInt(),
        )
    }
}
