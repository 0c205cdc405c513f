/*
 * Keeps the local smart-forms data in step with the smart forms service. There are four flows. The
 * first checks whether form configuration changed. The second builds domain item types and map
 * layers from form-definition associations. The third, fetchAndStoreFormDefinition, rebuilds a
 * form definition's whole tree: display groups, attributes, child attributes, relationships and
 * domain values. The fourth pulls forms for completed inspections, work orders and service
 * requests, links each to its parent item and stores attachments. The association flow calls
 * fetchAndStoreFormDefinition first and then writes its own rows in a separate transaction.
 * deleteForms sends deletions to the server before removing the local rows. formsResponseList is
 * the only mutable field and is replaced on each form fetch.
 */
package com.welvavex.data.sync.forms

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.DatabaseUtil.safeExecuteAsOneOrNull
import com.welvavex.data.Sequence
import com.welvavex.data.WorkDatabaseUtil
import com.welvavex.data.createDomainItemType
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.attachments.AttachmentRepositoryInterface
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.newAttributeDefinition
import com.welvavex.data.repository.domainitem.DomainValueKeyType
import com.welvavex.data.repository.domainitem.Status
import com.welvavex.data.repository.domainitem.toDomainItemData
import com.welvavex.data.repository.newAttributeDisplayGroup
import com.welvavex.data.repository.util.json
import com.welvavex.data.sync.cityworkssync.INSPECTION_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.SERVICEREQUEST_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.data.sync.cityworkssync.WORKORDER_RELATED_ITEM_TYPE
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import com.welvavex.smartforms.SmartFormsServiceInterface
import com.welvavex.unity.api.model.AttributeDisplayGroup
import com.welvavex.unity.api.model.DomainDefinition
import com.welvavex.unity.api.model.PostFormResponse
import com.welvavex.unity.api.model.Relationship
import com.welvavex.unity.api.model.toFormDefinitionDbModels
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import tables.DomainItem
import tables.DomainItemRelationship
import tables.bootstrap.GlobalParameter
import tables.domain.DomainItemTypeMapLayer
import tables.forms.AttributeDefinition
import tables.forms.DomainValue
import tables.forms.FormDefinition
import tables.workflow.DomainItemType
import tables.workflow.FormDefinitionDomainItemStatusType

