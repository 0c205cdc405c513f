/*
 * Pushes locally edited inspection domain items to the Pelnetix service and records the results in
 * the local work database. Items with no external id are new: pushNewInspectionAndUpdateLocal
 * creates them through one of four create calls, chosen by the source of the item's parent, stores
 * the returned id, and then calls updateInspection straight away. updateInspection first makes
 * sure answer ids for the inspection are stored locally, fetching and persisting them when they
 * are not. It then builds an UpdateInspection payload from the item's data and its template
 * questions, posts it, moves the inspection to the projected geometry, marks the item SYNCED and
 * finally pushes its comments and costs. All five payload builders share makeBaseInspectionModel
 * for the common fields, and question and answer ids pass through a sign-inverting helper before
 * they are sent.
 */
package com.welvavex.data.sync.cityworkssync.inspections

import pelnetix.PelnetixInspectionAnswers
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.toAttributeDefinition
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.repository.domainitem.DomainValueData
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.util.json
import com.welvavex.data.sync.cityworkssync.AllActivitySyncHelperInterface
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.CommentsSyncInterface
import com.welvavex.data.sync.cityworkssync.CommonUtil
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.data.sync.cityworkssync.costs.CostsSyncInterface
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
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
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.invertSign
import com.welvavex.kmp.util.warn
import com.welvavex.work.WorkDatabase
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import tables.DomainItem
import tables.pelnetix.PelnetixTemplateQuestions
import tables.forms.AttributeDefinition
import unnamed.getInitiatedByApp

/**
 * Domain items and stored answers are read and written through workDatabase, template questions
 * are read from configDatabase, and reference data and form attribute definitions come from
 * configCache; the class keeps no other state between calls.
 */
