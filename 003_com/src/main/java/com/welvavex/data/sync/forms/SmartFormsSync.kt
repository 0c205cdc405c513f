/*
 * Pulls smart-form configuration and completed form records from a remote forms service into two
 * local SQL databases: a config database, or a temp copy of it, and a work database. On the
 * configuration side, form-definition associations and action triggers become domain item types
 * and map layers. `fetchAndStoreFormDefinition` then downloads definitions, display groups,
 * attribute definitions, child attributes, relationships and domain values, and rewrites each form
 * definition's tree in one transaction. On the work side, `fetchAndPersistForms` searches forms by
 * prefixed ids of completed inspections, work orders and service requests. It stores the forms as
 * domain items, links each to its parent through the parent form's associatedForms attribute, and
 * then fetches attachments. `deleteForms` pushes local deletions to the service, and
 * `pullWorkflowForActivities` replaces a type's actions from its workflow; the only mutable
 * member, `formsResponseList`, is overwritten by each form search.
 */
package com.welvavex.data.sync.forms

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.DatabaseUtil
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
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonPrimitive
import tables.DomainItem
import tables.DomainItemRelationship
import tables.action.Action
import tables.action.Action_DomainItemType
import tables.action.Action_Group
import tables.bootstrap.GlobalParameter
import tables.domain.DomainItemTypeMapLayer
import tables.forms.AttributeDefinition
import tables.forms.DomainValue
import tables.forms.FormDefinition
import tables.workflow.DomainItemType
import tables.workflow.DomainItemType_Action
import tables.workflow.FormDefinitionDomainItemStatusType