class SmartFormsSync(
    private val smartFormsService: SmartFormsServiceInterface,
    private val smartFormsPush: SmartFormsPushInterface,
    private val smartFormsDomainItemUtil: SmartFormsDomainItemUtilInterface,
    val credentialsServiceInterface: CredentialsServiceInterface,
    private val attachmentRepository: AttachmentRepositoryInterface,
    private val globalDataRepository: GlobalDataRepositoryInterface,
) : DbClient {
    private val configDatabase: ConfigDatabase by injectDB()
    /**
     * This is the "temp" instance, used only when fetchAndStoreFormDefinition is called with
     * tempDb = true; every other method reads and writes the default configDatabase.
     */
    private val configTempDatabase: ConfigDatabase by injectDB("temp")
    private val workDatabase: WorkDatabase by injectDB()
    /**
     * Holds the last searchForms result. It is overwritten on every fetchAndPersistForms call and
     * set to an empty list when the service returns null.
     */
    private var formsResponseList = listOf<PostFormResponse>()

    /**
     * Delegates entirely to smartFormsPush, handing it this class's service so both use the same
     * client.
     */
    suspend fun pushNewFormAndUpdateLocal() {
        smartFormsPush.pushNewFormAndUpdateLocal(smartFormsService)
    }

    /**
     * Prefixes are stripped one after another in the listed order, so nested prefixes only partly
     * come off. "in-wo-7" loses "in-" and then "wo-", giving "7". "wo-in-7" loses only "wo-" and
     * stays "in-7". An id with no listed prefix is returned unchanged.
     */
    private fun removeLinkedEntityPrefix(linkedEntityId: String): String {
        val prefixes = listOf("in-", "wo-", "sr-")
        var result = linkedEntityId
        for (prefix in prefixes) {
            result = result.removePrefix(prefix)
        }
        return result
    }

    /**
     * Returns true when a configuration change is detected. Local versions are keyed by
     * form-definition id, but only for definitions in the smart-forms classification. The server's
     * configVersion is parsed with toInt, so a non-numeric value throws here.
     */
    suspend fun checkForSmartFormConfigChanges(): Boolean {
        val configurationResponse = smartFormsService.getFormDefinitionConfigVersions()
        val localFormDefinitionsVersion =
            configDatabase.formDefinitionQueries.findByDomainItemClassificationId(
                SmartFormsConfigurations.smartFormsClassificationId,
            ).executeAsList().associateBy({ it._id }, { it.version }).toMutableMap()
        // Only the first form definition returned by the server is compared
        configurationResponse?.data?.firstOrNull()?.let { formDefinition ->
            val localVersion = localFormDefinitionsVersion.remove(formDefinition.id)
            // The result is false only when the definition exists locally and the server
            // configVersion is null or not above the local version. Local 5 with server "5" gives
            // false. Local 3 with server "5" gives true. A server definition with no local row
            // also gives true, because localVersion is null.
            return (localVersion != null &&
                (
                    formDefinition.configVersion == null ||
                        localVersion >= formDefinition.configVersion!!.toInt()
                    )).not().also {
                if (it) {
                    info(
                        "Smart Forms configuration change detected for FormDefinition ID: ${formDefinition.id}. Local version: $localVersion, Server version: ${formDefinition.version}",
                    )
                }
            }
        }
        // Reached when the server response, its data or its first entry is null or empty.
        return false
    }

    /**
     * For each association, the method resolves a template domain item type from the caller's
     * resource info. It then finds the "associatedForms" attribute on that type's form definition;
     * associations where any step finds nothing are skipped. Every associated form id yields one
     * map-layer row and one form domain item type. These rows are persisted only after their
     * definitions have been fetched and stored.
     */
    suspend fun fetchAndPersistFormDefinitionAssociations(smartFormsResourceInfoList: List<SmartFormsResourceInfo>) {
        info("Retrieving FormDefinition Associations")
        val domainItemTypeMapLayerList = mutableListOf<DomainItemTypeMapLayer>()
        val formDomainItemTypeList = mutableListOf<DomainItemType>()
        val formDefinitionIds = mutableListOf<String>()
        val newFormDomainItemTypeIds = mutableMapOf<String, String>()
        val formDefinitionAssociations = smartFormsService.searchFormDefinitionAssociationsByIds(
            smartFormsResourceInfoList.map { it.resourceId },
        ) ?: emptyList()

        if (formDefinitionAssociations.isNotEmpty()) {
            formDefinitionAssociations.forEach { formDefinitionAssociation ->

                val domainItemTypeId =
                    smartFormsResourceInfoList
                        .firstOrNull {
                            // With several resource infos for the same resourceId, only the first
                            // one's domainItemTypeId is used.
                            it.resourceId == formDefinitionAssociation.resourceId
                        }?.domainItemTypeId
                if (domainItemTypeId == null) {
                    debug("No DomainItemTypeId found for resourceId: ${formDefinitionAssociation.resourceId}")
                    return@forEach
                }

                // Find the template DomainItemType
                val domainItemType = configDatabase.domainItemTypeQueries
                    .getById(domainItemTypeId)
                    .safeExecuteAsOneOrNull()

                val formDefinitionId = domainItemType?.formdefinition ?: return@forEach

                val attributeDefinition = configDatabase.attributeDefinitionQueries
                    .findByColumnNameAndFormDefinitionId("associatedForms", formDefinitionId)
                    .safeExecuteAsOneOrNull()

                if (domainItemTypeId.isEmpty() || attributeDefinition == null) {
                    return@forEach
                }

                // This is re-read for every association and runs before the transaction below, so
                // it only sees types that already existed when the method started.
                val domainItemTypes = withContext(Dispatchers.IO) {
                    configDatabase.domainItemTypeQueries
                        .getDomainItemTypeByClassificationId(SmartFormsConfigurations.smartFormsClassificationId)
                        .executeAsList()
                }

                // If two types share one form definition, associateBy keeps the last one.
                val formdefinitionIdToDomainItemTypeMap =
                    domainItemTypes.associateBy { it.formdefinition }

                formDefinitionAssociation.formDefinitionIds.forEach { id ->
                    val domainItemTypeFromMap = formdefinitionIdToDomainItemTypeMap[id]
                    // A form already typed locally keeps its type id. Otherwise one new sequence
                    // id is drawn per form id and memoised in newFormDomainItemTypeIds. Say form
                    // "F1" is new and listed by two associations: both get the same freshly drawn
                    // id.
                    val domainItemTypeIdValue =
                        domainItemTypeFromMap?._id ?: newFormDomainItemTypeIds.getOrPut(id) { Sequence.getNextValStr() }

                    // The row ties the template's associatedForms attribute id to the form's type
                    // id and to the template type id.
                    domainItemTypeMapLayerList.add(
                        DomainItemTypeMapLayer(
                            attributeDefinition.id,
                            domainItemTypeIdValue,
                            null,
                            domainItemTypeId,
                        )
                    )

                    // The form-definition id fills two of the arguments, and the type goes into
                    // the smart-forms classification. Its description is filled in later from the
                    // fetched definition's name.
                    formDomainItemTypeList.add(
                        createDomainItemType(
                            domainItemTypeIdValue,
                            id,
                            null,
                            null,
                            null,
                            id,
                            SmartFormsConfigurations.smartFormsClassificationId,
                            "smartforms",
                            null,
                            null,
                        )
                    )
                    // The same id is added again for each association that lists it, and the list
                    // is passed on with those repeats.
                    formDefinitionIds.add(id)
                }
            }
            if (formDefinitionIds.isNotEmpty()) {
                // The logged total counts associations, not form definitions.
                info("Persisting FormDefinition Associations - Total Associations: ${formDefinitionAssociations.size}")

                // Writes the definition trees to configDatabase before any type rows are written.
                // Returns null when the service gives no definitions, which leaves
                // updatedFormDomainItemTypeList empty.
                val formDefinitions =
                    fetchAndStoreFormDefinition(tempDb = false, formDefinitionIds)

                val updatedFormDomainItemTypeList = mutableListOf<DomainItemType>()

                // firstOrNull collapses repeats, so each returned definition yields at most one
                // type. Types whose definition did not come back are dropped.
                formDefinitions?.forEach { formDefinition ->
                    val domainItemType = formDomainItemTypeList.firstOrNull { domainItemType ->
                        domainItemType.formdefinition == formDefinition._id
                    }

                    domainItemType?.let {
                        val updatedDomainItemType = it.copy(
                            description = formDefinition.name,
                        )
                        updatedFormDomainItemTypeList.add(updatedDomainItemType)
                    }
                }

                // The transaction deletes every smart-forms domain item type, including those that
                // are not re-added. So when no definitions came back, all such types are removed
                // while the collected map layers are still inserted.
                configDatabase.transaction {
                    configDatabase.domainItemTypeQueries.deleteByDomainItemClassificationId(
                        SmartFormsConfigurations.smartFormsClassificationId,
                    )

                    // Map layers pointing at this type are cleared before the collected ones are
                    // inserted at the end, so rows from earlier runs are not kept beside the new
                    // ones.
                    for (formDomainItemType in updatedFormDomainItemTypeList) {
                        configDatabase.domainItemTypeMapLayerQueries.deleteByCompatibleDomainItemTypeId(
                            formDomainItemType._id,
                        )
                        configDatabase.domainItemTypeQueries.insertInto(formDomainItemType)
                        // formdefinition is never null here, because each type was built with a
                        // form-definition id.
                        configDatabase.formDefinitionDomainItemStatusTypeQueries
                            .deleteByDomainItemTypeAndFormDefinitionId(
                                formDomainItemType._id,
                                formDomainItemType.formdefinition!!,
                            )
                        configDatabase.formDefinitionDomainItemStatusTypeQueries.insertInto(
                            FormDefinitionDomainItemStatusType(
                                formDomainItemType.formdefinition,
                                null,
                                formDomainItemType._id,
                                true,
                            )
                        )
                    }

                    // Every collected map layer is inserted, including layers whose form type was
                    // dropped because its definition was not returned.
                    for (compatibleDomain in domainItemTypeMapLayerList) {
                        configDatabase.domainItemTypeMapLayerQueries.insert(compatibleDomain)
                    }
                }
            } else {
                info("No FormDefinition Associations found to persist.")
            }
        }
    }

    /**
     * Searches forms for completed inspections, work orders and service requests. Items with a
     * null or blank external id are left out. An inspection with external id "123" is searched as
     * "in-123". Returns the forms stored, none when no forms came back.
     */
    suspend fun fetchAndPersistForms(): List<DomainItem> {
        // Each of the three queries takes only items of one related type whose status is COMPLETE.
        val inspectionDomainItemsData = workDatabase.domainItemQueries
            .findByRelatedItemTypeAndStatus(
                INSPECTION_RELATED_ITEM_TYPE,
                Status.COMPLETE.toString()
            ).executeAsList()
        val workOrderDomainItemsData = workDatabase.domainItemQueries
            .findByRelatedItemTypeAndStatus(
                WORKORDER_RELATED_ITEM_TYPE,
                Status.COMPLETE.toString()
            ).executeAsList()
        val serviceRequestDomainItemsData = workDatabase.domainItemQueries
            .findByRelatedItemTypeAndStatus(
                SERVICEREQUEST_RELATED_ITEM_TYPE,
                Status.COMPLETE.toString()
            ).executeAsList()

        val inspectionIds = inspectionDomainItemsData.mapNotNull {
            it.externalid?.takeIf { extId -> extId.isNotBlank() }
        }
            .map { "in-$it" }

        val workOrderIds = workOrderDomainItemsData.mapNotNull {
            it.externalid?.takeIf { extId -> extId.isNotBlank() }
        }
            .map { "wo-$it" }

        val serviceRequestIds = serviceRequestDomainItemsData.mapNotNull {
            it.externalid?.takeIf { extId -> extId.isNotBlank() }
        }
            .map { "sr-$it" }

        // The ids go in inspection, work order, service request order. An empty list is still sent
        // to searchForms.
        val linkedEntityIds = inspectionIds + workOrderIds + serviceRequestIds
        info("Fetching and persisting Smart Forms for linked entity IDs: $linkedEntityIds")

        formsResponseList = smartFormsService.searchForms(linkedEntityIds) ?: emptyList()

        if (formsResponseList.isEmpty()) {
            info("No Forms available: $formsResponseList")
            return emptyList()
        }
        // The conversion works from the full response, and the resulting domain items are what get
        // stored, linked and returned.
        val formDomainItems = smartFormsDomainItemUtil.convertFormsToDomainItems(formsResponseList)

        info("Persisting Forms - Total Forms: ${formsResponseList.size}")
        // Items are stored and linked to their parents before attachments are matched to the same
        // list.
        persistFormDomainItems(formDomainItems)
        info("Fetch and Persist Inspection Attachments")
        persistFormAttachments(formDomainItems)
        return formDomainItems
    }

    /**
     * Any exception from the directory lookup, the service call or the insert is caught and
     * logged, so this method does not throw to its caller.
     */
    suspend fun fetchAndPersistSmartFormsUrl() {
        try {
            info("Fetching SmartForms URL from Directory Service")
            // Get the directory URL from settings
            val directoryUrlInfo = globalDataRepository.getDirectoryUrlInfo()?.firstOrNull()
            val directoryUrl = directoryUrlInfo?.directoryUrl
            if (directoryUrl.isNullOrEmpty()) {
                warn("No directory URL found in settings")
                return
            }

            val smartFormsUrlData = smartFormsService.getOrganisationInfo(directoryUrl)

            if (smartFormsUrlData?.smartFormsUrl != null) {
                // Stored as a global parameter whose key column holds "SMARTFORMS_URL", with the
                // returned URL as its value.
                configDatabase.globalParameterQueries.insertInto(
                    GlobalParameter(
                        "SMARTFORMS_URL",
                        null,
                        "SmartForms Base URL",
                        "SMARTFORMS_URL",
                        null,
                        smartFormsUrlData.smartFormsUrl,
                        null,
                    )
                )
                info("SmartForms URL successfully stored: ${smartFormsUrlData.smartFormsUrl}")
            } else {
                warn("No SmartForms URL returned from Directory Service")
            }
        } catch (e: Exception) {
            errorLog("Error fetching SmartForms URL from Directory Service", e)
        }
    }

    private suspend fun persistFormAttachments(
        formDomainItems: List<DomainItem>,
    ) {
        // Attachments are requested with a null argument, not per item. The repository gets both
        // the forms and the attachment data to match them up. A failed call and an empty result
        // are both logged as no attachments.
        val attachments = smartFormsService.getAttachments(null).getOrNull()
        if (attachments != null && attachments.data.isNotEmpty()) {
            attachmentRepository.persistSmartFormAttachments(formDomainItems, attachments.data)
        } else {
            info("No Form Attachments available")
        }
    }

    /**
     * Inserts all form items in one transaction, then passes their non-null external domain item
     * ids to validateAndRemoveFormDomainItems. After that, each form is linked to its parent
     * outside that transaction, one relationship insert at a time.
     */
    private fun persistFormDomainItems(formDomainItems: List<DomainItem>) {
        workDatabase.apply {
            transaction {
                with(WorkDatabaseUtil) { this@apply.insertDomainItems(formDomainItems) }
            }
        }
        smartFormsDomainItemUtil.validateAndRemoveFormDomainItems(formDomainItems.mapNotNull { it.externaldomainitemid })
        formDomainItems.forEach { formDomainItem ->
            val linkedEntityId =
                (formDomainItem.values_json?.valuesMap?.get("linked_entity_id") as? JsonPrimitive)?.takeIf { it.isString }?.content
            if (linkedEntityId.isNullOrEmpty()) {
                info("Skipping form domain item with no linked entity ID: ${formDomainItem.externalid}")
                return@forEach
            }
            // Stripping the prefix means "in-123" and "wo-123" both look up external id "123". The
            // first match that is not a "GeoServices" item and whose type fits the prefix becomes
            // the parent.
            val parentDomainItemExternalId = removeLinkedEntityPrefix(linkedEntityId)
            // When none of the prefix constants matches, the type is null and any non-GeoServices
            // item with the stripped external id can be the parent.
            val parentRelatedItemType = when {
                linkedEntityId.startsWith(SMART_FORMS_INSPECTION_PREFIX) -> INSPECTION_RELATED_ITEM_TYPE
                linkedEntityId.startsWith(SMART_FORMS_WORKORDER_PREFIX) -> WORKORDER_RELATED_ITEM_TYPE
                linkedEntityId.startsWith(SMART_FORMS_SERVICEREQUESTS_PREFIX) -> SERVICEREQUEST_RELATED_ITEM_TYPE
                else -> null
            }
            val allParentDomainItems = workDatabase.domainItemQueries.findByExternalIds(
                listOf(parentDomainItemExternalId)
            ).executeAsList()
            val parentDomainItem =
                allParentDomainItems.firstOrNull {
                    it.relateditemtype != "GeoServices" &&
                        (parentRelatedItemType == null || it.relateditemtype == parentRelatedItemType)
                }
            val parentDomainItemInternalId = parentDomainItem?.internalid
            // A form whose parent is missing or has no internal id is skipped without a log entry.
            if (parentDomainItem != null && parentDomainItemInternalId != null) {
                val domainItemType = configDatabase.domainItemTypeQueries.getById(parentDomainItem.domainitemtype_id)
                    .safeExecuteAsOneOrNull()
                if (domainItemType == null) {
                    errorLog("DomainItemType not found for parent domain item: ${parentDomainItem.externalid}")
                    return@forEach
                }

                val formDefinitionId = domainItemType.formdefinition

                if (formDefinitionId == null) {
                    errorLog("FormDefinition not found for domain item type: ${domainItemType._id}")
                    return@forEach
                }

                // Unlike the association flow, several matching rows are tolerated here and the
                // first is taken.
                val formAttribute =
                    configDatabase.attributeDefinitionQueries.findByColumnNameAndFormDefinitionId(
                        "associatedForms",
                        formDefinitionId
                    ).executeAsList().firstOrNull()

                // A parent type with no associatedForms attribute leaves the form unlinked.
                if (formAttribute == null) return@forEach

                // The relationship is built from the form's internal id, a constant 0, the
                // associatedForms attribute id, the parent's internal id and the status text
                // "COMPLETE".
                val newDomainItemRelationship = DomainItemRelationship(
                    formDomainItem.internalid,
                    0L,
                    formAttribute.id,
                    parentDomainItemInternalId,
                    "COMPLETE",
                )
                workDatabase.domainItemRelationshipQueries.insertFullObject(
                    newDomainItemRelationship
                )
            }
        }
    }

    /**
     * Local forms are found by the classification string "Classification:" plus the FORMS short
     * code. An empty result returns from the whole method through ifEmpty. Rows with no external
     * domain item id are dropped. Rows sharing an external id collapse to the last one.
     */
    suspend fun deleteForms() {
        val formsToDeleteFromDb = workDatabase.domainItemQueries
            .findDeletedForms("Classification:${ShortCodes.FORMS.shortCode}").executeAsList()
            .ifEmpty {
                return
            }
            .map { it.toDomainItemData() }
            .filter { it.externaldomainitemid != null }
            .associateBy { it.externaldomainitemid }

        info("Deleting Forms with ids $formsToDeleteFromDb")

        formsToDeleteFromDb.forEach { formToDeleteFromDb ->
            if (formToDeleteFromDb.key != null) {
                val result = smartFormsService.deleteForm(formToDeleteFromDb.key!!)
                // On failure the local rows are left in place and the loop goes on to the next
                // form.
                if (result.isFailure) {
                    errorLog("Failed to delete forms: ${result.exceptionOrNull()?.message}")
                } else {
                    info("Successfully deleted forms: $formToDeleteFromDb")

                    // The item and its child relationships are removed together, only after the
                    // server confirmed the delete. The map lookup by key returns this same entry's
                    // value.
                    workDatabase.transaction {
                        workDatabase.domainItemQueries
                            .deleteById(formsToDeleteFromDb[formToDeleteFromDb.key]!!.internalid)

                        workDatabase.domainItemRelationshipQueries
                            .deleteByChildDomainItem(formsToDeleteFromDb[formToDeleteFromDb.key]!!.internalid)
                    }
                }
            }
        }
    }

    /**
     * Works in this order: definitions, display groups, an attachments group per requested id, a
     * related-item attribute for WOC child forms, attribute definitions, a Photos attribute per
     * form, relationships, domain values, then child attributes. Everything is persisted in one
     * call to persist. Returns the converted definitions, or null when the service returned none.
     */
    suspend fun fetchAndStoreFormDefinition(
        tempDb: Boolean,
        formDefinitionIds: List<String>
    ): List<FormDefinition>? {
        // The chosen database is used both for the WOC classification lookup and for every write
        // below.
        val database = if (tempDb) configTempDatabase else configDatabase
        // FormDefinition
        info("Retrieving FormDefinitions")
        // Ids are sent as a quoted list, for example ["a", "b"].
        val formResults =
            smartFormsService.getFormDefinitionsById(getCSVWrappedInQuotes(formDefinitionIds))
        val geometryData = formResults?.linked?.geometryType?.models
        val dbFormDefinitions = formResults?.data?.toFormDefinitionDbModels(geometryData)

        // Child form definitions of the WOC classification
        val childFormDefinitions =
            database.domainItemClassificationQueries.findByShortCode(ShortCodes.WOC.shortCode)
                .executeAsList().mapNotNull { it.formDefinition }.distinct()

        // AttributeDisplayGroup
        val dbRelatedItemAttributes = mutableListOf<AttributeDefinition>()
        // Keys come from the linked relations, so a form with no relations entry gets no display
        // groups, no related-item attribute and no Photos attribute. Group ids missing from models
        // are dropped.
        val formIdToAttributeDisplayGroups: MutableMap<String, List<AttributeDisplayGroup>> =
            mutableMapOf()
        // This stays null when the response has no linked display groups. The attachments groups
        // below are then not added, because add is called through a null-safe operator.
        var dbAttributeDisplayGroup: MutableList<tables.forms.AttributeDisplayGroup>? = null
        formResults?.linked?.attributeDisplayGroups?.let { attributeDisplayGroups ->
            attributeDisplayGroups.relations?.forEach { (k, v) ->
                formIdToAttributeDisplayGroups[k] =
                    v.mapNotNull { attributeDisplayGroups.models?.get(it) }
            }
            // A form whose group ids all failed to resolve has an empty list. It goes to the else
            // branch and contributes nothing.
            dbAttributeDisplayGroup = formIdToAttributeDisplayGroups.mapValues { group ->
                if (group.value.size == 1) {
                    // A form with only one display group has it stored with displayAsTab = false.
                    // Forms with several groups keep the default, true.
                    listOf(group.value[0].transform().copy(displayAsTab = false))
                } else {
                    group.value.map {
                        it.transform()
                    }
                }
            }.values.flatten().toMutableList()
        }

        // One attachments group is made per requested id, with id formDefinitionId +
        // "-AttachmentsDisplayGroup", the localised attachments label and sort order 100. For "F1"
        // the id is "F1-AttachmentsDisplayGroup".
        formDefinitionIds.forEach { formDefinitionId ->
            val attachmentDisplayGroup = newAttributeDisplayGroup(
                formDefinitionId + "-AttachmentsDisplayGroup",
                text(SharedRes.strings.attachments),
                100L,
                formDefinitionId,
            )
            dbAttributeDisplayGroup?.add(attachmentDisplayGroup)
        }

        // RelatedItemAttribute
        childFormDefinitions.forEach { s ->
            formIdToAttributeDisplayGroups[s]?.let {
                // The attribute is placed in the form's first display group and gets a fresh
                // sequence id on every call. Its config is serialized with localOnly = true.
                dbRelatedItemAttributes.add(
                    newAttributeDefinition(
                        "RelatedItemAttribute",
                        false,
                        it[0].id.toString(),
                        false,
                        "relatedItemAttribute",
                        json.encodeToString(
                            AttributeDefinitionData.Config.serializer(),
                            AttributeDefinitionData.Config(localOnly = true),
                        ),
                        null,
                        null,
                        "relatedItemAttribute",
                        true,
                        true,
                        s,
                        Sequence.getNextValStr(),
                        10L,
                        false,
                        null,
                        null,
                        null,
                        null,
                        false,
                        0L,
                        true,
                        "FieldTypeRelatedItemAttributes",
                        0L,
                        true,
                        true,
                        0.0,
                        null,
                        false,
                    ),
                )
            }
        }

        // AttributeDefinition - formDefinitionIds
        info("Retrieving AttributesDefinitions By FormDefinitionId - $formDefinitionIds")
        // Uses the same quoted id list. A failed call becomes null through getOrNull.
        val formAttributeResults =
            smartFormsService.getAttributeDefinitionsByFormIds(getCSVWrappedInQuotes(formDefinitionIds)).getOrNull()
        // Records only attributes that have children, with null child ids removed. This map drives
        // the child-attribute request below.
        val parentToChildAttributeDefinitionIds = mutableMapOf<String?, List<String>>()
        // This is null when the attribute request failed or returned no data. The Photos
        // attributes below and the related-item attributes are then dropped too, because
        // dbAllAttributes becomes null.
        val dbFormAttributeDefinitions =
            formAttributeResults?.data?.let { attributeDefinitions ->
                attributeDefinitions.filter {
                    it.childIds.isNotEmpty()
                }.forEach {
                    parentToChildAttributeDefinitionIds[it.id] = it.childIds.filterNotNull()
                }
                attributeDefinitions.map {
                    it.transform()
                }.toMutableList()
            }

        // Attachments groups are found by their localised description. This works because the same
        // text call labelled them above within this run.
        val attachmentsDisplayGroup =
            dbAttributeDisplayGroup?.filter {
                it.description == text(SharedRes.strings.attachments)
            }
        val attachmentsDisplayGroupMap = attachmentsDisplayGroup?.associateBy { it.formdefinition }
        // Each form with display groups gets a Photos attribute with id "$s-FieldTypePhotos",
        // placed in that form's attachments group. For "F1" the result is "F1-FieldTypePhotos" in
        // "F1-AttachmentsDisplayGroup". The group is null when the form has no attachments group.
        formIdToAttributeDisplayGroups.keys.forEach { s ->
            dbFormAttributeDefinitions?.add(
                newAttributeDefinition(
                    null,
                    false,
                    attachmentsDisplayGroupMap?.get(s)?._id,
                    false,
                    "Photos",
                    json.encodeToString(
                        AttributeDefinitionData.Config.serializer(),
                        AttributeDefinitionData.Config(localOnly = true),
                    ),
                    null,
                    null,
                    "Photos",
                    true,
                    true,
                    s,
                    "$s-FieldTypePhotos",
                    0L,
                    false,
                    null,
                    null,
                    null,
                    null,
                    false,
                    500L,
                    true,
                    "FieldTypePhotos",
                    0L,
                    true,
                    true,
                    0.0,
                    null,
                    false,
                    null,
                ),
            )
        }

        // Relationship - formDefinitionIds
        val dbFormAttributeRelationships =
            formAttributeResults?.linked?.relationships?.let { relationships ->
                relationships.relations?.values?.flatten()
                    ?.mapNotNull { relationships.models?.get(it) }
                    ?.map {
                        // Relation id lists are flattened and resolved through models. Ids with no
                        // model are dropped.
                        it.transform()
                    }
            }
                ?: emptyList()

        val dbFormAttributeDomainDefinitions =
            formAttributeResults?.linked?.domainDefinitions?.models?.values?.map {
                // Every linked domain definition becomes a domain value, whichever attribute
                // refers to it.
                it.transform()
            }
                ?: emptyList()

        // AttributeDefinition, Relationship - parentToChildAttributeDefinitionIds
        var dbChildFormAttributes: List<AttributeDefinition>? = null
        var dbChildAttributeRelationships = emptyList<tables.domain.Relationship>()
        // Non-empty means at least one parent attribute had children.
        if (parentToChildAttributeDefinitionIds.values.isNotEmpty()) {
            // The child ids are joined with no space after the comma, so ids a and b give
            // ["a","b"]. This differs from the ", " separator that getCSVWrappedInQuotes uses.
            val attributeIds =
                parentToChildAttributeDefinitionIds.values.flatten().joinToString(
                    separator = "\",\"",
                    prefix = "[\"",
                    postfix = "\"]",
                )
            info("Retrieving Child AttributesDefinitions By Ids - $attributeIds")
            // On failure dbChildFormAttributes stays null and dbChildAttributeRelationships stays
            // empty, so only top-level attributes are stored.
            smartFormsService.getAttributeDefinitionByIds(attributeIds).getOrNull()
                ?.let { attributeDefinitionResponse ->
                    dbChildFormAttributes =
                        attributeDefinitionResponse.data?.map {
                            it.transform()
                        }

                    dbChildAttributeRelationships =
                        attributeDefinitionResponse.linked?.relationships?.let { relationships ->
                            relationships.relations?.values?.flatten()
                                ?.mapNotNull { relationships.models?.get(it) }
                                ?.map {
                                    it.transform()
                                }
                        }
                            ?: emptyList()
                }
        }

        val dbAllAttributeRelationships =
            dbFormAttributeRelationships.plus(dbChildAttributeRelationships)
        val dbAllAttributes = dbFormAttributeDefinitions?.plus(dbRelatedItemAttributes)
        info("Persisting FormDefinitions Tree")
        info("Persisting - Total FormDefinitions - ${dbFormDefinitions?.size}")
        info("Persisting - Total AttributeDisplayGroup - ${dbAttributeDisplayGroup?.size}")
        info("Persisting - Total FormAttributeDefinition - ${dbAllAttributes?.size}")
        info("Persisting - Total Child FormAttributeDefinition - ${dbChildFormAttributes?.size}")
        info("Persisting - Total RelationShips - ${dbAllAttributeRelationships.size}")
        persist(
            database = database,
            dbFormDefinitions = dbFormDefinitions,
            dbAttributeDisplayGroup = dbAttributeDisplayGroup,
            dbFormAttributeDefinitions = dbAllAttributes,
            dbChildFormAttributes = dbChildFormAttributes,
            dbAllAttributeRelationships = dbAllAttributeRelationships,
            dbDomainValues = dbFormAttributeDomainDefinitions,
        )

        return dbFormDefinitions
    }

    /**
     * Each item is wrapped in double quotes and joined with ", " inside brackets. ["a", "b"] comes
     * out as the text ["a", "b"], and an empty list gives "[]". Item text is inserted as is.
     */
    fun getCSVWrappedInQuotes(value: List<String>): String {
        val wrappedValue =
            buildString {
                append("[")
                value.forEachIndexed { index, item ->
                    append("\"$item\"")
                    if (index < value.size - 1) {
                        append(", ")
                    }
                }
                append("]")
            }
        return wrappedValue
    }

    /**
     * Runs in one transaction. A definition's old tree is deleted just before its new row is
     * inserted, and all groups, attributes, relationships and domain values are inserted
     * afterwards. Inserting groups or attributes first would let the tree deletion remove them
     * again. When dbFormDefinitions is null, nothing is deleted, but the other lists are still
     * inserted.
     */
    private fun persist(
        database: ConfigDatabase,
        dbFormDefinitions: List<FormDefinition>?,
        dbAttributeDisplayGroup: List<tables.forms.AttributeDisplayGroup>?,
        dbFormAttributeDefinitions: List<AttributeDefinition>?,
        dbChildFormAttributes: List<AttributeDefinition>?,
        dbAllAttributeRelationships: List<tables.domain.Relationship>,
        dbDomainValues: List<DomainValue>,
    ) {
        database.transaction {
            dbFormDefinitions?.forEach {
                deleteFormDefinitionTree(database, it._id)
                database.formDefinitionQueries.insertInto(it)
            }
            dbAttributeDisplayGroup?.forEach {
                database.attributeDisplayGroupQueries.insertInto(it)
            }
            dbFormAttributeDefinitions?.forEach {
                database.attributeDefinitionQueries.insertInto(it)
            }
            dbChildFormAttributes?.forEach {
                database.attributeDefinitionQueries.insertInto(it)
            }
            dbAllAttributeRelationships.forEach {
                database.relationshipQueries.insertInto(it)
            }
            dbDomainValues.forEach {
                database.domainValueQueries.insertInto(it)
            }
        }
    }

    /**
     * Works on the database that the caller persists to.
     */
    private fun deleteFormDefinitionTree(database: ConfigDatabase, formDefinitionId: String) {
        // The form's attributes are read before anything is deleted. Their reference table names
        // and ids are needed to delete domain values and relationships, and they would be gone
        // once deleteByFormDefinitionId runs.
        database.transaction {
            debug("Deleting Formdefinition tree for form $formDefinitionId")
            val formAttributes =
                database.attributeDefinitionQueries.findByFormDefinitionId(formDefinitionId)
                    .executeAsList()
            with(ConfigDatabaseUtil) { database.deleteDomainValuesByDomainNames(
                formAttributes.mapNotNull {
                    it.referenceDataTable
                },
            ) }
            with(ConfigDatabaseUtil) { database.deleteRelationshipByParentAttributeDefinitionId(
                formAttributes.map {
                    it.id
                },
            ) }
            database.attributeDisplayGroupQueries.deleteByFormDefinition(formDefinitionId)
            database.attributeDefinitionQueries.deleteByFormDefinitionId(formDefinitionId)
            database.formDefinitionQueries.deleteById(formDefinitionId)
        }
    }

    /**
     * The API display group's id, description, sort order and form-definition id go straight to
     * the table model.
     */
    private fun AttributeDisplayGroup.transform(): tables.forms.AttributeDisplayGroup =
        newAttributeDisplayGroup(
            this.id,
            this.description,
            this.sortOrder,
            this.formDefinitionId,
        )

    private fun com.welvavex.unity.api.model.AttributeDefinition.transform(): AttributeDefinition {
        // Geometry fields are hidden; position metadata gets the localized geometry label and is always editable
        val updatedVisibility = if (this.type == "FieldTypeGeometry") false else this.visibility
        val updatedAliasName =
            if (this.type == "FieldTypePositionMetaData") text(SharedRes.strings.geometry) else this.aliasName
        // Only top-level attributes keep their display group; attributes with a parent get none.
        // Null allowMultiSelect, cloneable and serverControlled become false. A null columnName or
        // type becomes an empty string. The raw aliasName is passed a second time, unreplaced.
        return newAttributeDefinition(
            updatedAliasName,
            this.allowMultiSelect ?: false,
            if (this.parent == null) this.attributeDisplayGroupId else null,
            this.cloneable ?: false,
            this.columnName ?: "",
            this.config,
            this.defaultValue,
            this.dependentChanged,
            this.aliasName,
            this.editable == true || this.type == "FieldTypePositionMetaData",
            this.editableInEditMode == true || this.type == "FieldTypePositionMetaData",
            this.formDefinitionId,
            this.id,
            this.length,
            this.mandatory,
            null,
            this.parent,
            this.parseValueRegex,
            this.referenceDataTable,
            this.serverControlled ?: false,
            this.sortOrder,
            true,
            this.type ?: "",
            this.version,
            updatedVisibility,
            this.active,
            this.weighting?.toDouble(),
            null,
            false,
        )
    }

    /**
     * The id becomes a string, and a missing parentValue becomes "". The last field repeats
     * childValue only when defaultValue is true, otherwise it is null.
     */
    private fun Relationship.transform(): tables.domain.Relationship =
        tables.domain.Relationship(
            this.id.toString(),
            this.parentAttributeDefinitionId,
            this.parentValue ?: "",
            this.childAttributeDefinitionId,
            this.childValue,
            if (this.defaultValue) this.childValue else null,
        )

    /**
     * The domain id and category id are stored as strings and the sort order as a Long. The key
     * type is always LONG's typeId, and active is stored as 1 or 0.
     */
    private fun DomainDefinition.transform(): DomainValue =
        DomainValue(
            this.domainName,
            this.domainId.toString(),
            this.description,
            this.categoryValue?.id?.toString(),
            this.score,
            this.sortOrder?.toLong(),
            DomainValueKeyType.LONG.typeId.toLong(),
            if (this.active) 1L else 0L,
            null,
            null,
        )
}