class InspectionPush(
    private val allActivitySync: AllActivitySyncHelperInterface,
    private val commonUtil: CommonUtilInterface,
    private val commentsSync: CommentsSyncInterface,
    private val costsSync: CostsSyncInterface,
    private val configCache: ConfigCacheInterface,
    private val inspectionsDomainItemUtil: InspectionsDomainItemUtilInterface,
) : DbClient, InspectionPushInterface {

    /**
     * Written here in two places: when a create succeeds, and when an update succeeds and the item
     * is marked SYNCED.
     */
    private val workDatabase: WorkDatabase by injectDB()
    /**
     * Read only here, to list the template questions for an inspection template id.
     */
    private val configDatabase: ConfigDatabase by injectDB()

    /**
     * Get new Pelnetix inspection domainItems.
     * These domain items are only for those inspections which are not yet created in Pelnetix.
     */
    override fun getNewDomainItems(): List<DomainItem> {
        // sync_status is not checked, so an item with no external id is returned whatever its
        // status. Because getUpdatedDomainItems requires a non-null id, the two lists never share
        // an item.
        val allPelnetixInspectionDomainItems = inspectionsDomainItemUtil.findAllPelnetixInspections().filter { domainItem ->
            domainItem.externaldomainitemid == null
        }
        return allPelnetixInspectionDomainItems
    }

    /**
     * Get updated Pelnetix inspection domainItems.
     * These domain items are only for those inspections which are already created in Pelnetix.
     */
    override fun getUpdatedDomainItems(): List<DomainItem> {
        // Both conditions must hold: an item that was created but is already SYNCED is left out,
        // and an UNSYNCED item that was never created is left to getNewDomainItems.
        val allPelnetixInspectionDomainItems = inspectionsDomainItemUtil.findAllPelnetixInspections().filter { domainItem ->
            domainItem.sync_status == "UNSYNCED" && domainItem.externaldomainitemid != null
        }
        return allPelnetixInspectionDomainItems
    }

    /**
     * Update local DomainItem with inspection api result.
     */
    override suspend fun pushNewInspectionAndUpdateLocal(pelnetixService: PelnetixServiceInterface, domainItem: DomainItem) {
        // A missing or non-numeric "inspectionTemplate" gives 0. The value is read before the
        // create call so that it can be copied to "inspTemplateId", which updateInspection uses to
        // find the template questions.
        val templateId = DomainItemDataHelper.get(domainItem, "inspectionTemplate")?.toString()?.toIntOrNull() ?: 0
        val newInspectionResult = createInspection(pelnetixService, domainItem)
        // A null result or an id of 0 both count as failure. The item is not saved, so its
        // external id stays null and getNewDomainItems returns it again on the next pass.
        val newInspectionId = newInspectionResult?.inspectionId ?: 0
        if (newInspectionId == 0) { // Only create, update later in updateInspection
            errorLog("Failed to create Pelnetix Inspection for Domain Item: " + domainItem.internalid)
            return
        } else {
            // The new id goes into both externaldomainitemid and externalrefid, and geometryurl
            // points at the service's ByIds endpoint. sync_status is left unchanged here; only a
            // successful updateInspection sets it to SYNCED.
            var domainItemToSave = domainItem.copy(
                externaldomainitemid = newInspectionId.toString(),
                externalrefid = newInspectionId.toString(),
                geometryurl = UnityApiConfiguration.pelnetixBaseURL + "Services/AMS/Inspection/ByIds",
            )

            // These keys are written into the item that is saved below. updateInspection reads
            // "inspectionId" back for the add-entity call and "inspTemplateId" for the template
            // question lookup.
            DomainItemDataHelper.set(domainItemToSave, "inspectionId", newInspectionId.toString())
            DomainItemDataHelper.set(domainItemToSave, "inspTemplateId", templateId)
            // Projected dates from the server replace the local ones only when the response
            // carries them.
            newInspectionResult?.prjStartDate?.let { prjStartDate ->
                DomainItemDataHelper.set(domainItemToSave, "prjStartDate", prjStartDate)
            }
            newInspectionResult?.prjFinishDate?.let {
                DomainItemDataHelper.set(domainItemToSave, "prjFinishDate", it)
            }
            // Saving before the update call keeps the new external id even if updateInspection
            // returns early. An item whose status is still UNSYNCED then moves to
            // getUpdatedDomainItems and is retried as an update instead of being created a second
            // time.
            workDatabase.domainItemQueries.updateOrInsert(domainItemToSave)
            info("Successfully Created Pelnetix Inspection id: " + newInspectionId)

            // One push call to update the form values for the above created inspection.
            updateInspection(pelnetixService, domainItemToSave)
        }
    }

    /**
     * An early return, either because no answers came back or because the update call failed,
     * leaves the item unsaved and not SYNCED. A failed move is only logged, and the item is still
     * marked SYNCED.
     */
    override suspend fun updateInspection(pelnetixService: PelnetixServiceInterface, domainItem: DomainItem) {
        // Stored answers are keyed by the external id read as a Long, so that id must be numeric.
        // With no external id, the list is empty.
        var pelnetixInspectionAnswers = domainItem.externaldomainitemid?.let { inspectionId ->
            workDatabase.pelnetixInspectionAnswersQueries.findByInspectionId(inspectionId.toLong()).executeAsList()
        } ?: listOf()

        // The safe cast gives null when "inspTemplateId" holds anything other than a Long.
        val domainItemInspectionTemplateId = DomainItemDataHelper.get(domainItem, "inspTemplateId") as? Long
        val templateQuestions = configDatabase.pelnetixTemplateQuestionsQueries
            .findByTemplateId(domainItemInspectionTemplateId)
            .executeAsList()

        // Answers are fetched from Pelnetix when none are stored locally or any stored row lacks
        // an answerId. Without an answerId, an answer cannot be matched to its server record.
        val needPelnetixInspectionAnswers = pelnetixInspectionAnswers.isEmpty() || pelnetixInspectionAnswers.any { it.answerId == null }
        // When the template has no questions, no answers are built below, so nothing is fetched
        // even if stored answers are missing.
        if (needPelnetixInspectionAnswers && templateQuestions.isNotEmpty()) {
            val inspectionId = domainItem.externaldomainitemid?.toInt()
            // Request the answerIds and questionIds for this inspection from Pelnetix.
            info("New Inspection Answers...")
            val pelnetixNewInspectionAnswers = inspectionId?.let { newInspectionId ->
                pelnetixService.fetchInspectionAnswers(listOf(newInspectionId))
            } ?: listOf()

            // Nothing is posted for the inspection when this happens. The item keeps its current
            // sync status and is tried again on a later pass.
            if (pelnetixNewInspectionAnswers.isEmpty()) { // No answerIds and questionIds came back from Pelnetix.
                errorLog("Failed to received Pelnetix Answers for Inspection id: $inspectionId")
                return
            } else {
                // Persist new answerIds and questionIds.
                allActivitySync.persistInspectionAnswers(pelnetixNewInspectionAnswers, true)
            }
            // The answers are read again from the database so that the loop below matches
            // questions against the answer ids that were just persisted.
            pelnetixInspectionAnswers = domainItem.externaldomainitemid?.let { inspectionId ->
                workDatabase.pelnetixInspectionAnswersQueries.findByInspectionId(inspectionId.toLong()).executeAsList()
            } ?: listOf()
        }

        // makeBaseInspectionModel has already set answers to a new empty list. `answers` refers to
        // that same list, so whatever is added to it below is sent in the payload.
        val postModel = makePostInspectionBase(domainItem)
        val answers = postModel.answers
        // The questions list is filled only when the template has questions; otherwise this method
        // leaves it unset.
        if (templateQuestions.isNotEmpty()) {
            postModel.questions = arrayListOf()
            // Add question ids to the parent.
            // In addition, add the templateQuestionsAnswer.
            val formAttribuites = configCache.attributeDefinitionsByDomainItemTypeCache[domainItem.domainitemtype_id to domainItem.requires_user_action] as LinkedHashMap<String, AttributeDefinitionData>?
            for (templateQuestion in templateQuestions) {
                val attribute = formAttribuites?.get(templateQuestion.attributeColumnName)
                attribute?.let {
                    // The stored answer is matched by questionId. When no stored answer matches,
                    // inspAnswer is null and the answer id falls back to 0 in
                    // makeInspectionAnswer.
                    val inspAnswer = pelnetixInspectionAnswers.firstOrNull { inspAnswer ->
                        inspAnswer.questionId == templateQuestion.questionId
                    }
                    answers?.addAll(makeInspectionAnswers(toAttributeDefinition(it), templateQuestion, domainItem, inspAnswer))
                    // Question details are added only for questions that have an id. For a column
                    // named "q1", the explanation is read from "q1_explanation" and the
                    // instructions from "q1_instructions"; each is an empty string when missing.
                    templateQuestion.questionId?.let { questionId ->
                        postModel.questions?.add(InspectionQuestionDetails(
                            explanation = DomainItemDataHelper.get(domainItem, "${templateQuestion.attributeColumnName}_explanation")?.toString() ?: "",
                            instructions = DomainItemDataHelper.get(domainItem, "${templateQuestion.attributeColumnName}_instructions")?.toString() ?: "",
                            // Flip the sign of the question id for the backend.
                            questionId = invertSign(questionId).toInt(),
                        ))
                    }
                }
            }
        }

        // "inspectionId" is set by pushNewInspectionAndUpdateLocal. If it is missing or
        // non-numeric the value is 0, and 0 is still passed to addInspectionEntity when an entity
        // is present.
        val inspectionId2 = DomainItemDataHelper.get(domainItem, "inspectionId")?.toString()?.toIntOrNull() ?: 0
        val entityType = DomainItemDataHelper.get(domainItem, "entityType")?.toString()
        val entityUid = DomainItemDataHelper.get(domainItem, "entityUid")?.toString()
        // The entity is attached only when both its type and its uid are non-empty. This happens
        // before the update call, and a failure to attach is logged without stopping the update.
        if (!entityUid.isNullOrEmpty() && !entityType.isNullOrEmpty()) {
            addInspectionEntity(pelnetixService, inspectionId2, entityType, entityUid)
        }

        // Failure here means either a failed Result or a response with status 1; any other status
        // counts as success. The method returns before the item is saved, so it stays unsynced.
        val updateInspectionResult = pelnetixService.updateInspection(postModel)
        if (updateInspectionResult.isFailure || updateInspectionResult.getOrNull()?.status == 1) {
            errorLog("Failed to Update Inspection id: " + postModel.inspectionId)
            return
        }

        // Set the x/y coordinates of the inspection from the projected geometry.
        val geometry = commonUtil.getPelnetixProjectedGeometry(domainItem)
        if (geometry != null) {
            val moveRequest = MoveInspectionApiRequest(
                id = domainItem.externaldomainitemid?.toInt(),
                spatialReference = geometry.spatialReference.id,
                xcoordinate = geometry.centre.x,
                ycoordinate = geometry.centre.y,
            )

            // Uses the same failure test as the update call, but on failure the method goes on
            // instead of returning.
            val result = pelnetixService.updateInspectionCoordinates(moveRequest)
            if (result.isFailure || result.getOrNull()?.status == 1) {
                errorLog("Failed to move inspection id: " + postModel.inspectionId)
                // Carry on and still mark the DomainItem as synced.
            }
        }

        // The item is saved as SYNCED before comments and costs are pushed, so their outcome does
        // not change its sync status in this method.
        var domainItemToSave = domainItem.copy(
            sync_status = "SYNCED",
        )
        workDatabase.domainItemQueries.updateOrInsert(domainItemToSave)
        info("Successfully Updated Pelnetix Inspection id: " + inspectionId2)

        commentsSync.inspectionCommentsPush(pelnetixService, listOf(domainItemToSave))
        costsSync.inspectionCostsPush(pelnetixService, listOf(domainItemToSave))
    }

    /**
     * Returns the created inspection, or null when the service reports an error. Only the first
     * related row is used as the parent, and the parent counts only if it already has an external
     * id; without one, a plain create is sent even when a parent row exists.
     */
    private suspend fun createInspection(pelnetixService: PelnetixServiceInterface, domainItem: DomainItem): InspectionBase? {
        // The first row returned by findPelnetixRelatedChildren is used as the parent. Any
        // further rows are ignored.
        val parentDomainItemInspection = workDatabase.domainItemQueries
            .findPelnetixRelatedChildren(domainItem.internalid)
            .executeAsList()
            .firstOrNull()

        // The create call depends on the Pelnetix source of the parent, if there is one.
        val parentType = parentDomainItemInspection?.let { configCache.pelnetixDomainItemTypeSourceCache[it.domainitemtype_id] as PelnetixDomainItemSource? }
        val newInspectionResultStruct = if (parentDomainItemInspection?.externaldomainitemid != null) {
            when (parentType) {
                // there is a parent work order.
                PelnetixDomainItemSource.PELNETIX_WORKORDER -> {
                    val model = makeInspectionFromWorkOrderModel(parentDomainItemInspection, domainItem)
                    info("Pelnetix Create Inspection From WorkOrder Payload \n $model")
                    pelnetixService.createInspectionFromWorkOrder(model)
                }
                PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST -> {
                    val model = makeInspectionFromServiceRequestModel(domainItem, parentDomainItemInspection)
                    info("Pelnetix Create Inspection From ServiceRequest Payload \n $model")
                    pelnetixService.createInspectionFromServiceRequest(model)
                }
                else -> {
                    // there is a parent inspeciton.
                    val model = makeInspectionFromParentModel(parentDomainItemInspection, domainItem)
                    info("Pelnetix Create Inspection From ParentInspection Payload \n $model")
                    pelnetixService.createInspectionFromParent(model)
                }
            }
        } else {
            // no parent
            // there is no parent work order or parent inspection.
            val model = makeInspectionModel(domainItem)
            info("Pelnetix Create Inspection Payload \n $model")
            pelnetixService.createInspection(model)
        }

        val newInspectionResult = newInspectionResultStruct

        // Success needs both a non-null value and status 0. Status 2 logs a separate permission
        // message, and every other failure logs the service's message and status; in both cases
        // null is returned.
        return if (newInspectionResult.value == null || newInspectionResult.status != 0) {
            // there was an issue with the pelnetix API
            errorLog(
                "Response Status Code: ${newInspectionResult.status}\n" +
                    "Response Message: ${newInspectionResult.message}",
            )
            if (newInspectionResult.status == 2) {
                errorLog("Failed to create Pelnetix Inspection due to insufficient create permissions.")
            } else {
                errorLog("Pelnetix Inspection Create API Failed: `${newInspectionResult.message}` (${newInspectionResult.status})")
            }
            null
        } else {
            newInspectionResult.value
        }
    }

    /**
     * The entity's sid, uid and type are copied into both the entity fields and the feature
     * fields. A missing sid becomes 0, while a missing type or uid stays null. The coordinates
     * come from the item's raw geometry, not from the projected geometry that makeInspectionModel
     * uses.
     */
    private fun makeInspectionFromParentModel(parentDomainItemInspection: DomainItem, currentDomainItem: DomainItem): CreateInspectionFromInspection {
        val entityType = DomainItemDataHelper.get(currentDomainItem, "entityType")?.toString()
        val entitySid = DomainItemDataHelper.get(currentDomainItem, "entitySid")?.toString()?.toIntOrNull() ?: 0
        val entityUid = DomainItemDataHelper.get(currentDomainItem, "entityUid")?.toString()
        val geometry = currentDomainItem.geometry?.let { MapGeometry.parseJsonGeometry(it) }
        val templateId = DomainItemDataHelper.get(currentDomainItem, "inspectionTemplate")?.toString()?.toIntOrNull() ?: 0

        val entity = WorkOrderEntity()
        entity.entitySid = entitySid
        entity.entityUid = entityUid
        entity.entityType = entityType
        entity.featureId = entitySid
        entity.featureUid = entityUid
        entity.featureType = entityType

        return CreateInspectionFromInspection(
            inspectionTemplateId = templateId,
            entityType = entityType,
            entity = entity,
            getGisData = true,
            xcoordinate = geometry?.centre?.x,
            ycoordinate = geometry?.centre?.y,
            basisinspectionid = parentDomainItemInspection.externaldomainitemid?.toInt(),
        ).also { base ->
            makeBaseInspectionModel(base, currentDomainItem)
        }
    }

    /**
     * The parent's external id is sent twice, once as the original string in basisid and once as a
     * Long in basisidInt, so it must be numeric.
     */
    private fun makeInspectionFromWorkOrderModel(parentDomainItemInspection: DomainItem, currentDomainItem: DomainItem): CreateInspectionFromWorkOrder {
        val entityType = DomainItemDataHelper.get(currentDomainItem, "entityType")?.toString()
        val entitySid = DomainItemDataHelper.get(currentDomainItem, "entitySid")?.toString()?.toIntOrNull() ?: 0
        val entityUid = DomainItemDataHelper.get(currentDomainItem, "entityUid")?.toString()
        val geometry = currentDomainItem.geometry?.let { MapGeometry.parseJsonGeometry(it) }
        val templateId = DomainItemDataHelper.get(currentDomainItem, "inspectionTemplate")?.toString()?.toIntOrNull() ?: 0

        val entity = WorkOrderEntity()
        entity.entitySid = entitySid
        entity.entityUid = entityUid
        entity.entityType = entityType
        entity.featureId = entitySid
        entity.featureUid = entityUid
        entity.featureType = entityType

        return CreateInspectionFromWorkOrder(
            inspectionTemplateId = templateId,
            entityType = entityType,
            entity = entity,
            getGisData = true,
            xcoordinate = geometry?.centre?.x,
            ycoordinate = geometry?.centre?.y,
            basisid = parentDomainItemInspection.externaldomainitemid,
            basisidInt = parentDomainItemInspection.externaldomainitemid?.toLong(),
        ).also { base ->
            makeBaseInspectionModel(base, currentDomainItem)
        }
    }

    /**
     * Unlike the other builders, this one takes the current item first and the parent second. A
     * non-numeric parent id becomes a basisSrId of 0 here instead of throwing.
     */
    private fun makeInspectionFromServiceRequestModel(
        currentDomainItem: DomainItem,
        parentDomainItemInspection: DomainItem,
    ): CreateInspectionFromServiceRequest {
        val entityType = DomainItemDataHelper.get(currentDomainItem, "entityType")?.toString()
        val entitySid = DomainItemDataHelper.get(currentDomainItem, "entitySid")?.toString()?.toIntOrNull() ?: 0
        val entityUid = DomainItemDataHelper.get(currentDomainItem, "entityUid")?.toString()
        val geometry = currentDomainItem.geometry?.let { MapGeometry.parseJsonGeometry(it) }
        val templateId = DomainItemDataHelper.get(currentDomainItem, "inspectionTemplate")?.toString()?.toIntOrNull() ?: 0

        val entity = WorkOrderEntity()
        entity.entitySid = entitySid
        entity.entityUid = entityUid
        entity.entityType = entityType
        entity.featureId = entitySid
        entity.featureUid = entityUid
        entity.featureType = entityType
        return CreateInspectionFromServiceRequest(
            inspectionTemplateId = templateId,
            entityType = entityType,
            entity = entity,
            xcoordinate = geometry?.centre?.x,
            ycoordinate = geometry?.centre?.y,
            getGisData = true,
            basisSrId = parentDomainItemInspection.externaldomainitemid?.toIntOrNull() ?: 0,
        ).also { base ->
            makeBaseInspectionModel(base, currentDomainItem)
        }
    }

    /**
     * This builder is used when there is no usable parent. Here a missing entity type or uid
     * becomes an empty string, the coordinates come from the projected geometry, and
     * initiatedbyapp is set only in this builder.
     */
    private fun makeInspectionModel(
        currentDomainItem: DomainItem,
    ): CreateInspection {
        val entityType = DomainItemDataHelper.get(currentDomainItem, "entityType")?.toString() ?: ""
        val entitySid = DomainItemDataHelper.get(currentDomainItem, "entitySid")?.toString()?.toIntOrNull() ?: 0
        val entityUid = DomainItemDataHelper.get(currentDomainItem, "entityUid")?.toString() ?: ""
        val geometry = commonUtil.getPelnetixProjectedGeometry(currentDomainItem)
        val templateId = DomainItemDataHelper.get(currentDomainItem, "inspectionTemplate")?.toString()?.toIntOrNull() ?: 0

        val entity = WorkOrderEntity()
        entity.entitySid = entitySid
        entity.entityUid = entityUid
        entity.entityType = entityType
        entity.featureId = entitySid
        entity.featureUid = entityUid
        entity.featureType = entityType
        return CreateInspection(
            inspectionTemplateId = templateId,
            entityType = entityType,
            entity = entity,
            getGisData = true,
            xcoordinate = geometry?.centre?.x,
            ycoordinate = geometry?.centre?.y,
            initiatedbyapp = getInitiatedByApp,
        ).also { base ->
            makeBaseInspectionModel(base, currentDomainItem)
        }
    }

    /**
     * specialPayload is used only for the log line; the service call receives the id, type and uid
     * as separate arguments. Any result other than 0 is logged as a failure, and nothing is thrown
     * to the caller.
     */
    private suspend fun addInspectionEntity(
        pelnetixService: PelnetixServiceInterface,
        inspectionId: Int,
        entityType: String,
        entityUid: String,
    ) {
        val specialPayload = """
            {
                "InspectionId": $inspectionId,
                "EntityType": "$entityType",
                "EntityUid": "$entityUid",
                "UpdateXY":true
            }
        """.trimIndent()
        info("Pelnetix Add Inspection Entity Payload \n $specialPayload")
        val addResult = pelnetixService.addEntityByPayload(inspectionId, entityType, entityUid)
        if (addResult != 0) {
            errorLog("Failed to Add Entity for Inspection id: $inspectionId")
        }
    }

    /**
     * Builds the update payload. makeBaseInspectionModel fills the shared fields first, and the
     * fields that only an update has are set after it.
     */
    private fun makePostInspectionBase(
        domainItem: DomainItem,
    ): UpdateInspection {
        // pick the correct pelnetix reference data
        val refData = configCache.domainValueDataByDomainNameCache["cw_ct_inspreso"] as List<DomainValueData>?

        val resolution = DomainItemDataHelper.get(domainItem, "resolution")?.toString()

        val resolutionLookup = refData?.find { it.id == resolution }?.id.toString()

        val externalDomainItemId = domainItem.externaldomainitemid?.toInt()
        // A non-numeric "inspectedBySid" is sent as null, not as 0 as submitToEmployeeSid is.
        val inspectedSid = DomainItemDataHelper.get(domainItem, "inspectedBySid")?.toString()?.toIntOrNull()
        val inspDate = DomainItemDataHelper.get(domainItem, "inspDate")?.toString()
        // This uses the same Long safe cast as updateInspection, so a stored value of any other
        // type gives a null template id.
        val templateId = (DomainItemDataHelper.get(domainItem, "inspTemplateId") as? Long)?.toInt()

        return UpdateInspection(
            inspectedBySid = inspectedSid,
            inspDate = inspDate,
            inspectionId = externalDomainItemId,
            inspTemplateId = templateId,
        ).also { base ->
            makeBaseInspectionModel(base, domainItem)
            base.actualFinishDate = DomainItemDataHelper.get(domainItem, "actFinishDate")?.toString()
            // "prjFinishDate" may have been written earlier by pushNewInspectionAndUpdateLocal
            // from the create response.
            base.projectedFinishDate = DomainItemDataHelper.get(domainItem, "prjFinishDate")?.toString()
            base.resolution = resolutionLookup
        }
    }

    /**
     * Shared by all five payload builders. It replaces answers with a new empty list, so any
     * answers must be added after it runs, as updateInspection does. Missing numbers become 0.0,
     * missing texts and dates become "", and a missing submitToEmployeeSid becomes 0. The
     * remaining string fields stay null when they are absent.
     */
    private fun makeBaseInspectionModel(
        model: PostInspectionBase,
        currentDomainItem: DomainItem,
    ) {
        val status = DomainItemDataHelper.get(currentDomainItem, "status")?.toString()
        val priority = DomainItemDataHelper.get(currentDomainItem, "priority")?.toString()
        val prjStartDate = DomainItemDataHelper.get(currentDomainItem, "prjStartDate")?.toString()
        val submitToEmployeeSid = DomainItemDataHelper.get(currentDomainItem, "submitToEmployeeSid")?.toString()?.toIntOrNull() ?: 0
        model.answers = mutableListOf()
        model.status = status
        model.priority = priority
        model.projectedStartDate = prjStartDate
        // The same start date is sent under both field names.
        model.prjStartDate = prjStartDate
        model.submitToEmployeeSid = submitToEmployeeSid
        model.foremanRecomnd = DomainItemDataHelper.get(currentDomainItem, "foremanRecomnd")?.toString()
        model.observationSum = DomainItemDataHelper.get(currentDomainItem, "observationSum")?.toString()
        model.repairsMade = DomainItemDataHelper.get(currentDomainItem, "repairsMade")?.toString()
        model.metadata = DomainItemDataHelper.get(currentDomainItem, "metadata")?.toString()
        model.level_Id = DomainItemDataHelper.get(currentDomainItem, "level_Id")?.toString()
        model.facility_Id = DomainItemDataHelper.get(currentDomainItem, "facility_Id")?.toString()
        model.location = DomainItemDataHelper.get(currentDomainItem, "location")?.toString()
        model.date1 = convertToPelnetixDateFormat(DomainItemDataHelper.get(currentDomainItem, "date1")?.toString())
        model.date2 = convertToPelnetixDateFormat(DomainItemDataHelper.get(currentDomainItem, "date2")?.toString())
        model.date3 = convertToPelnetixDateFormat(DomainItemDataHelper.get(currentDomainItem, "date3")?.toString())
        model.date4 = convertToPelnetixDateFormat(DomainItemDataHelper.get(currentDomainItem, "date4")?.toString())
        model.date5 = convertToPelnetixDateFormat(DomainItemDataHelper.get(currentDomainItem, "date5")?.toString())
        model.num1 = DomainItemDataHelper.get(currentDomainItem, "num1")?.toString()?.toDoubleOrNull() ?: 0.0
        model.num2 = DomainItemDataHelper.get(currentDomainItem, "num2")?.toString()?.toDoubleOrNull() ?: 0.0
        model.num3 = DomainItemDataHelper.get(currentDomainItem, "num3")?.toString()?.toDoubleOrNull() ?: 0.0
        model.num4 = DomainItemDataHelper.get(currentDomainItem, "num4")?.toString()?.toDoubleOrNull() ?: 0.0
        model.num5 = DomainItemDataHelper.get(currentDomainItem, "num5")?.toString()?.toDoubleOrNull() ?: 0.0
        model.text1 = DomainItemDataHelper.get(currentDomainItem, "text1")?.toString() ?: ""
        model.text2 = DomainItemDataHelper.get(currentDomainItem, "text2")?.toString() ?: ""
        model.text3 = DomainItemDataHelper.get(currentDomainItem, "text3")?.toString() ?: ""
        model.text4 = DomainItemDataHelper.get(currentDomainItem, "text4")?.toString() ?: ""
        model.text5 = DomainItemDataHelper.get(currentDomainItem, "text5")?.toString() ?: ""
        model.text6 = DomainItemDataHelper.get(currentDomainItem, "text6")?.toString() ?: ""
        model.text7 = DomainItemDataHelper.get(currentDomainItem, "text7")?.toString() ?: ""
        model.text8 = DomainItemDataHelper.get(currentDomainItem, "text8")?.toString() ?: ""
        model.text9 = DomainItemDataHelper.get(currentDomainItem, "text9")?.toString() ?: ""
        model.text10 = DomainItemDataHelper.get(currentDomainItem, "text10")?.toString() ?: ""
    }

    // Passes the date through unchanged; a missing date becomes an empty string.
    private fun convertToPelnetixDateFormat(date: String?): String {
        // Keeps the five date fields non-null in the payload.
        return date ?: ""
    }

    /**
     * Splits a value such as "123_YES" into its answer id and answer value.
     * When only an id is given and a reference data table is set, the value is
     * the description of the matching entry in that table.
     */
    private fun splitAnswerIdAndValue(idAndValue: String?, referenceDataTable: String?): Pair<Int?, String?> {
        // With limit 2, only the first underscore splits. "123_YES_NO" gives id 123 and value
        // "YES_NO", "abc_X" gives id null and value "X", and a null input gives (null, null).
        val result = idAndValue?.split("_", limit = 2)
        val stringId = result?.get(0)
        val id = stringId?.toIntOrNull()
        // A single part with a table, such as "45", gives id 45 and the description of the table
        // entry whose id equals 45L. When no entry matches, the value is null.
        val value = if (result?.size == 1 && referenceDataTable != null) {
            val table = configCache.domainValueDataByDomainNameCache[referenceDataTable] as List<DomainValueData>?
            table?.find { it.id == stringId?.toLongOrNull() }?.description
        } else {
            result?.get(1)
        }
        return id to value
    }

    /**
     * Builds the answers for one template question. The list stays empty when the item has no
     * external id or the question has no id. Any exception while converting the value is caught
     * below: a string field falls back to its raw value, and every other type gives an empty list.
     */
    private fun makeInspectionAnswers(attribute: AttributeDefinition, q: PelnetixTemplateQuestions, domainItem: DomainItem, pelnetixInspectionAnswers: PelnetixInspectionAnswers?): MutableList<InspectionAnswer> {
        val answers = mutableListOf<InspectionAnswer>()
        val dataToSend = DomainItemDataHelper.get(domainItem, q.attributeColumnName) as String?

        val inspectionId = domainItem.externaldomainitemid
        if (inspectionId == null) {
            warn("Domain Item does not have an external id, skipping inspection answer creation ${domainItem.internalid} ${domainItem.displayname}")
            return answers
        }

        val pelnetixAnswerId = q.questionId
        // A valid question ID is needed.
        if (pelnetixAnswerId == null) {
            warn("Maintain Template Question ID is null for ${q.attributeColumnName} domain item ${domainItem.externaldomainitemid}")
            return answers
        }

        // A null value still sends one answer, with an empty answer text and the stored answer id,
        // so the matching server record is updated too.
        if (dataToSend == null) {
            val id = pelnetixInspectionAnswers?.answerId?.toInt()
            answers.add(makeInspectionAnswer(id, null, inspectionId, pelnetixAnswerId))
            return answers
        }

        try {
            // Date values are sent as stored, without JSON parsing or conversion.
            if (attribute.type == "FieldTypeDate") {
                answers.add(makeInspectionAnswer(pelnetixInspectionAnswers?.answerId?.toInt(), dataToSend, inspectionId, pelnetixAnswerId))
                return answers
            } else {
                // Example: "[\"1_A\",\"2_B\"]" decodes to a JsonArray and "42" decodes to a number
                // primitive. "hello" is not valid JSON, so it is wrapped as a string primitive.
                val rootLevelData = try {
                    json.decodeFromString(JsonElement.serializer(), dataToSend)
                } catch (jde: SerializationException) {
                    // Not JSON, so treat it as a plain string.
                    json.encodeToJsonElement(String.serializer(), dataToSend)
                }

                // An array counts as multi-select only when the attribute allows it. Otherwise an
                // array falls to the reference-data branch, where the cast to JsonPrimitive throws
                // and the catch block handles it.
                if (rootLevelData is JsonArray && attribute.allowMultiSelect) { // this lets us know it's multi-select
                    for (item in rootLevelData as JsonArray) {
                        // Each element becomes its own answer, and its answer id comes from the
                        // element's prefix, not from the stored answer. An element that is not a
                        // primitive throws and is handled by the catch block.
                        val itemAsPrimitive = item as JsonPrimitive
                        val (id, value) = splitAnswerIdAndValue(itemAsPrimitive.contentOrNull, attribute.referenceDataTable)
                        answers.add(makeInspectionAnswer(id, value, inspectionId, pelnetixAnswerId))
                    }
                    return answers
                } else if (!attribute.referenceDataTable.isNullOrEmpty()) {
                    // Example: "\"7_Good\"" gives answer id 7 and value "Good". As in the
                    // multi-select case, the stored answer id is not used here.
                    val itemAsPrimitive = rootLevelData as JsonPrimitive
                    val (id, value) = splitAnswerIdAndValue(itemAsPrimitive.contentOrNull, attribute.referenceDataTable)
                    answers.add(makeInspectionAnswer(id, value, inspectionId, pelnetixAnswerId))
                    return answers
                } else {
                    // non-reference data
                    val value = if (attribute.type == "FieldTypeBoolean") {
                        // Only the exact string "true" maps to CHECKED. Any other value, including
                        // "TRUE", maps to UNCHECK.
                        if (dataToSend == "true") {
                            "CHECKED"
                        } else {
                            "UNCHECK"
                        }
                    } else {
                        dataToSend
                    }
                    answers.add(makeInspectionAnswer(pelnetixInspectionAnswers?.answerId?.toInt(), value, inspectionId, pelnetixAnswerId))
                    return answers
                }
            }
        } catch (e: Exception) {
            // For string fields the whole raw value is sent as one answer with the stored answer
            // id. For every other type the error is logged and the list is returned empty.
            if (attribute.type == "FieldTypeString") {
                answers.add(makeInspectionAnswer(pelnetixInspectionAnswers?.answerId?.toInt() ?: 0, dataToSend, inspectionId, pelnetixAnswerId))
                return answers
            } else {
                errorLog("Error While converting to Pelnetix object - ${e.message}")
                return answers
            }
        }
    }

    /**
     * A null answer id becomes 0 before its sign is inverted. objectId is the inspection's
     * external id and must parse as an Int.
     */
    private fun makeInspectionAnswer(
        inspAnswerId: Int?,
        value: String?,
        objectId: String,
        questionId: Long,
    ): InspectionAnswer =
        InspectionAnswer(
            answerId = CommonUtil.invertTheSign(inspAnswerId ?: 0).toInt(),
            answer = value ?: "",
            objectId = objectId.toInt(),
            questionId = CommonUtil.invertTheSign(questionId).toInt(),
        )
}