/**
 * Coordinates the forms service, the push helper, the domain item helper and the repositories;
 * database handles come from `injectDB`, so the class needs the `DbClient` wiring to be in place
 * before any method runs.
 */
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
     * Second config database bound under the "temp" name; `fetchAndStoreFormDefinition` writes
     * here instead of the main config database when its `tempDb` flag is true.
     */
    private val configTempDatabase: ConfigDatabase by injectDB("temp")

    private val workDatabase: WorkDatabase by injectDB()

    /**
     * Last result of `searchForms`; it is empty until `fetchAndPersistForms` runs and is replaced,
     * not merged, on every call.
     */
    private var formsResponseList: List<PostFormResponse> = emptyList()

    /**
     * Hands the push work to `smartFormsPush`, giving it this class's forms service so both use
     * the same remote client.
     */
    suspend fun pushNewFormAndUpdateLocal() {
        smartFormsPush.pushNewFormAndUpdateLocal(smartFormsService)
    }

    // Linked entity ID prefixes
    private fun removeLinkedEntityPrefix(linkedEntityId: String): String {
        // Strips one leading prefix from a linked entity id, for example "wo-123" becomes "123";
        // ids with none of the three prefixes come back unchanged.
        return linkedEntityId.removePrefix("in-").removePrefix("wo-").removePrefix("sr-")
    }

    /**
     * Returns true when the server reports a newer smart-forms configuration than the local copy;
     * only the first form definition in the server response is checked.
     */
    suspend fun checkForSmartFormConfigChanges(): Boolean {
        val latestConfigVersions = smartFormsService.getFormDefinitionConfigVersions()
        // Maps each locally stored smart-forms form definition id to its stored version, so the
        // server entry can be looked up by id.
        val localConfigVersions = configDatabase.formDefinitionQueries.findByDomainItemClassificationId(
            SmartFormsConfigurations.smartFormsClassificationId
        ).executeAsList().associate { it._id to it.version }.toMutableMap()

        latestConfigVersions?.data?.firstOrNull()?.let { formDefinition ->
            val localVersion = localConfigVersions.remove(formDefinition.id)

            // Example: local version 3 and server configVersion 4 gives true; a form definition
            // with no local row also gives true; a null server configVersion with a local row
            // gives false.
            if (localVersion == null || (formDefinition.configVersion != null && localVersion < formDefinition.configVersion)) {
                info("Smart Forms configuration change detected for FormDefinition ID: ${formDefinition.id}. Local version: $localVersion, Server version: ${formDefinition.version}")
                return true
            }
        }
        return false
    }

    /**
     * Builds one domain item type per associated or triggered form definition, links templates to
     * those types through map layers, fetches the form definitions into the main config database
     * and then replaces all smart-forms domain item types in one transaction.
     */
    suspend fun fetchAndPersistFormDefinitionAssociations(smartFormsResourceInfoList: List<SmartFormsResourceInfo>) {
        info("Retrieving FormDefinition Associations")
        val resourceIds = smartFormsResourceInfoList.map { it.resourceId }
        // Null service responses are treated as empty lists, so a failed lookup ends in the early
        // return below rather than in a partial write.
        val formDefinitionAssociations = smartFormsService.searchFormDefinitionAssociationsByIds(resourceIds) ?: emptyList()
        val actionTriggers = smartFormsService.getActionTriggers(resourceIds)?.data ?: emptyList()

        // With nothing to persist the method returns before any delete, so the existing
        // smart-forms types and map layers stay as they are.
        if (formDefinitionAssociations.isEmpty() && actionTriggers.isEmpty()) {
            info("No FormDefinition Associations found to persist.")
            return
        }

        // Keyed by form definition id, so a form that already has a smart-forms domain item type
        // keeps the same type id across syncs instead of receiving a new sequence value.
        val existingDomainItemTypes = withContext(Dispatchers.IO) {
            configDatabase.domainItemTypeQueries
                .getDomainItemTypeByClassificationId(SmartFormsConfigurations.smartFormsClassificationId)
                .executeAsList()
        }.associateBy { it.formdefinition }

        // Form definition associations
        val formDefinitionIdsToFetch = mutableSetOf<String>()
        val formDomainItemTypes = mutableListOf<DomainItemType>()
        val domainItemTypeMapLayers = mutableListOf<DomainItemTypeMapLayer>()
        // Remembers, per template domain item type id, that template's form definition id and the
        // id of its associatedForms attribute, so several associations naming one template look it
        // up once.
        val templateInfoCache = mutableMapOf<String, Pair<String, String>?>() // templateId -> (templateFormDefId, attrDefId)

        formDefinitionAssociations.forEach { association ->
            smartFormsResourceInfoList.find { it.resourceId == association.resourceId }?.domainItemTypeId?.let { templateItemId ->
                if (templateItemId.isNotEmpty()) {
                    // A template whose type row or associatedForms attribute is missing yields
                    // null, and the whole association is skipped through `return@forEach`.
                    val templateInfo = templateInfoCache.getOrPut(templateItemId) {
                        // The template id is a domain item type id; its form definition is where
                        // the associatedForms attribute that the new map layers point at is looked
                        // up.
                        val templateFormDefId = DatabaseUtil.safeExecuteAsOneOrNull(
                            configDatabase.domainItemTypeQueries.getById(templateItemId)
                        )?.formdefinition ?: return@getOrPut null

                        DatabaseUtil.safeExecuteAsOneOrNull(
                            configDatabase.attributeDefinitionQueries
                                .findByColumnNameAndFormDefinitionId("associatedForms", templateFormDefId)
                        )?.let { Pair(templateFormDefId, it.id) }
                    } ?: return@forEach

                    // Only the attribute id is used below; the template's form definition id was
                    // needed only for the lookup.
                    val (_, attrDefId) = templateInfo

                    association.formDefinitionIds.forEach { formDefId ->
                        val domainItemTypeId = existingDomainItemTypes[formDefId]?._id ?: Sequence.getNextValStr()
                        formDefinitionIdsToFetch.add(formDefId)

                        // Declares the form's domain item type as compatible with the template's
                        // associatedForms attribute, which lets forms of this type be attached to
                        // items of the template type.
                        domainItemTypeMapLayers.add(
                            DomainItemTypeMapLayer(
                                attributeDefinitionId = attrDefId,
                                compatibleDomainItemTypeId = domainItemTypeId,
                                compatibleInternalDomainItemTypeId = null,
                                domainItemTypeId = templateItemId
                            )
                        )

                        // The type is built with the form definition id in the slots that later
                        // matter here; its name is replaced by the fetched form definition's name
                        // after the download below.
                        formDomainItemTypes.add(
                            createDomainItemType(
                                domainItemTypeId,
                                formDefId,
                                null,
                                null,
                                null,
                                formDefId,
                                SmartFormsConfigurations.smartFormsClassificationId,
                                "smartforms",
                                null,
                                null
                            )
                        )
                    }
                }
            }
        }

        // Each action trigger adds its trigger resource id both as a form definition to fetch and
        // as a domain item type id; the mapped result is the list of action-to-type links written
        // in the transaction.
        val actionDomainItemTypes = actionTriggers.map { trigger ->
            formDefinitionIdsToFetch.add(trigger.triggerResourceId)
            formDomainItemTypes.add(
                createDomainItemType(
                    trigger.triggerResourceId,
                    trigger.triggerResourceId,
                    null,
                    null,
                    null,
                    trigger.triggerResourceId,
                    SmartFormsConfigurations.smartFormsClassificationId,
                    "smartforms",
                    null,
                    null
                )
            )

            Action_DomainItemType(actionId = trigger.actionId, domainItemType = trigger.triggerResourceId)
        }

        // Both sources can still yield no ids, for example when every association's template
        // lookup failed, so nothing is fetched or deleted then.
        if (formDefinitionIdsToFetch.isEmpty()) {
            info("No FormDefinition Associations found to persist.")
            return
        }

        info("Persisting FormDefinition Associations - Total Form Definitions: ${formDefinitionIdsToFetch.size}")

        // Stores the definitions in the main config database; a null result leaves the name map
        // empty and every type keeps its original name.
        val fetchedFormDefinitions = fetchAndStoreFormDefinition(false, formDefinitionIdsToFetch.toList()) ?: emptyList()
        val formDefNameMap = fetchedFormDefinitions.associate { it._id to it.name }
        // Example: a type whose form definition "F1" comes back with the name "Pump check" is
        // copied with that name; types whose definition was not returned stay unchanged.
        val finalDomainItemTypes = formDomainItemTypes.map { dit ->
            formDefNameMap[dit.formdefinition]?.let { dit.copy(name = it) } ?: dit
        }

        withContext(Dispatchers.IO) {
            // Everything below runs as one transaction, so readers never see the smart-forms types
            // deleted without their replacements.
            configDatabase.transaction {
                // Removes every smart-forms type first, so types whose form is no longer
                // associated or triggered disappear after the rewrite.
                configDatabase.domainItemTypeQueries.deleteByDomainItemClassificationId(
                    SmartFormsConfigurations.smartFormsClassificationId
                )

                // Old map layers that point at this type are deleted before the new layers are
                // inserted after this loop; inserting them first would let these deletes wipe
                // them.
                finalDomainItemTypes.forEach { dit ->
                    configDatabase.domainItemTypeMapLayerQueries.deleteByCompatibleDomainItemTypeId(dit._id)
                    configDatabase.domainItemTypeQueries.insertInto(dit)

                    // Gives each form type one visibility row with no status type, replacing any
                    // earlier row for the same type and form pair.
                    dit.formdefinition?.let { formDefId ->
                        configDatabase.formDefinitionDomainItemStatusTypeQueries.deleteByDomainItemTypeAndFormDefinitionId(dit._id, formDefId)
                        configDatabase.formDefinitionDomainItemStatusTypeQueries.insertInto(
                            FormDefinitionDomainItemStatusType(
                                formDefinitionId = formDefId,
                                domainItemStatusTypeId = null,
                                domainItemTypeId = dit._id,
                                isVisible = true
                            )
                        )
                    }
                }

                // Runs after the loop above for the ordering reason given there.
                domainItemTypeMapLayers.forEach { configDatabase.domainItemTypeMapLayerQueries.insert(it) }

                actionDomainItemTypes.forEach { configDatabase.action_DomainItemTypeQueries.insertInto(it) }
            }
        }
    }

    /**
     * Collects completed inspections, work orders and service requests, asks the service for forms
     * linked to them, stores those forms and then their attachments.
     */
    suspend fun fetchAndPersistForms() {
        val inspectionDomainItems = workDatabase.domainItemQueries.findByRelatedItemTypeAndStatus(
            relatedItemType = INSPECTION_RELATED_ITEM_TYPE,
            status = Status.COMPLETE.toString()
        ).executeAsList()

        val workOrderDomainItems = workDatabase.domainItemQueries.findByRelatedItemTypeAndStatus(
            relatedItemType = WORKORDER_RELATED_ITEM_TYPE,
            status = Status.COMPLETE.toString()
        ).executeAsList()

        val srDomainItems = workDatabase.domainItemQueries.findByRelatedItemTypeAndStatus(
            relatedItemType = SERVICEREQUEST_RELATED_ITEM_TYPE,
            status = Status.COMPLETE.toString()
        ).executeAsList()

        // External ids are prefixed by kind, for example inspection 42 becomes "in-42"; rows with
        // null or blank external ids are dropped.
        val inspectionIds = inspectionDomainItems
            .mapNotNull { it.externalid?.takeIf { it.isNotBlank() }?.let { "in-$it" } }
        val workOrderIds = workOrderDomainItems
            .mapNotNull { it.externalid?.takeIf { it.isNotBlank() }?.let { "wo-$it" } }
        val serviceRequestIds = srDomainItems
            .mapNotNull { it.externalid?.takeIf { it.isNotBlank() }?.let { "sr-$it" } }

        val linkedEntityIds = inspectionIds + workOrderIds + serviceRequestIds

        info("Fetching and persisting Smart Forms for linked entity IDs: $linkedEntityIds")

        // A null response becomes an empty list and is kept in the field that the check below
        // reads.
        formsResponseList = smartFormsService.searchForms(linkedEntityIds) ?: emptyList()

        // No forms means neither domain items nor attachments are touched.
        if (formsResponseList.isEmpty()) {
            info("No Forms available: $formsResponseList")
            return
        }

        val formDomainItems = smartFormsDomainItemUtil.convertFormsToDomainItems(formsResponseList)
        info("Persisting Forms - Total Forms: ${formsResponseList.size}")
        // Forms are written and linked before attachments are requested, and the attachment step
        // receives the same converted list.
        persistFormDomainItems(formDomainItems)

        info("Fetch and Persist Inspection Attachments")
        persistFormAttachments(formDomainItems)
    }

    /**
     * Resolves the smart-forms base URL through the directory service and stores it as a global
     * parameter; every exception is logged and swallowed, so callers get no failure signal.
     */
    suspend fun fetchAndPersistSmartFormsUrl() {
        try {
            info("Fetching SmartForms URL from Directory Service")

            // Takes only the first value emitted by the directory URL flow; a flow that ends
            // without emitting gives null and the warning below.
            val directoryUrlInfo = globalDataRepository.getDirectoryUrlInfo().firstOrNull()
            val directoryUrl = directoryUrlInfo?.directoryUrl

            if (directoryUrl.isNullOrEmpty()) {
                warn("No directory URL found in settings")
                return
            }

            val result = smartFormsService.getOrganisationInfo(directoryUrl)

            if (result?.smartFormsUrl != null) {// store url in database
                // Saved under the key SMARTFORMS_URL, with the URL in the value slot; only a
                // non-null URL is written.
                configDatabase.globalParameterQueries.insertInto(
                    GlobalParameter(
                        "SMARTFORMS_URL",
                        null,
                        "SmartForms Base URL",
                        "SMARTFORMS_URL",
                        null,
                        result.smartFormsUrl,
                        null
                    )
                )
                info("SmartForms URL successfully stored: ${result.smartFormsUrl}")
            } else {
                warn("No SmartForms URL returned from Directory Service")
            }
        } catch (e: Exception) {
            errorLog("Error fetching SmartForms URL from Directory Service", e)
        }
    }

    /**
     * Requests attachments for the distinct server ids of the given forms and hands them, together
     * with the forms, to the attachment repository.
     */
    private suspend fun persistFormAttachments(formDomainItems: List<DomainItem>) {
        val formServerIds = formDomainItems.mapNotNull { it.server_id }.distinct()

        if (formServerIds.isEmpty()) {
            info("No Form Attachments available \u2014 no forms on device")
            return
        }

        info("Fetching attachments for ${formServerIds.size} forms on device")
        val result = smartFormsService.searchAttachments(formServerIds)

        // A failed result and an empty result are treated alike: nothing is persisted.
        val allFormAttachments = result.getOrNull()?.data ?: emptyList()

        if (allFormAttachments.isEmpty()) {
            info("No Form Attachments available")
            return
        }

        attachmentRepository.persistSmartFormAttachments(formDomainItems, allFormAttachments)
    }

    /**
     * Inserts the forms, lets the helper validate and remove form items by external domain item
     * id, and then links each form to the completed item named by its linked_entity_id value.
     */
    private fun persistFormDomainItems(
        formDomainItems: List<DomainItem>,
    ) {
        // The insert runs in its own transaction, so every form is stored before validation and
        // linking start.
        workDatabase.transaction {
            WorkDatabaseUtil.insertDomainItems(workDatabase, formDomainItems)
        }

        smartFormsDomainItemUtil.validateAndRemoveFormDomainItems(
            formDomainItems.mapNotNull { it.externaldomainitemid }
        )

        // linked_entity_id must be a JSON string primitive; numbers, objects or a missing value
        // leave the form without a parent link.
        formDomainItems.forEach { formDomainItem ->
            val parentDomainItemExternalIdWithPrefix = (formDomainItem.values_json?.valuesMap?.get("linked_entity_id") as? JsonPrimitive)
                ?.takeIf { it.isString }?.content

            if (parentDomainItemExternalIdWithPrefix.isNullOrEmpty()) {
                info("Skipping form domain item with no linked entity ID: ${formDomainItem.externalid}")
                return@forEach
            }
            // Example: "wo-77" gives the external id "77" and the work-order type; an unprefixed
            // id keeps a null type, and then any non-GeoServices item with that external id is
            // accepted.
            val parentDomainItemExternalId = removeLinkedEntityPrefix(parentDomainItemExternalIdWithPrefix)
            val parentRelatedItemType = when {
                parentDomainItemExternalIdWithPrefix.startsWith("in-") -> INSPECTION_RELATED_ITEM_TYPE
                parentDomainItemExternalIdWithPrefix.startsWith("wo-") -> WORKORDER_RELATED_ITEM_TYPE
                parentDomainItemExternalIdWithPrefix.startsWith("sr-") -> SERVICEREQUEST_RELATED_ITEM_TYPE
                else -> null
            }

            // If every match is a GeoServices item or of another type than the prefix names, the
            // form stays unlinked.
            val parentDomainItem = workDatabase.domainItemQueries.findByExternalIds(listOf(parentDomainItemExternalId)).executeAsList()
                .find { it.relateditemtype != "GeoServices" && (parentRelatedItemType == null || it.relateditemtype == parentRelatedItemType) } // exclude Geo Services related domain items to avoid linking to GeoServices

            // The link goes through the parent's own form: parent item, then its domain item type,
            // then that type's form definition, then that form's associatedForms attribute.
            if (parentDomainItem != null) {
                val parentInternalId = parentDomainItem.internalid

                val domainItemType = DatabaseUtil.safeExecuteAsOneOrNull(
                    configDatabase.domainItemTypeQueries.getById(parentDomainItem.domainitemtype_id)
                )
                if (domainItemType == null) {
                    errorLog("DomainItemType not found for parent domain item: ${parentDomainItem.externalid}")
                    return@forEach
                }
                val formDefinition = domainItemType.formdefinition
                if (formDefinition == null) {
                    errorLog("FormDefinition not found for domain item type: ${domainItemType._id}")
                    return@forEach
                }

                // When the parent form has no associatedForms attribute, no relationship is
                // written and no message is logged.
                val formAttribute = configDatabase.attributeDefinitionQueries.findByColumnNameAndFormDefinitionId("associatedForms", formDefinition).executeAsList().firstOrNull()

                if (formAttribute != null) {
                    // The form is stored in the child slot and the parent item in the parent slot,
                    // matching the `deleteByChildDomainItem` cleanup in `deleteForms`.
                    val newDomainItemRelationship = DomainItemRelationship(
                        formDomainItem.internalid,
                        0L,
                        formAttribute.id,
                        parentInternalId,
                        "COMPLETE",
                    )
                    workDatabase.domainItemRelationshipQueries.insertFullObject(newDomainItemRelationship)
                }
            }
        }
    }

    /**
     * Sends each locally deleted form to the service; the local row and its child relationships
     * are removed only after the service reports success.
     */
    suspend fun deleteForms() {
        val deletedFormDomainItems = workDatabase.domainItemQueries.findDeletedForms(
            "Classification:${ShortCodes.FORMS.shortCode}"
        ).executeAsList()

        if (deletedFormDomainItems.isEmpty()) return

        // Rows without an external form id are skipped, since the service can only be addressed by
        // that id; when two rows share an id, the later one wins the map entry.
        val domainItemsByFormId = deletedFormDomainItems.map { toDomainItemData(it) }
            .filter { it.externaldomainitemid != null }
            .associateBy { it.externaldomainitemid }

        info("Deleting Forms with ids $domainItemsByFormId")
        domainItemsByFormId.forEach { it ->
            it.key?.let { formId ->
                smartFormsService.deleteForm(formId).let { result ->
                    when (result.isFailure) {
                        // On failure the local row is kept, so the next call finds the form again
                        // and retries.
                        true -> errorLog("Failed to delete forms: ${result.exceptionOrNull()?.message}")
                        false -> {
                            info("Successfully deleted forms: $it")
                            // The item and the relationships that have it as the child are removed
                            // together; the lookup uses the map's own key, taken from the entry
                            // being visited.
                            workDatabase.transaction {
                                workDatabase.domainItemQueries.deleteById(domainItemsByFormId[it.key]!!.internalid)
                                workDatabase.domainItemRelationshipQueries.deleteByChildDomainItem(domainItemsByFormId[it.key]!!.internalid)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Downloads the given form definitions and everything hanging off them, adds local-only
     * display groups and fields, and replaces each definition's tree in the chosen database; it
     * returns the stored definitions, or null when the response had no data.
     */
    suspend fun fetchAndStoreFormDefinition(tempDb: Boolean, formDefinitionIds: List<String>): List<FormDefinition>? {
        val database = if (tempDb) configTempDatabase else configDatabase
        info("Retrieving FormDefinitions")
        // Ids go to the service as a JSON-style array string built by `getCSVWrappedInQuotes`.
        val csvWrappedInQuotes = getCSVWrappedInQuotes(formDefinitionIds)
        val formResults = smartFormsService.getFormDefinitionsById(csvWrappedInQuotes)
        val geometryTypeData = formResults?.linked?.geometryType?.models

        // Collect the data
        val dbFormDefinitions = formResults?.data?.let { toFormDefinitionDbModels(it, geometryTypeData) }
        // Form definitions used by classifications with the WOC short code; those that are also
        // fetched in this call get an extra related-item attribute below.
        val childFormDefinitions = database.domainItemClassificationQueries
            .findByShortCode(ShortCodes.WOC.shortCode)
            .executeAsList()
            .mapNotNull { it.formDefinition }
            .distinct()

        val dbRelatedItemAttributes = mutableListOf<AttributeDefinition>()
        val formIdToAttributeDisplayGroups = mutableMapOf<String, List<AttributeDisplayGroup>>()
        // Besides building the list, this fills `formIdToAttributeDisplayGroups` (form id to
        // resolved groups), which the related-item and Photos steps below depend on; group ids
        // missing from the models are dropped.
        val dbAttributeDisplayGroup = formResults?.linked?.attributeDisplayGroups?.let { it ->
            it.relations?.forEach { relation ->
                formIdToAttributeDisplayGroups[relation.key] = relation.value.mapNotNull { id ->
                    it.models?.get(id)
                }
            }
            // A form with exactly one group has that group stored hidden; with two or more groups,
            // all are stored as sent.
            formIdToAttributeDisplayGroups.mapValues { (_, groups) ->
                if (groups.size == 1) {
                    listOf(transform(groups[0]).copy(isVisible = false))
                } else {
                    groups.map { group -> transform(group) }
                }
            }.values.flatten().toMutableList()
        }

        // Adds one attachments group per requested form with id
        // "<formId>-AttachmentsDisplayGroup"; this happens only when the response carried display
        // groups, because `add` is skipped on a null list.
        formDefinitionIds.forEach { fd ->
            val attachmentGroup = newAttributeDisplayGroup(
                id = "$fd-AttachmentsDisplayGroup",
                description = text(SharedRes.strings.attachments),
                sortOrder = 100,
                formDefinitionId = fd
            )
            dbAttributeDisplayGroup?.add(attachmentGroup)
        }

        // Only child forms that are part of this fetch and have at least one group get the
        // local-only related-item attribute, placed in their first group under a fresh sequence
        // id.
        childFormDefinitions.forEach { childId ->
            formIdToAttributeDisplayGroups[childId]?.let { displayGroupList ->
                val nextValStr = Sequence.getNextValStr()
                dbRelatedItemAttributes.add(
                    newAttributeDefinition(
                        "RelatedItemAttribute",
                        false,
                        displayGroupList[0].id.toString(),
                        false,
                        "relatedItemAttribute",
                        json.encodeToString(AttributeDefinitionData.Config(isLocalOnly = true)),
                        null,
                        null,
                        "relatedItemAttribute",
                        true,
                        true,
                        childId,
                        nextValStr,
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
                        false
                    )
                )
            }
        }

        info("Retrieving AttributesDefinitions By FormDefinitionId - $formDefinitionIds")
        // A failed request gives null here, which leaves `dbAllAttributes` null below, so no
        // attribute definitions at all, including the added Photos and related-item fields, are
        // persisted.
        val formAttributeResults = smartFormsService.getAttributeDefinitionsByFormIds(getCSVWrappedInQuotes(formDefinitionIds)).getOrNull()
        val parentToChildIds = mutableMapOf<String, List<String>>()
        val dbFormAttributeDefinitions = formAttributeResults?.data?.let {
            // Records, for each attribute with child ids, its non-null children; these drive the
            // second request for child definitions.
            it.filter { definition ->
                definition.childIds.isNotEmpty()
            }.forEach { definition ->
                parentToChildIds[definition.id] = definition.childIds.filterNotNull()
            }
            it.map { definition ->
                transform(definition).also { attributeDefinition ->
                    if (attributeDefinition.type == "FieldTypeJson") {
                    }
                }
            }.toMutableList()
        }

        // Attachments groups are found again by their localized description, then keyed by form
        // definition to place each form's Photos field.
        val attachmentsDisplayGroup =
            dbAttributeDisplayGroup?.filter { it.description == text(SharedRes.strings.attachments) }
        val attachmentsDisplayGroupMap = attachmentsDisplayGroup?.associateBy { it.formdefinition }
        // Each form that has display groups in the response gets a local-only Photos field with id
        // "<formId>-FieldTypePhotos" in its attachments group.
        formIdToAttributeDisplayGroups.forEach { (fd, _) ->
            dbFormAttributeDefinitions?.add(
                newAttributeDefinition(
                    null,
                    false,
                    attachmentsDisplayGroupMap?.get(fd)?._id,
                    false,
                    "Photos",
                    json.encodeToString(AttributeDefinitionData.Config(isLocalOnly = true)),
                    null,
                    null,
                    "Photos",
                    true,
                    true,
                    fd,
                    fd + "-FieldTypePhotos",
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
                    null
                )
            )
        }

        // Relationship ids from every relation are resolved through the linked models; ids without
        // a model are dropped.
        val dbFormAttributeRelationships = formAttributeResults?.linked?.relationships?.let {
            it.relations?.flatMap { relation ->
                relation.value.mapNotNull { relationId -> it.models?.get(relationId) }
            }?.map { relationship ->
                transform(relationship)
            }
        } ?: emptyList()

        val dbDomainDefinitions = formAttributeResults?.linked?.domainDefinitions?.models?.map { domainDefinition ->
            transform(domainDefinition.value)
        } ?: emptyList()

        var dbChildAttributeRelationships: List<tables.domain.Relationship> = emptyList()
        var dbChildFormAttributes: List<AttributeDefinition>? = null
        // Child definitions are requested only when some attribute declared children.
        if (parentToChildIds.values.isNotEmpty()) {

            // Example: children a and b give the string ["a","b"], without the spaces
            // `getCSVWrappedInQuotes` puts between items.
            val childIds = parentToChildIds.values.flatten().joinToString(prefix = "[\"", postfix = "\"]", separator = "\",\"")

            info("Retrieving Child AttributesDefinitions By Ids - $childIds")
            val childIdsAttributesResults = smartFormsService.getAttributeDefinitionByIds(childIds).getOrNull()
            dbChildFormAttributes = childIdsAttributesResults?.data?.map { definition ->
                transform(definition)
            }
            dbChildAttributeRelationships = childIdsAttributesResults?.linked?.relationships?.let {
                it.relations?.flatMap { relation ->
                    relation.value.mapNotNull { relationId -> it.models?.get(relationId) }
                }?.map { relationship ->
                    transform(relationship)
                }
            } ?: emptyList()
        }
        // Relationships from both requests are persisted together; child attribute definitions are
        // kept apart and inserted after the top-level ones.
        val dbAllAttributeRelationships = dbFormAttributeRelationships + dbChildAttributeRelationships
        val dbAllAttributes = dbFormAttributeDefinitions?.plus(dbRelatedItemAttributes)

        info("Persisting FormDefinitions Tree")
        info("Persisting - Total FormDefinitions - ${dbFormDefinitions?.size}")
        info("Persisting - Total AttributeDisplayGroup - ${dbAttributeDisplayGroup?.size}")
        info("Persisting - Total FormAttributeDefinition - ${dbAllAttributes?.size}")
        info("Persisting - Total Child FormAttributeDefinition - ${dbChildFormAttributes?.size}")
        info("Persisting - Total RelationShips - ${dbAllAttributeRelationships.size}")

        persist(
            database,
            dbFormDefinitions,
            dbAttributeDisplayGroup,
            dbAllAttributes,
            dbChildFormAttributes,
            dbAllAttributeRelationships,
            dbDomainDefinitions
        )
        return dbFormDefinitions
    }

    /**
     * Formats ids as a JSON-style array of quoted strings, for example a and b become ["a", "b"]
     * and an empty list becomes []; items are inserted as-is, without escaping.
     */
    fun getCSVWrappedInQuotes(value: List<String>): String {
        val wrappedValueBuilder = StringBuilder()
        wrappedValueBuilder.append("[")

        value.forEachIndexed { index, item ->
            wrappedValueBuilder.append("\"$item\"")
            if (index < value.size - 1) {
                wrappedValueBuilder.append(", ")
            }
        }

        wrappedValueBuilder.append("]")
        return wrappedValueBuilder.toString()
    }

    /**
     * Writes one fetched form tree in a single transaction: each form definition's old tree is
     * deleted right before the definition is inserted, and then groups, attributes, child
     * attributes, relationships and domain values follow.
     */
    private fun persist(
        database: ConfigDatabase,
        dbFormDefinitions: List<FormDefinition>?,
        dbAttributeDisplayGroup: List<tables.forms.AttributeDisplayGroup>?,
        dbFormAttributeDefinitions: List<AttributeDefinition>?,
        dbChildFormAttributes: List<AttributeDefinition>?,
        dbAllAttributeRelationships: List<tables.domain.Relationship>,
        dbDomainDefinitions: List<DomainValue>
    ) {
        database.transaction {
            // Old trees are cleared first, so reinserted attributes and groups of the same form do
            // not meet stale rows left from the previous version.
            dbFormDefinitions?.forEach { formDefinition ->
                deleteFormDefinitionTree(database, formDefinition._id)
                database.formDefinitionQueries.insertInto(formDefinition)
            }
            dbAttributeDisplayGroup?.forEach { attributeDisplayGroup ->
                database.attributeDisplayGroupQueries.insertInto(
                    attributeDisplayGroup
                )
            }
            dbFormAttributeDefinitions?.forEach { attributeDefinition ->
                database.attributeDefinitionQueries.insertInto(
                    attributeDefinition
                )
            }
            dbChildFormAttributes?.forEach { attributeDefinition ->
                database.attributeDefinitionQueries.insertInto(
                    attributeDefinition
                )
            }
            dbAllAttributeRelationships.forEach { relationship ->
                database.relationshipQueries.insertInto(relationship)
            }
            dbDomainDefinitions.forEach { domainDefinition ->
                database.domainValueQueries.insertInto(domainDefinition)
            }
        }
    }

    /**
     * Deletion of Formdefinition tree
     */
    private fun deleteFormDefinitionTree(database: ConfigDatabase, formDefinitionId: String) {
        // Attributes are read before anything is deleted, because both the domain value names and
        // the relationship parent ids are taken from those rows.
        database.transaction {
            debug("Deleting Formdefinition tree for form $formDefinitionId")
            val attributes = database.attributeDefinitionQueries.findByFormDefinitionId(formDefinitionId).executeAsList()
            val domainNames = attributes.mapNotNull { it.referenceDataTable }
            ConfigDatabaseUtil.deleteDomainValuesByDomainNames(database, domainNames)
            ConfigDatabaseUtil.deleteRelationshipByParentAttributeDefinitionId(database, attributes.map { it.id })
            database.attributeDisplayGroupQueries.deleteByFormDefinition(formDefinitionId)
            database.attributeDefinitionQueries.deleteByFormDefinitionId(formDefinitionId)
            // The form definition row goes last, after the rows that refer to it.
            database.formDefinitionQueries.deleteById(formDefinitionId)
        }
    }

    /**
     * For each resource id, fetches its workflow associations and rewrites the mapped domain item
     * type's initial status and actions from the workflow's stage definitions.
     */
    suspend fun pullWorkflowForActivities(resourceIdDomainItemTypeIdMap: Map<String, String>) {
        if (resourceIdDomainItemTypeIdMap.isEmpty()) {
            return
        }

        withContext(Dispatchers.IO) {
            // A null association response ends the whole call without changes.
            val workflowAssociations =
                smartFormsService.searchWorkflowAssociations(resourceIdDomainItemTypeIdMap.keys.toList()) ?: return@withContext
            workflowAssociations.forEach { workflowAssociation ->
                workflowAssociation.workflowIds.forEach { workflowId ->
                    debug("Workflow association: resourceId=${workflowAssociation.resourceId}, workflowId=$workflowId")

                    // Each workflow id is fetched on its own; a null response skips only that id,
                    // and only the first workflow returned is used.
                    val workflows = smartFormsService.searchWorkflowByIds(listOf(workflowId)) ?: return@forEach
                    info("Workflows available for template : ${workflowAssociation.resourceId} -- $workflows")

                    val workflow = workflows.data?.firstOrNull()
                    val domainItemTypeId = resourceIdDomainItemTypeIdMap[workflowAssociation.resourceId]

                    if (workflow != null && domainItemTypeId != null) {
                        if (!workflow.initialStatus.isNullOrBlank()) {
                            configDatabase.domainItemTypeQueries.updateInitialStatusId(workflow.initialStatus, domainItemTypeId)
                        }

                        // These deletes run for every workflow id handled, so when an association
                        // lists several ids, the actions of the last one that passes the checks
                        // above remain.
                        configDatabase.domainItemType_ActionQueries.deleteByDomainItemType(domainItemTypeId)
                        configDatabase.actionQueries.deleteByDomainItemType(domainItemTypeId)
                        workflows.linked?.stageDefinitions?.models?.forEach { stage ->
                            val stageDefinition = stage.value
                            // The action's position within its stage is passed as the index, and
                            // actions with a blank id are skipped.
                            stageDefinition.actions?.forEachIndexed { index, domainItemTypeAction ->
                                domainItemTypeAction.id.takeIf { it.isNotBlank() }?.let { actionId ->
                                    val actionObject = Action(
                                        actionId,
                                        domainItemTypeAction.description ?: "",
                                        domainItemTypeAction.toStatus,
                                        false,
                                        null,
                                        null,
                                        index,
                                        null,
                                        false,
                                        false,
                                        false,
                                        false
                                    )

                                    val actionGroups = mutableListOf<Action_Group>()
                                    // Group entries without an "id" value, or with a blank one,
                                    // add no group link.
                                    domainItemTypeAction.groups?.forEach { group ->
                                        group["id"]?.toString()?.takeIf { it.isNotBlank() }?.let { groupId ->
                                            actionGroups.add(
                                                Action_Group(
                                                    action = actionId,
                                                    userGroup = groupId
                                                )
                                            )
                                        }
                                    }

                                    val domainItemTypeActionEntity = DomainItemType_Action(
                                        domainItemType = domainItemTypeId,
                                        fromStatus = stageDefinition.status,
                                        action = actionId
                                    )

                                    // Each action, its group links and its from-status link are
                                    // written together, so no action is stored without its type
                                    // link.
                                    configDatabase.transaction {
                                        configDatabase.actionQueries.insertInto(actionObject)
                                        actionGroups.forEach { actionGroup ->
                                            configDatabase.action_GroupQueries.insertInto(actionGroup)
                                        }
                                        configDatabase.domainItemType_ActionQueries.insertInto(domainItemTypeActionEntity)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun transform(
        attributeDisplayGroup: AttributeDisplayGroup
    ): tables.forms.AttributeDisplayGroup {
        // Copies the service display group fields into the local row shape without changes.
        return newAttributeDisplayGroup(
            id = attributeDisplayGroup.id,
            description = attributeDisplayGroup.description,
            sortOrder = attributeDisplayGroup.sortOrder,
            formDefinitionId = attributeDisplayGroup.formDefinitionId
        )
    }

    /**
     * Converts a service attribute definition into a local row: geometry fields are hidden,
     * position metadata fields get the localized geometry alias and are always editable, and null
     * booleans become false.
     */
    private fun transform(
        attributeDefinition: com.welvavex.unity.api.model.AttributeDefinition
    ): AttributeDefinition {
        val updatedVisibility = when (attributeDefinition.type) {
            "FieldTypeGeometry" -> false
            else -> attributeDefinition.visibility
        }
        val updatedAliasName = when (attributeDefinition.type) {
            "FieldTypePositionMetaData" -> text(SharedRes.strings.geometry)
            else -> attributeDefinition.aliasName
        }
        return newAttributeDefinition(
            updatedAliasName,
            attributeDefinition.allowMultiSelect == true,
            when (attributeDefinition.parent) {
                // Only top-level attributes keep a display group id; attributes with a parent are
                // stored without one.
                null -> attributeDefinition.attributeDisplayGroupId
                else -> null
            },
            attributeDefinition.cloneable == true,
            attributeDefinition.columnName ?: "",
            attributeDefinition.config,
            attributeDefinition.defaultValue,
            attributeDefinition.dependentChanged,
            attributeDefinition.aliasName,
            attributeDefinition.editable == true || attributeDefinition.type == "FieldTypePositionMetaData",
            attributeDefinition.editableInEditMode == true || attributeDefinition.type == "FieldTypePositionMetaData",
            attributeDefinition.formDefinitionId,
            attributeDefinition.id,
            attributeDefinition.length,
            attributeDefinition.mandatory,
            null,
            attributeDefinition.parent,
            attributeDefinition.parseValueRegex,
            attributeDefinition.referenceDataTable,
            attributeDefinition.serverControlled == true,
            attributeDefinition.sortOrder,
            true,
            attributeDefinition.type ?: "",
            attributeDefinition.version,
            updatedVisibility,
            attributeDefinition.active,
            attributeDefinition.weighting?.toDouble(),
            null,
            false
        )
    }

    private fun transform(
        relationship: Relationship
    ): tables.domain.Relationship {
        // A null parent value is stored as an empty string, and the child value is copied as the
        // default only when the relationship is flagged as default.
        return tables.domain.Relationship(
            id = relationship.id.toString(),
            parentAttributeDefinitionId = relationship.parentAttributeDefinitionId,
            parentValue = relationship.parentValue ?: "",
            childAttributeDefinitionId = relationship.childAttributeDefinitionId,
            childValue = relationship.childValue,
            defaultChildValue = if (relationship.defaultValue) relationship.childValue else null
        )
    }

    private fun transform(
        domainDefinition: DomainDefinition
    ): DomainValue {
        // A null description is stored as "-", the active flag becomes 1 or 0, and every value is
        // tagged with the LONG key type.
        return DomainValue(
            domainDefinition.domainName,
            domainDefinition.domainId.toString(),
            domainDefinition.description ?: "-",
            domainDefinition.categoryValue?.id?.toString(),
            domainDefinition.score,
            domainDefinition.sortOrder?.toLong(),
            DomainValueKeyType.LONG.typeId,
            if (domainDefinition.active) 1L else 0L,
            null,
            null
        )
    }

}
