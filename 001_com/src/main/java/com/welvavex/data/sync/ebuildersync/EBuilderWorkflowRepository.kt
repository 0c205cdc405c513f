/*
 * Keeps eBuilder workflow instances in step with the local work and config databases. It pulls
 * workflow types, start forms and instance details from the REST and GIS clients, turns their
 * sections, actions, comments, files and cost commitments into form metadata and domain items, and
 * submits local edits back as workflow actions. Downloads and submissions both end in
 * mapAndSaveInstanceDetails, which writes through database transactions and then clears config
 * caches. Outgoing work starts in processWorkflowInstance, which first turns child items and
 * pending attachments into action values and file ids. Type ids are composite: the project id,
 * then "---", then the workflow type id.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.GlobalState
import com.welvavex.data.MappingOf
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.ConfigDataRepositoryInterface
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.util.ConnectivityUtil
import com.welvavex.di.DbClient
import com.welvavex.di.ServiceMappingKey
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceDetails
import com.welvavex.kmp.ebuilder.gis.api.EbuilderGisApiInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.work.WorkDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import tables.Organisation
import com.welvavex.kmp.ebuilder.api.models.workflow.Value
import com.welvavex.kmp.ebuilder.api.tryCallApi
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import tables.DomainItem
import com.welvavex.data.Sequence
import com.welvavex.data.repository.domainitem.ValuesJson
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.kmp.ebuilder.api.models.workflow.ESignatureInfo
import tables.bootstrap.Config_Sync
import com.welvavex.data.repository.toJsonString
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.map.toPositionMetaDataOfPointType
import com.welvavex.kmp.ebuilder.gis.api.models.Location
import com.welvavex.kmp.util.warn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonPrimitive
import com.welvavex.data.cache.ClearableCache
import com.welvavex.data.repository.newAttributeDisplayGroup
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.newAttributeDefinition
import com.welvavex.data.repository.util.InternetRequiredException
import com.welvavex.data.repository.util.json
import com.welvavex.kmp.ebuilder.api.models.workflow.CostIntegrationType
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowType
import com.welvavex.kmp.util.guidFormat
import com.welvavex.shared.resources.SharedRes.strings
import com.welvavex.shared.resources.text
import kotlinx.serialization.encodeToString
import tables.workflow.DomainItemType_Action
import tables.workflow.FormDefinitionDomainItemStatusType
import com.welvavex.data.createDomainItemType
import com.welvavex.data.repository.PelnetixClassifications
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.data.sync.common.AssetConfigurations
import com.welvavex.shared.resources.SharedRes
import kotlinx.coroutines.launch
import tables.apps.Application_DomainItemType
import tables.apps.Module_DomainItemClassification
import tables.domain.DomainItemClassification
import tables.forms.FormDefinition
import tables.workflow.DomainItemType
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstance
import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.kmp.ebuilder.api.models.workflow.ModuleType
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceStatus
import com.welvavex.kmp.util.isGuidFormat
import tables.forms.AttributeDefinition
import com.welvavex.data.repository.domainitem.DomainValueKeyType
import com.welvavex.kmp.ebuilder.api.models.costCommitment.DynamicCommitmentItem
import com.welvavex.kmp.util.formatCurrency
import com.welvavex.kmp.util.roundToDecimals
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import tables.domain.Relationship
import tables.forms.DomainValue
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import com.welvavex.data.randomUUID
import com.welvavex.data.repository.attributedefinition.toAttributeDefinitionData
import com.welvavex.kmp.ebuilder.api.models.costCommitment.CustomFieldValue
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import tables.FindByRelatedInternalIds
import com.welvavex.data.repository.domainitem.FieldType as DomainFieldType
import kotlinx.serialization.decodeFromString
import tables.Attachment
import tables.File as TablesFile
import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.data.repository.domainitem.DomainItemRelationshipType
import com.welvavex.kmp.ebuilder.api.models.document.File
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceComment
import tables.DomainItemRelationship
import tables.forms.AttributeDisplayGroup
import com.welvavex.data.repository.util.DateUtilsJvm
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowCustomSection
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceField
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json
import com.welvavex.data.repository.attributedefinition.getSubWeatherType
import com.welvavex.data.repository.attributedefinition.isWeatherField
import com.welvavex.data.repository.attributedefinition.setupWeatherConstraints
import com.welvavex.kmp.ebuilder.api.models.workflow.FieldType
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.kmp.ebuilder.api.ApiConfiguration
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowDependencyData
import org.koin.core.component.get
import tables.action.Action
import tables.forms.DomainValueQueries
import tables.workflow.DomainItemStatus
import tables.workflow.DomainItemStatusQueries
import tables.action.Action_DomainItemType
import tables.domain.DomainItemTypeMapLayer
import tables.workflow.DomainItemStatus_Group
import com.welvavex.data.sync.ebuildersync.buildDynamicGridRowValues as buildDynamicGridRowValuesBlock

/**
 * The internal properties and constructor values are read by helper classes and top-level
 * functions in this package, such as SaveDynamicGridRowsBlock, InstanceDetailsSaveTransaction and
 * WorkflowTypeClassificationUpdater, which get this repository as an argument. Changing their
 * visibility or meaning affects those callers as well as the methods below.
 */
class EBuilderWorkflowRepository(
    internal val credentialsService: CredentialsServiceInterface,
    internal val dispatcher: CoroutineDispatcher,
    private val globalDataRepository: GlobalDataRepositoryInterface,
    internal val mapRepository: EBuilderMapRepositoryInterface,
    internal val configCache: ConfigCacheInterface,
    internal val eBuilderFileRepository: EBuilderFileRepositoryInterface,
    private val configDataRepository: ConfigDataRepositoryInterface,
) : EBuilderWorkflowRepositoryInterface, DbClient {

    /**
     * Holds the form metadata: domain item types, form definitions, attribute definitions, display
     * groups, domain values, actions, classifications and the links between them. Most metadata
     * writes below go here.
     */
    internal val configDatabase: ConfigDatabase by injectDB()

    /**
     * Holds the user's records: domain items with their values_json and sync_status, attachments,
     * files and domain item relationships. Rows are found here by internal id or by external
     * (server) instance id.
     */
    internal val workDatabase: WorkDatabase by injectDB()

    /**
     * Only fetchWorkflowStartDetails reads isConnected.value. It uses it both to keep a cached
     * start form and to throw InternetRequiredException when no cached form exists.
     */
    internal val connectivityUtil: ConnectivityUtil by inject()

    // The API client is rebuilt whenever the server URL, tenant, user or session changes.
    internal val ebuilderApi: EbuilderApiInterface? by MappingOf({
        // The key lambda uses runBlocking for the organisation query, so each evaluation of the
        // key blocks the calling thread until that query returns, even when the caller is a
        // coroutine.
        val organisation: Organisation? = runBlocking { globalDataRepository.queryOrganisation() }
        // GlobalState.AUTOMATION_CONSTRUCT_URL takes priority over the organisation URL. When
        // neither is present the base URL is empty. Missing tenant, user name or session id become
        // empty strings, so a key is always built and a client can be created with blank parts.
        val baseUrl = GlobalState.AUTOMATION_CONSTRUCT_URL ?: organisation?.url ?: ""
        val tenant = organisation?.tenant ?: ""
        ServiceMappingKey(baseUrl, tenant, credentialsService.userName ?: "", credentialsService.sessionId ?: "")
    }) { key: ServiceMappingKey ->
        createEbuilderApi(key)
    }

    /**
     * Uses the same key shape as the REST client, but the fallback is the organisation's gisUrl.
     * The same override URL still wins when set, so both clients then point at one host, and
     * createGisApi adds its own path.
     */
    internal val gisApi: EbuilderGisApiInterface? by MappingOf({
        val organisation: Organisation? = runBlocking { globalDataRepository.queryOrganisation() }
        val gisUrl = GlobalState.AUTOMATION_CONSTRUCT_URL ?: organisation?.gisUrl ?: ""
        val tenant = organisation?.tenant ?: ""
        ServiceMappingKey(gisUrl, tenant, credentialsService.userName ?: "", credentialsService.sessionId ?: "")
    }) { key: ServiceMappingKey ->
        createGisApi(key)
    }

    /**
     * Gives null without changing any row when there is no API client, no user id or no project
     * id. Otherwise the local row moves to DOWNLOADING and ends as SYNCED on success, or as
     * PENDING_DETAILS when the request or the mapping fails.
     */
    override suspend fun fetchWorkflowInstanceDetail(
        workflowId: String,
    ): WorkflowInstanceDetails? {
        return withContext(dispatcher) {
            // The local row is read first because its type id can supply the project id, and its
            // status is updated around the download. An instance with no local row is still
            // fetched and mapped, but mapAndSaveInstanceDetails then finds nothing to update and
            // returns null.
            val localWorkflowInstance = DatabaseUtil.safeExecuteAsOneOrNull(
                workDatabase.domainItemQueries.findByExternalId(workflowId)
            )
            val client = ebuilderApi ?: return@withContext null
            val userId = credentialsService.userId ?: return@withContext null
            // The project comes from the text before the first "---" in the stored type id. For
            // example, "P1---WT9" gives "P1". The credentials project is used only when there is
            // no local row or the row has no type id.
            val projectId = localWorkflowInstance?.domainitemtype_id?.split("---")?.firstOrNull()
                ?: credentialsService.projectId
                ?: return@withContext null

            localWorkflowInstance?.let {
                // Set before the network call so the UI can show progress. Success needs no extra
                // status write here, because mapAndSaveInstanceDetails writes the row back with
                // sync_status SYNCED.
                workDatabase.domainItemQueries.updateDomainItemSyncStatus("DOWNLOADING", it.internalid)
            }

            try {
                // The withContext scope is passed on to mapAndSaveInstanceDetails, so its async
                // database steps run as children of this call and finish before it returns.
                val workflowInstance = client.workflow.getWorkflowInstanceDetails(
                    userId,
                    projectId,
                    workflowId
                )
                // A null from mapping makes the whole call return null, even though the server
                // returned details, and puts the local row back to PENDING_DETAILS.
                mapAndSaveInstanceDetails(this, workflowInstance, projectId) ?: run {
                    localWorkflowInstance?.let { workDatabase.domainItemQueries.updateDomainItemSyncStatus("PENDING_DETAILS", it.internalid) }
                    return@withContext null
                }
                return@withContext workflowInstance
            } catch (error: Exception) {
                // Rethrow cancellation so a cancelled coroutine stops instead of being logged and
                // turned into a null result. Other exceptions are logged, put the local row back to
                // PENDING_DETAILS and give null.
                error.takeIf { it is CancellationException }?.run { throw error }
                errorLog("Failed to load Instance Details ", throwable = error)
                localWorkflowInstance?.let { workDatabase.domainItemQueries.updateDomainItemSyncStatus("PENDING_DETAILS", it.internalid) }
                return@withContext null
            }
        }
    }

    /**
     * EBUILDER_DRAFT_STATUS_NAME and EBUILDER_FORM_STATUS_NAME match the "DRAFT" and "Form"
     * literals that mapAndSaveInstanceDetails gives as step names. ALL_ACTIVITY_TYPES is both the
     * id and the form definition id of the root classification. CORE_FORM_DEFINITION is the form
     * id given to every new workflow classification. ATTRIBUTE_COMMITMENT is both a values_json
     * key and an attribute column name.
     */
    companion object {
        const val EBUILDER_DRAFT_STATUS_NAME = "DRAFT"
        const val EBUILDER_FORM_STATUS_NAME = "Form"
        private const val ALL_ACTIVITY_TYPES = "ALL_ACTIVITY_TYPES"
        private const val CORE_FORM_DEFINITION = "EBUILDER_CORE_FORM_DEFINITION"
        private const val ATTRIBUTE_COMMITMENT = "Commitment"
    }

    /**
     * The order of steps matters. Details are built from local state, existing instances run the
     * grid and cost pre-steps, the action is submitted, the returned instance id is stored, new
     * instances run the post-steps, geometry is saved, and the response is mapped back. Null comes
     * back when the client, user or project is missing, when building fails, when the response is
     * unsuccessful or empty, or when mapping fails.
     */
    override suspend fun takeActionOnWorkflowInstance(
        internalId: Long,
        action: String,
        actionSectionFiles: String?,
        commentDomainItemId: Long?,
        actionValues: List<Value>?
    ): DomainItem? = withContext(dispatcher) {
        val ebuilderApi = ebuilderApi ?: return@withContext null
        val userId = credentialsService.getUserId() ?: return@withContext null
        val projectId = credentialsService.getProjectId() ?: return@withContext null

        // Any action containing "RequestComment" is reduced to plain "RequestComment"
        val modifiedAction = if (action.contains("RequestComment")) "RequestComment" else action

        // buildInstanceDetails throws IllegalStateException when the row, its type id, its form
        // definition, its main display group, its external id or the type's internal name is
        // missing. Every such failure is logged here and the call returns null before anything is
        // sent.
        val (instanceDetails, domainItemType) = try {
            buildInstanceDetails(internalId, modifiedAction, actionSectionFiles, commentDomainItemId, actionValues)
        } catch (e: Exception) {
            errorLog("Error building instance details", e)
            return@withContext null
        }

        // buildInstanceDetails gives an empty instance id when the row's external id equals its
        // internal id as text. For example, internal id 42 with external id "42" counts as new:
        // the server has not created it yet.
        val isNewInstance = instanceDetails.workflowInstanceId.isEmpty()

        // Run both steps in parallel
        if(!isNewInstance) {
            // For an instance the server already knows, the grid and cost "First" steps run before
            // submission. For a new instance the "Second" steps run only after the server has
            // returned an id and updateExternalId has stored it.
            listOf(
                async { dynamicGridActionFirst(internalId) },
                async { costSectionActionFirst(internalId) }
            ).awaitAll()
        }

        var detailsToSend = instanceDetails

        // The actions the item's type allows, read before submission. The swap below checks the
        // raw incoming action, not modifiedAction, so it only applies to a literal "Save".
        val actionTable = configDatabase.domainItemType_ActionQueries
            .getByDomainItemType(domainItemType._id)
            .executeAsList()

        // Only swap to SaveDraft IF:
        // 1. The incoming raw action was "Save"
        // 2. "SaveDraft" is actually supported
        // 3. "Save" is NOT supported
        if (action == "Save") {
            // For example, if the table holds SaveDraft and Submit, a Save is sent as SaveDraft.
            // If it holds both Save and SaveDraft, Save is sent unchanged.
            val supportsSaveDraft = actionTable.any { it.action_id == "SaveDraft" }
            val supportsSave = actionTable.any { it.action_id == "Save" }

            if (supportsSaveDraft && !supportsSave) {
                detailsToSend = detailsToSend.copy(action = "SaveDraft")
            }
        }

        // Send to API
        val response = tryCallApi {
            ebuilderApi.workflow.submitWorkflow(userId, projectId, detailsToSend)
        }
        // On a failed or empty response the external id is not updated. A new instance therefore
        // keeps its internal id as external id and is treated as new again on the next attempt.
        if (!response.isSuccessful()) return@withContext null

        val details = response.body() ?: return@withContext null

        // Must come before mapAndSaveInstanceDetails, which finds the local row by the server's
        // instance id and returns null when no row carries it. For a new instance this replaces
        // the placeholder id.
        workDatabase.domainItemQueries.updateExternalId(details.workflowInstanceId, internalId)

        if(isNewInstance) {
            listOf(
                async { dynamicGridActionSecond(internalId) },
                async { costSectionActionSecond(internalId) },
            ).awaitAll()
        }

        mapRepository.saveGeometryData(internalId)
        // The type description is passed so that a domain item type created during mapping gets a
        // name. The mapped DomainItem, or null, is the result of the whole call.
        mapAndSaveInstanceDetails(this, details, projectId, domainItemType.description ?: "")
    }


    /**
     * Asks the server to copy the instance, then inserts a new local DRAFT row for the copy and
     * maps the server's details onto it. The source row is only read, never changed. Any failure
     * other than cancellation is logged and gives null.
     */
    override suspend fun copy(internalId: Long): DomainItem? {
        val domainItem = workDatabase.domainItemQueries.findByInternalId(internalId).executeAsOneOrNull()
        // We need the api to copy the workflow instance
        val api = ebuilderApi ?: return null
        // Grab the current user
        val userId = credentialsService.getUserId() ?: return null
        // Grab the current project, or fallback to the used one from the domain item.
        val projectId = credentialsService.getProjectId() ?:
            domainItem
            ?.domainitemtype_id?.split("---")?.getOrNull(0) ?: return null
        return try {
            val workflowInstanceId = domainItem?.externalid
            // A source row still in PENDING_DETAILS has its details fetched first, so
            // buildInstanceDetails reads complete values. The result of that fetch is not used,
            // and a failed fetch does not stop the copy.
            if (domainItem?.sync_status == "PENDING_DETAILS" && workflowInstanceId != null) {
                fetchWorkflowInstanceDetail(workflowInstanceId)
            }
            // Built with the "Copy" action and no files, comment or action values. The third
            // element is the source row, which gives the copy its geometry and related item type.
            val (instanceDetails, itemType, sourceDomainItem) = buildInstanceDetails(internalId, "Copy", null, null, null)

            val response = withContext(dispatcher) {
                api.copyWorkflowInstance(
                    customerId = userId,
                    projectId = projectId,
                    details = instanceDetails
                )
            }
            if (response.isSuccessful) {
                val responseBody = response.body() ?: return null
                // Only the first main section's values are read. An empty mainSections list makes
                // first() throw, and the catch below turns that into null.
                val allValues = responseBody.mainSections.let { it.first().values }

                // ProcessDocument serves as both the row name and the ProcessDocument value.
                // Fields missing from the response become empty strings.
                val instanceName = allValues.firstOrNull { it.fieldId == "ProcessDocument" }?.value ?: ""
                val subject = allValues.firstOrNull { it.fieldId == "Subject" }?.value ?: ""
                val projectName = allValues.firstOrNull { it.fieldId == "Project" }?.value ?: ""
                val processName = allValues.firstOrNull { it.fieldId == "Process" }?.value ?: ""

                // Extract DueDate
                val dueDate = allValues.firstOrNull { it.fieldId == "DueDate" }?.isoDate?.let {
                    // Instant.parse throws on text that is not an ISO instant, and the catch below
                    // then gives null. A missing DueDate leaves dueDate null, which is stored as a
                    // JSON null.
                    Instant.parse(it).toEpochMilliseconds()
                }

                // Reserves the copy's internal id from the local sequence before the row is built.
                val nextVal = Sequence.getNextVal()
                val createdAt = Clock.System.now().toEpochMilliseconds()
                val json = ValuesJson(
                    buildJsonObject {
                        put("Name", instanceName)
                        put("Subject", subject)
                        put("DueDate", dueDate)
                        put("ProcessDocument", instanceName)
                        put("Process", processName)
                        put("Project", projectName)
                    }.toMutableMap()
                )

                // Create domain item
                val copyDomainItem = DomainItem(
                    userId,
                    nextVal,
                    -1L,
                    sourceDomainItem.geometry,
                    responseBody.workflowInstanceId,
                    itemType._id,
                    "DRAFT",
                    null,
                    null,
                    null,
                    null,
                    null,
                    createdAt,
                    userId,
                    null,
                    userId,
                    userId,
                    null,
                    null,
                    dueDate,
                    null,
                    null,
                    true,
                    json,
                    null,
                    instanceName,
                    null,
                    null,
                    "COMPLETE",
                    sourceDomainItem.relateditemtype,
                    null,
                    null,
                    null,
                    null,
                    "SYNCED",
                    true
                )

                // The row is inserted before mapping, because mapAndSaveInstanceDetails looks the
                // row up by the new instance id and returns null when it is absent.
                withContext(dispatcher) {
                    workDatabase.domainItemQueries.insert(copyDomainItem)
                    mapAndSaveInstanceDetails(
                        coroutineScope = this,
                        workflowInstanceDetails = responseBody,
                        projectId = projectId,
                        itemTypeDescription = itemType.description ?: ""
                    )
                }
            }
            else {
                null
            }
        } catch (e: Exception) {
            if (e is CancellationException) {
                throw e
            }
            errorLog("Error while trying to copy domain item", e)
            null
        }
    }


    /**
     * Gives null when credentials, the local row or its external id are missing, when the server
     * call fails, or when no redirect URL can be built because the account, JWT, user name or
     * organisation URL is missing.
     */
    override suspend fun getInstanceSignatureLink(internalId: Long): ESignatureInfo? =
        withContext(dispatcher) {
            val api = ebuilderApi ?: return@withContext null
            val userId = credentialsService.userId ?: return@withContext null
            val projectId = credentialsService.projectId ?: return@withContext null
            val domainItem = DatabaseUtil.safeExecuteAsOneOrNull(
                workDatabase.domainItemQueries.findByInternalId(internalId)
            ) ?: return@withContext null
            val workflowInstanceId = domainItem.externalid ?: return@withContext null

            val response = tryCallApi {
                instanceSignatureResponse(api, userId, projectId, workflowInstanceId)
            }
            if (!response.isSuccessful()) {
                errorLog("Error while trying to get signature link for workflow instance: " + domainItem.externalid)
                return@withContext null
            }
            val responseBody = response.body() ?: return@withContext null

            // The returned URL may be wrapped in quotes; strip them before building the redirect URL.
            val modifiedUrl = makeConstructCompleteRedirectUrl(
                responseBody.signatureUrl.removeSurrounding("\"")
            ) ?: return@withContext null
            // Only signatureUrl is replaced; every other field of the server's response is
            // returned as received.
            responseBody.copy(signatureUrl = modifiedUrl)
        }

    /**
     * Runs a whole-project download in this order: mark the application SYNCING_INSTANCES, refresh
     * the startable workflows, record a config sync, then fetch each type's instances between two
     * classification flag updates, and finally mark the application SYNCED. The type list is read
     * before fetchWorkflowsToStart, so types that call creates are not downloaded in this pass.
     */
    override suspend fun loadInstanceDetailsForProject(projectId: String) {
        withContext(dispatcher) {
            val userId = credentialsService.userId ?: return@withContext
            val typeIds = configDatabase.domainItemTypeQueries
                .getApplicationDomainItemTypes(projectId, true, userId)
                .executeAsList().map { it._id }

            configDatabase.applicationQueries.updateSyncStatus(
                "SYNCING_INSTANCES",
                projectId
            )

            // Fetch the workflows that can be started before loading instances per type.
            fetchWorkflowsToStart(projectId)

            // Update config sync
            val configSync = Config_Sync(
                UnityApiConfiguration.baseURL,
                "",
                projectId,
                Clock.System.now().epochSeconds,
                "",
                userId
            )
            configDataRepository.updateConfigSync(configSync = configSync)

            // Types are processed one after another. A type id is used as the classification id,
            // matching types created with the same value for both. If a fetch throws, the
            // application stays SYNCING_INSTANCES and the flag stays set; stopProjectSync resets
            // both.
            typeIds.forEach {
                updateClassificationDownloadStatus(it, true)
                fetchAllInstancesDetailsForType(it)
                updateClassificationDownloadStatus(it, false)
            }

            // Mark this project as synced.
            configDatabase.applicationQueries.updateSyncStatus(
                "SYNCED",
                projectId
            )
        }
    }
    /**
     * Resets flags only and does not cancel running fetches. It marks the application SYNCED and
     * clears the downloading flag of every application type the user has. With no user id it
     * returns before making any change.
     */
    override suspend fun stopProjectSync(projectId: String) {
        val userId = credentialsService.userId ?: return
        configDatabase.applicationQueries.updateSyncStatus(
            "SYNCED",
            projectId
        )

        val typeIds = configDatabase.domainItemTypeQueries
            .getApplicationDomainItemTypes(projectId, true, userId)
            .executeAsList().map { it._id }
        typeIds.forEach {
            updateClassificationDownloadStatus(it, false)
        }
    }


    /**
     * Asks the GIS client for the locations tied to the instance under the process-instance entity
     * type and keeps the first. No client, an empty list or any exception gives null; exceptions
     * are logged as warnings.
     */
    override suspend fun fetchWorkflowInstanceLocation(instanceId: String): Location? {
        val locationApi = gisApi ?: return null
        return try {
            locationApi.gis.getLocation(
                instanceId,
                "eb.process.instance"
            ).firstOrNull()
        } catch (e: Exception) {
            warn("Error fetching location for workflow instance $instanceId", e)
            null
        }
    }

    override suspend fun updateWorkflowInstanceLocation(instanceId: String, location: Location?) {
        // A null location gives an empty geometry string and leaves values_json as it is. A
        // non-null location also writes LocationId and, when the geometry parses, a point position
        // value.
        val geometry = location?.toGeometry().orEmpty()
        val parsedGeometry = MapGeometry.parseJsonGeometry(geometry)
        val instance = DatabaseUtil.safeExecuteAsOneOrNull(
            workDatabase.domainItemQueries.findByExternalId(instanceId)
        ) ?: return
        val updatedInstance = instance.copy(
            geometry = geometry,
            values_json = instance.values_json?.let { valuesJson ->
                valuesJson.copy(
                    valuesJson.valuesMap?.apply {
                        location?.let {
                            put("LocationId", JsonPrimitive(it.id))
                            parsedGeometry?.toPositionMetaDataOfPointType()?.toJsonString()?.let { locationGeometryJson ->
                                put("location", JsonPrimitive(locationGeometryJson))
                            }
                        }
                    }
                )
            },
        )
        // updateOrInsert writes the whole row back, including the new geometry and values.
        workDatabase.domainItemQueries.updateOrInsert(updatedInstance)
    }

    // Fetches details for all instances of a type; stops early if the coroutine is cancelled.
    override suspend fun fetchAllInstancesDetailsForType(typeId: String) {
        // Uses Dispatchers.IO rather than the injected dispatcher. Each
        // fetchWorkflowInstanceDetail call still switches to that dispatcher itself.
        withContext(Dispatchers.IO) {
            val instancesToFetch = workDatabase
                .domainItemQueries
                .findByDomainItemTypeId(typeId).executeAsList()

            // All rows are marked QUEUED before any download starts. Rows skipped after
            // cancellation, and rows with no external id, stay QUEUED until
            // resetLoadingDomainItemInstanceStatus puts them back to PENDING_DETAILS.
            instancesToFetch.forEach { instance ->
                workDatabase.domainItemQueries.updateDomainItemSyncStatus(
                    "QUEUED",
                    instance.internalid
                )
            }

            instancesToFetch.forEach { instance ->
                // Check if the job has been cancelled before processing the next item
                if (!isActive) {
                    return@withContext // Exit the coroutine if cancelled
                }
                // Details are fetched one row at a time. A failure inside
                // fetchWorkflowInstanceDetail is handled there and does not stop the loop.
                if (instance.externalid != null) {
                    // Fetches details for a single instance.
                    fetchWorkflowInstanceDetail(instance.externalid)
                }
            }
        }
    }

    /**
     * The id is a classification id. Types in this file are created with a classification id equal
     * to their type id, so callers pass type ids here.
     */
    override suspend fun updateClassificationDownloadStatus(
        classificationId: String,
        isDownloading: Boolean
    ) {
        configDatabase.domainItemClassificationQueries
            .updateIsDownloadingChildItems(isDownloading, classificationId)
    }

    /**
     * Used after an interrupted download: only rows left in DOWNLOADING or QUEUED go back to
     * PENDING_DETAILS, so rows already SYNCED or UNSYNCED keep their status.
     */
    override suspend fun resetLoadingDomainItemInstanceStatus(typeId: String) {
        val instances = workDatabase.domainItemQueries.findByDomainItemTypeId(typeId).executeAsList()
        instances.forEach { instance ->
            if (instance.sync_status == "DOWNLOADING" ||
                instance.sync_status == "QUEUED"
            ) {
                workDatabase.domainItemQueries.updateDomainItemSyncStatus(
                    "PENDING_DETAILS",
                    instance.internalid,
                )
            }
        }
    }

    /**
     * Does nothing when no row has this external id or the row has no type id. Otherwise it sets
     * the flag on the classification whose id equals the row's type id.
     */
    override suspend fun updateClassificationDownloadStatusByDomainItemExternalId(
        domainItemExternalId: String,
        isDownloading: Boolean
    ) {
        val domainItem = DatabaseUtil.safeExecuteAsOneOrNull(
            workDatabase.domainItemQueries.findByExternalId(domainItemExternalId)
        )

        val classificationId = domainItem?.domainitemtype_id
        if (classificationId != null) {
            updateClassificationDownloadStatus(classificationId, isDownloading)
        }
    }


    /**
     * Builds and stores the start form of one type. It fetches the start details, transforms the
     * sections, replaces the create-status actions, adds location and attachments fields, saves
     * everything in one config transaction and clears the caches. It returns without changes when
     * the client, credentials, type or form definition is missing, or when the cached form is
     * still fresh.
     */
    override suspend fun fetchWorkflowStartDetails(domainItemTypeId: String) {
        withContext(dispatcher) {
            val api = ebuilderApi ?: return@withContext
            val userId = credentialsService.getUserId() ?: return@withContext
            val projectId = credentialsService.getProjectId() ?: return@withContext

            // The async is awaited at once, so this works like a direct call. An unknown type id
            // ends the call before any network use.
            val domainItemType = async { fetchDomainItemType(domainItemTypeId) }.await() ?: return@withContext

            // Keep the cached start details when they were synced less than 3 hours ago or when offline
            val lastSync = domainItemType.createInfoLastSync
            // For example, a last sync 2 hours 59 minutes ago gives 2 whole hours and keeps the
            // cache; 3 hours refetches. When offline, a type synced at any time before also keeps
            // its cache. A never-synced type while offline reaches the InternetRequiredException
            // below.
            if (lastSync != null) {
                val lastSyncDateTime = Instant.fromEpochMilliseconds(lastSync)
                val now = Clock.System.now()
                if ((now - lastSyncDateTime).inWholeHours < 3 || !connectivityUtil.isConnected.value) {
                    return@withContext
                }
            }

            if (!connectivityUtil.isConnected.value) throw InternetRequiredException
            // The workflow type id is the last "---" separated part of the domain item type id
            val workflowTypeId = domainItemTypeId.split("---").lastOrNull() ?: return@withContext
            // Any server failure other than cancellation is logged and rethrown as
            // WorkflowServerOperationFailed, so callers handle one error type whatever the cause.
            val details = try {
                api.workflow.startWorkflow(userId, projectId, workflowTypeId)
            } catch (ex: Exception) {
                if (ex is CancellationException) throw ex
                errorLog("Failed to load workflow start details for $domainItemTypeId", ex)
                throw WorkflowServerOperationFailed
            }
            details.ensureSectionHeadersAreNotEmpty()
            // A missing form definition ends the call after the network request and before any
            // deletion, so the stored start form stays as it was.
            val formDefinition = async { fetchFormDefinition(domainItemType) }.await() ?: return@withContext

            // Main sections come first, so the first main section gets index 0 in
            // transformSections, which turns each index into its display group.
            val add = details.mainSections + (details.sections ?: emptyList())

            // The instance id is empty because nothing has been created yet. The type id is
            // GUID-formatted, and isStartWorkflow makes transformSections fill default values from
            // the server's section values.
            val sectionsData = transformSections(
                add,
                formDefinition._id,
                "",
                workflowTypeId.guidFormat(),
                isStartWorkflow = true,
                isActionSection = false,
                attachmentsFolderId = details.attachmentsFolder?.folderId,
                status = text(strings.create_status)
            )

            // Old links for every action id returned now, the create-status form links for those
            // actions, and this type's create-status action rows are deleted before the fresh ones
            // are inserted. These deletes, and the form link inserts below, run outside the later
            // transaction.
            val oldActions = details.actions ?: emptyList()
            oldActions.forEach { action ->
                configDatabase.action_DomainItemTypeQueries.deleteByActionId(actionId = action.actionId)
                configDatabase.formDefinitionDomainItemStatusTypeQueries.deleteByDomainItemStatusIdAndType(null, action.actionId,true)
            }
            configDatabase.domainItemType_ActionQueries.deleteByDomainItemTypeAndFromStatus(
                domainItemType._id,
                text(strings.create_status)
            )
            // SaveDraft is never offered when starting a workflow; the pairs that remain drive
            // both the status links and the action inserts.
            val actionsPair = details.mapActions(formDefinition._id, domainItemType._id, toStart = true).filterNot {
                it.first._id == "SaveDraft"  // filter out "SaveDraft" action
            }
            // Each remaining action becomes available from the localized create status of this
            // type. They are saved with insertOrReplace at the end of the transaction.
            val actionDomainItem = actionsPair.map { action ->
                DomainItemType_Action(
                    domainitemtype_id = domainItemType._id,
                    fromstatus_id = text(strings.create_status),
                    action_id = action.first._id
                )
            }

            // One form link per action target status, all pointing at the create form with
            // requiresUserAction true, so each status the start actions lead to opens the same
            // form.
            actionsPair.forEach {
                val formDefinitionDomainItemStatusType = FormDefinitionDomainItemStatusType(
                    formDefinitionId = formDefinition._id,
                    domainItemStatusId = it.first.tostatus_id,
                    domainItemTypeId = domainItemType._id,
                    requiresUserAction = true
                )
                configDatabase.formDefinitionDomainItemStatusTypeQueries.insertInto(
                    formDefinitionDomainItemStatusType
                )
            }

            // The sort orders here are location 200, attachments 100 and associated models 90. The
            // location group is saved only when the start details allow setting a location.
            val locationDisplayGroup = newAttributeDisplayGroup(
                _id = Sequence.nextValStr,
                description = text(strings.location),
                sortorder = 200,
                formdefinition = formDefinition._id
            )

            // Uses the same column, type and parse pattern as the location attribute that
            // mapAndSaveInstanceDetails builds by name, so start forms and instance forms store
            // location the same way.
            val locationAttributeDefinition = newAttributeDefinition(
                "Location",
                false,
                locationDisplayGroup._id,
                false,
                "location",
                null,
                "",
                null,
                "Location",
                true,
                true,
                formDefinition._id,
                Sequence.nextValStr,
                0L,
                false,
                null,
                null,
                "x;Longitude;b|y;Latitude;b|" +
                        "horizontalAccuracy;H. Acc.;b|verticalAccuracy;V. Acc.;b|fixType;Fix Type;d|source;Source;d|" +
                        "pdop;PDOP;d|hdop;HDOP;d|geoidHeight;Geoid H.;d|geoidModel;Geoid Model;d|" +
                        "hamsl;H. MSL;b|hae;H. Ellips.;d|satellites;Satellites;d|dateTime;Date;d",
                null,
                false,
                200L,
                true,
                "FieldTypePositionMetaData",
                0L,
                true,
                true,
                null,
                null,
                false,
            )
            // All of the metadata for the start form is written in one transaction. The
            // createInfoLastSync timestamp is the last write, so a build that throws before it
            // leaves the type eligible for a refetch next time.
            configDatabase.apply {
                transaction {
                    saveSectionData(
                        sectionsData = sectionsData
                    )
                    // The location group and attribute are added only when the server allows
                    // setting a location on this workflow.
                    if (details.canSetLocation) {
                        attributeDisplayGroupQueries.insertInto(locationDisplayGroup)
                        attributeDefinitionQueries.insertInto(locationAttributeDefinition)
                    }
                    // Each section gets its own read-only attachments group and field.
                    // transformSections gives every section the same attachmentsFolderId, so
                    // either every field carries the destination folder or none does.
                    sectionsData.forEach { section ->
                        val workflowAttachmentsAttributeDisplayGroup = newAttributeDisplayGroup(
                            _id = Sequence.nextValStr,
                            description = text(strings.attachments),
                            sortorder = 100,
                            formdefinition = section.displayGroup.formdefinition
                        )
                        val workflowAttachmentAttributeDefinition = newAttributeDefinition(
                            text(strings.attachments),
                            attributeDisplayGroup = workflowAttachmentsAttributeDisplayGroup._id,
                            columnName = "attachments",
                            defaultValue = "",
                            visibility = true,
                            formdefinition = section.displayGroup.formdefinition,
                            id = Sequence.nextValStr,
                            type = "FieldTypePhotos",
                            config = if (section.attachmentsFolderId == null) {
                                json.encodeToString(
                                    AttributeDefinitionData.Config(
                                        readonly = true
                                    )
                                )
                            } else {
                                json.encodeToString(
                                    AttributeDefinitionData.Config(
                                        destinationFolderId = section.attachmentsFolderId,
                                        readonly = true
                                    )
                                )
                            }
                        )
                        attributeDisplayGroupQueries.insertInto(workflowAttachmentsAttributeDisplayGroup)
                        attributeDefinitionQueries.insertInto(workflowAttachmentAttributeDefinition)
                        // The associated models attribute is added per section, and only while
                        // GlobalState.isWelvavexConnectEnabled is true.
                        if (GlobalState.isWelvavexConnectEnabled) {
                            insertAssociatedModelAttribute(formdDefinitionId = section.displayGroup.formdefinition)
                        }
                    }
                    // For an action with its own form, the domain values for every domain name in
                    // its sections are deleted first, so a resync replaces them. Then its parent
                    // attribute, map layer, classification, form, type, section data and action
                    // links are inserted.
                    actionsPair.forEach { actionPair ->
                        with(actionPair) {
                            actionQueries.insertOrReplace(first)
                            // Map out actionFormData
                            second?.run {
                                domainValueQueries.deleteByDomainNames(
                                    actionSectionData.flatMap { it.domainValues }.map { it.domainname }.distinct()
                                )
                                attributeDefinitionQueries.insertInto(parentAttribute)
                                domainItemTypeMapLayerQueries.insert(mapLayer)
                                domainItemClassificationQueries.insertInto(domainItemClassification)
                                formDefinitionQueries.insertInto(this.formDefinition)
                                domainItemTypeQueries.insertInto(this.domainItemType)
                                saveSectionData(
                                    sectionsData = actionSectionData,
                                )
                                action_DomainItemTypeQueries.insertInto(actionDomainItemType)
                                module_DomainItemClassificationQueries.insertInto(moduleDomainItemClassification)
                            }
                        }
                    }
                    // insertOrReplace keeps a rerun from leaving duplicate create-status action
                    // rows.
                    actionDomainItem.forEach { domainItemType_ActionQueries.insertOrReplace(it) }

                    // This timestamp is what the three-hour check at the top of this method
                    // compares against.
                    domainItemTypeQueries.updateCreateInfoLastSync(
                        lastSync = Clock.System.now().toEpochMilliseconds(),
                        id = domainItemType._id
                    )
                }
            }
            // Runs after the transaction so no cached form data from before the sync is served
            // afterwards.
            ClearableCache.clearCaches()
        }
    }
    /**
     * For example, a cost workflow is creatable only when its integration type is
     * DynamicCommitmentLineItems. A non-cost workflow follows its canCreateNew flag alone.
     */
    internal fun WorkflowType.canCreateNew(): Boolean =
        canCreateNew &&
                (!isCostWorkflow ||
                        costIntegrationType == CostIntegrationType.DynamicCommitmentLineItems)



    /**
     * Builds local metadata for the workflows the user can start: classifications, domain item
     * types, create-status form definitions and links, application links and module links. Both
     * background saves are launched in the withContext scope, which waits for its children, so the
     * data is stored by the time this call returns.
     */
    override suspend fun fetchWorkflowsToStart(projectId: String?) {
        withContext(dispatcher) {
            val userId = credentialsService.getUserId() ?: return@withContext
            val projectId = projectId ?: credentialsService.getProjectId() ?: return@withContext

            val api = ebuilderApi ?: return@withContext
            // A failed type request, other than cancellation, gives an empty list. The asset and
            // all-activities classifications and their module links are still built. Only types
            // with canCreateNew set and a sub module type other than 1 are kept.
            val allWorkflows = try {
                api.workflow.getWorkflowTypes(userId = userId, projectId = projectId)
            } catch (ex: Exception) {
                if (ex is CancellationException) throw ex
                errorLog("Failed to load workflow types", ex)
                emptyArray()
            }
                .filter { it.canCreateNew && it.workflowSubModuleType != 1 }

            // Build supporting data
            val classificationsDeferred = async { existingClassificationsMap(projectId) }
            // Existing classifications are keyed by id, and every workflow is matched on
            // uniqueId(projectId).
            val existingClassificationsByUniqueId =
                classificationsDeferred.await().associateBy { it.id }

            // 1. Create classification
            //    New classification
            val finalClassifications = allWorkflows
                .filter { classification ->
                    !existingClassificationsByUniqueId.containsKey(classification.uniqueId(projectId))
                }
                .map {
                    // Only workflows with no existing classification get one. canCreate uses the
                    // cost-aware canCreateNew() rather than the raw flag used in the filter above.
                    it.toDomainClassification(
                        formDefinitionId = CORE_FORM_DEFINITION,
                        canCreate = it.canCreateNew(),
                        projectId = projectId,
                    )
                }
                .toMutableList()

            //    Add the asset classification and the root classification for all activities
            finalClassifications.add(
                0,
                DomainItemClassification(
                    PelnetixClassifications.ASSETS.value,
                    AssetConfigurations.assetClassificationFormDefinitionId,
                    null,
                    AssetConfigurations.assetClassificationId,
                    true,
                    null,
                    ShortCodes.ASSET.shortCode,
                    null,
                    null,
                    null,
                    null,
                    false,
                ),
            )
            // Inserted at index 0 after the asset entry, so the list starts with all activities,
            // then assets, then the new workflow classifications.
            finalClassifications.add(
                0,
                DomainItemClassification(
                    text(SharedRes.strings.all_activities),
                    ALL_ACTIVITY_TYPES,
                    null,
                    ALL_ACTIVITY_TYPES,
                    false,
                    null,
                    text(SharedRes.strings.all).uppercase(),
                    null,
                    null,
                    text(SharedRes.strings.all).uppercase(),
                    null,
                    false,
                ),
            )

            //    Save Classifications in background
            launch {
                // Runs in a child coroutine, alongside the work below. It receives every kept
                // workflow and the map of existing classifications.
                WorkflowTypeClassificationUpdater(
                    allWorkflows,
                    existingClassificationsByUniqueId,
                    projectId,
                    this@EBuilderWorkflowRepository,
                )()
            }

            // 2. DomainItemType
            val domainItemTypeDeferred = async {
                existingDomainItemTypes(allWorkflows, projectId)
            }
            val existingDomainItemTypesById =
                domainItemTypeDeferred.await().associateBy { it._id }.toMutableMap()

            // A workflow is new when no existing type has its uniqueId; each new workflow gets a
            // type, a form definition and a create-status link.
            val newWorkflows = allWorkflows.filter { workflow ->
                existingDomainItemTypesById.values.none { it._id == workflow.uniqueId(projectId) }
            }

            // New form definitions are keyed by the GUID-formatted unique id and carry the unique
            // id as external id. The map allows null values because existing types that already
            // have a create form map to null.
            val formDefinitionsById = newWorkflows.associate {
                guidFormat(it.uniqueId(projectId)) to
                    newFormDefinition().copy(externalid = it.uniqueId(projectId))
            }.toMutableMap<String, FormDefinition?>()

            //  Create-status form definitions for existing types that have none yet
            val createStatusFormDefinitions = existingDomainItemTypesById.values.associate { type ->
                val formDefinition =
                    DatabaseUtil.safeExecuteAsOneOrNull(
                        configDatabase.formDefinitionDomainItemStatusTypeQueries.getFormDefinitionByDomainItemStatusAndTypeId(
                            domainItemStatusId = text(SharedRes.strings.create_status),
                            domainItemTypeId = type._id,
                            requiresUserAction = true,
                        ),
                    )

                val shouldCreate = formDefinition == null
                type._id to if (shouldCreate) newFormDefinition() else null
            }
            formDefinitionsById.putAll(createStatusFormDefinitions)

            // Update DomainItemType
            for (type in existingDomainItemTypesById.values) {
                val newWorkflow = allWorkflows.firstOrNull {
                    it.uniqueId(projectId) == type._id
                }

                newWorkflow?.let {
                    val updatedType = type.copy(
                        description = it.name,
                        can_create_new = it.canCreateNew(),
                    )
                    existingDomainItemTypesById[type._id] = updatedType
                }
            }

            // Create DomainItemType
            val newDomainItemTypes = newWorkflows
                .map { workflow ->
                    createDomainItemType(
                        _id = workflow.uniqueId(projectId),
                        description = workflow.name,
                        initialstatus_id = text(SharedRes.strings.create_status),
                        application_id = projectId,
                        domain_item_classification_id = workflow.uniqueId(projectId),
                        internal_name = workflow.uniqueId(projectId),
                        can_create_new = workflow.canCreateNew(),
                    )
                }
                .associateBy { it._id }

            // 3. create FormDefinitionDomainItemStatusType
            val newFormDefinitionDomainItemStatusTypes = newWorkflows
                .mapNotNull { workflow ->
                    val formDefinition = formDefinitionsById[guidFormat(workflow.uniqueId(projectId))]
                    formDefinition?.let {
                        FormDefinitionDomainItemStatusType(
                            formDefinitionId = it._id,
                            domainItemStatusId = text(SharedRes.strings.create_status),
                            domainItemTypeId = guidFormat(workflow.uniqueId(projectId)),
                            requiresUserAction = true,
                        )
                    }
                }.toMutableList()

            // An existing type gets a create-status link only when a new form was made for it
            // above. The link uses that form's id, or an empty id when createStatusFormDefinitions
            // has none for the type.
            newFormDefinitionDomainItemStatusTypes += existingDomainItemTypesById.values.mapNotNull { type ->
                val createFormDefinition = createStatusFormDefinitions[type._id]
                if (formDefinitionsById[type._id] != null) {
                    FormDefinitionDomainItemStatusType(
                        formDefinitionId = createFormDefinition?._id ?: "",
                        domainItemStatusId = text(SharedRes.strings.create_status),
                        domainItemTypeId = type._id,
                        requiresUserAction = true,
                    )
                } else {
                    null
                }
            }

            // 4. create Application_DomainItemType
            val existingItemTypeDeferred = async {
                existingApplicationDomainItemTypes(projectId, userId)
            }
            val existingApplicationItemTypes = existingItemTypeDeferred.await().associateBy { it.domainitemtype_id }

            val applicationDomainItemTypes = (newDomainItemTypes.values + existingDomainItemTypesById.values)
                .filterNot { existingApplicationItemTypes.containsKey(it._id) }
                .map {
                    Application_DomainItemType(
                        application_id = projectId,
                        domainitemtype_id = it._id,
                        user_id = userId,
                        parent = true,
                    )
                }

            // 5. create Module_DomainItemClassification
            val moduleDomainItemClassifications = allWorkflows.map {
                Module_DomainItemClassification(projectId, guidFormat(it.uniqueId(projectId)), 1L)
            } + Module_DomainItemClassification(projectId, AssetConfigurations.assetClassificationId, 1L) +
                Module_DomainItemClassification(projectId, ALL_ACTIVITY_TYPES, 0L)

            //  Save metadata in background
            launch {
                persistFetchedWorkflows(
                    finalClassifications,
                    formDefinitionsById,
                    newDomainItemTypes,
                    existingDomainItemTypesById,
                    applicationDomainItemTypes,
                    moduleDomainItemClassifications,
                    newFormDefinitionDomainItemStatusTypes,
                )
            }
        }
    }


    /**
     * Adds a group and a hidden 3D model attribute to the given form. It opens no transaction of
     * its own, so each call from fetchWorkflowStartDetails is part of that method's transaction.
     */
    internal fun ConfigDatabase.insertAssociatedModelAttribute(formdDefinitionId: String) {

        // Associated Assets Display Group
        val associatedAssetsDisplayGroup = newAttributeDisplayGroup(
            _id = Sequence.getNextValStr(),
            description = text(SharedRes.strings.dpd_workflow_associated_models_attribute_definition_label),
            sortorder = 90L,
            formdefinition = formdDefinitionId,
        )

        // Hidden 3D model attribute shown in the display group above
        val associatedAssetsAttributeDefinition = newAttributeDefinition(
            text(SharedRes.strings.dpd_workflow_associated_models_attribute_definition_label),
            false,
            associatedAssetsDisplayGroup._id,
            false,
            "3d_models",
            null,
            "",
            null,
            text(SharedRes.strings.dpd_workflow_associated_models_attribute_definition_label),
            false,
            true,
            formdDefinitionId,
            Sequence.getNextValStr(),
            0L,
            false,
            null,
            null,
            null,
            null,
            false,
            1L,
            true,
            "FieldType3DModel",
            0L,
            true,
            true,
            null,
            null,
            false
        )

        attributeDisplayGroupQueries.insertInto(associatedAssetsDisplayGroup)
        attributeDefinitionQueries.insertInto(associatedAssetsAttributeDefinition)
    }

    /**
     * The block is executed inside coroutineScope, so any coroutines it starts finish before this
     * method returns.
     */
    override suspend fun saveDynamicGridRows(internalId: Long): Unit = withContext(dispatcher) {
        coroutineScope { with(SaveDynamicGridRowsBlock(this@EBuilderWorkflowRepository, internalId)) { execute() } }
    }

    /**
     * Lists the instances waiting on the current user across the account rather than one project,
     * skipping sub module type 1. Records are built with shouldKeepOutdatedItems false and saved
     * one at a time. A null response body ends the call with nothing saved.
     */
    override suspend fun fetchAndStoreWorkflowsInMyCourt() = withContext(dispatcher) {
        val ebuilderApi = ebuilderApi ?: return@withContext
        val userId = credentialsService.getUserId() ?: return@withContext
        val accountId = credentialsService.getAccountId() ?: return@withContext
        val workflowTypeResponse = tryCallApi {
            ebuilderApi.workflowInstancesInMyCourt(userId, accountId)
        }
        // Workflows of sub module type 1 are skipped
        val workflowInstances = workflowTypeResponse.body()?.filter {
            it.workflowType?.workflowSubModuleType != 1
        } ?: return@withContext
        // The async is awaited at once, so the classifications are read before the records are
        // built.
        val existingDomainItemClassifications = async { existingDomainItemClassifications() }.await()
        val newEbuilderRecordsWorkflowInstanceMappings = processWorkflowInstancesAndCreateUnityRecords(
            workflowInstances = workflowInstances,
            existingDomainItemClassifications = existingDomainItemClassifications,
            userId = userId,
            searchInFilter = EBuilderConfigRepository.SearchInFilter.IN_MY_COURT,
            shouldKeepOutdatedItems = false
        )
        // Records are saved one after another, each with its own config and work transactions.
        newEbuilderRecordsWorkflowInstanceMappings.forEach { record ->
            handleUnityRecord(record)
        }
    }


    /**
     * Loads one page of instances of a type for the given filter and saves them as records. ALL
     * maps to "all", INITIATED_BY_ME to "pi", and any other filter to an empty status. onComplete
     * is not called when the call ends early for a missing client, credentials or response body.
     */
    override suspend fun fetchWorkflowsNotInCourt(
        typeId: String,
        searchInFilter: EBuilderConfigRepository.SearchInFilter,
        page: Int,
        pageSize: Int,
        searchText: String,
        onComplete: (Boolean) -> Unit
    ) {
        withContext(dispatcher) {
            val api = ebuilderApi ?: return@withContext
            val currentUserId = credentialsService.userId ?: return@withContext
            val projectId = credentialsService.projectId ?: return@withContext
            // The workflow type id is the last segment of the composite type id.
            val type = typeId.split("---").lastOrNull() ?: return@withContext
            val filter = when (searchInFilter) {
                EBuilderConfigRepository.SearchInFilter.ALL -> "all"
                EBuilderConfigRepository.SearchInFilter.INITIATED_BY_ME -> "pi"
                else -> ""
            }
            val apiResponse = tryCallApi {
                api.workflow.getWorkflows(
                    currentUserId = currentUserId,
                    currentProjectId = projectId,
                    workflowTypeId = type,
                    status = filter,
                    page = page,
                    pageCount = pageSize,
                    searchText = searchText
                )
            }

            // A missing body ends the call without calling onComplete.
            val allWorkflowInstances = apiResponse.body() ?: return@withContext
            val workflowInstances = allWorkflowInstances
                .filter { workflow -> workflow.workflowType?.workflowSubModuleType != 1 }

            val domainItemClassificationsDeferred = async {
                existingDomainItemClassifications()
            }
            val existingDomainItemClassifications = domainItemClassificationsDeferred.await()
            val unityRecords = processWorkflowInstancesAndCreateUnityRecords(
                workflowInstances = workflowInstances,
                existingDomainItemClassifications = existingDomainItemClassifications,
                userId = currentUserId,
                searchInFilter = searchInFilter,
                shouldKeepOutdatedItems = true
            )

            unityRecords.forEach { unityRecord -> handleUnityRecord(unityRecord) }
            // Passes true when the server page holds fewer than pageSize items, before any are
            // filtered out.
            onComplete(allWorkflowInstances.size < pageSize)
        }
    }

    /**
     * Writes one record's metadata in a single config transaction, then its domain item in a
     * separate work transaction. A failure in the second leaves the metadata saved. Two config
     * caches are cleared afterwards.
     */
    internal suspend fun handleUnityRecord(unityRecord: UnityRecord) {
        withContext(dispatcher) {
            configDatabase.apply {
                transaction {
                    formDefinitionQueries.insertInto(unityRecord.formDefinition)
                    domainItemTypeQueries.insertOrReplaceInto(unityRecord.domainItemType)
                    unityRecord.appDomainItemTypes.forEach { record ->
                        application_DomainItemTypeQueries.insertOrReplaceInto(record)
                    }

                    // The status row and its work_order_status domain value are created before the
                    // status group that refers to them is inserted.
                    insertStatus(
                        domainItemStatusQueries,
                        domainValueQueries,
                        unityRecord.domainItemStatusGroup.domainitemstatus_id
                    )
                    domainItemStatus_GroupQueries.insertInto(unityRecord.domainItemStatusGroup)
                    unityRecord.attributeDefinitions.forEach { attributeDefinition ->
                        attributeDefinitionQueries.insertInto(attributeDefinition)
                    }

                    formDefinitionDomainItemStatusTypeQueries.insertInto(unityRecord.formDefinitionDomainItemTypeStatusRelationship)
                }

                workDatabase.apply {
                    transaction {
                        domainItemQueries.updateOrInsert(unityRecord.domainItem)
                    }
                }
            }
            configCache.domainValueDataByDomainNameCache.clear()
            configCache.formDefinitionAttributeDefinitionsCache.clear()
        }
    }

    /**
     * Runs on the injected dispatcher and passes a mutable copy of the set to the top-level
     * builder, so the caller's set is never changed by it.
     */
    internal suspend fun processWorkflowInstancesAndCreateUnityRecords(
        workflowInstances: List<WorkflowInstance>,
        existingDomainItemClassifications: Set<DomainItemClassification>,
        userId: String,
        searchInFilter: EBuilderConfigRepository.SearchInFilter,
        shouldKeepOutdatedItems: Boolean
    ) = withContext(dispatcher) {
        processWorkflowInstancesAndCreateUnityRecords(
            repository = this@EBuilderWorkflowRepository,
            workflowInstances = workflowInstances,
            shouldKeepOutdatedItems = shouldKeepOutdatedItems,
            searchInFilter = searchInFilter,
            existingDomainItemClassifications = existingDomainItemClassifications.toMutableSet(),
            userId = userId
        )
    }


    /**
     * Turns server details into local state for the row with this instance id. It resolves or
     * creates the domain item type and the form for the current step, transforms the sections,
     * comments, actions, location and files, writes them, and returns the updated row with
     * sync_status SYNCED. It returns null when no matching non-comment row exists or anything
     * throws, apart from cancellation, which is rethrown.
     */
    internal suspend fun mapAndSaveInstanceDetails(
        coroutineScope: CoroutineScope,
        workflowInstanceDetails: WorkflowInstanceDetails,
        projectId: String,
        itemTypeDescription: String = "",
    ): DomainItem? {
        try {
            // For a form, the step is DRAFT or Form. For a process it is the first main section's
            // CurrentStep value, for example "Review", or DRAFT when that value is missing.
            val stepName = if (workflowInstanceDetails.moduleType == ModuleType.FORM) {
                if (workflowInstanceDetails.instanceStatus == WorkflowInstanceStatus.DRAFT) "DRAFT" else "Form"
            } else {
                workflowInstanceDetails.mainSections.firstOrNull()?.values
                    ?.firstOrNull { it.fieldId == "CurrentStep" }?.value ?: "DRAFT"
            }

            // Look up the domain item type of the workflow, creating it when missing
            val domainType = coroutineScope.async {
                // Looks for the type id with the raw workflow type id first, then the
                // GUID-formatted one. When neither exists, a type with the GUID-formatted id and
                // its application link are created in one transaction, named by
                // itemTypeDescription.
                configDatabase.domainItemTypeQueries
                    .getById("$projectId---${workflowInstanceDetails.workflowTypeId}")
                    .executeAsOneOrNull()?._id
                    ?: configDatabase.domainItemTypeQueries
                        .getById("$projectId---${guidFormat(workflowInstanceDetails.workflowTypeId)}")
                        .executeAsOneOrNull()?._id
                    ?: run {
                        val newId = "$projectId---${guidFormat(workflowInstanceDetails.workflowTypeId)}"
                        val newType = createDomainItemType(
                            newId,
                            itemTypeDescription,
                            SharedRes.strings.create_status.text(),
                            projectId,
                            domain_item_classification_id = newId,
                            internal_name = workflowInstanceDetails.internalName,
                            can_create_new = workflowInstanceDetails.canStartWorkflow
                        )
                        val applicationDomainItemType = Application_DomainItemType(
                            projectId,
                            newType._id,
                            credentialsService.userId ?: "",
                            true
                        )
                        configDatabase.apply {
                            transaction {
                                domainItemTypeQueries.insertOrReplaceInto(newType)
                                application_DomainItemTypeQueries.insertInto(applicationDomainItemType)
                            }
                        }
                        newType._id
                    }
            }.await()

            // Comment rows can carry the same external id, so rows with status "Comment" are
            // skipped. When no other row exists the method returns null, though a type created
            // above stays saved.
            val existingDomainItem = coroutineScope.async {
                workDatabase.domainItemQueries.findByExternalId(workflowInstanceDetails.workflowInstanceId)
                    .executeAsList()
                    .firstOrNull { it.domainitemstatus_id != "Comment" }
            }.await()
            var domainItem: DomainItem = existingDomainItem ?: return null
            // For forms, the row's status is set from the instance status so it agrees with the
            // stepName chosen above.
            if (workflowInstanceDetails.moduleType == ModuleType.FORM) {
                domainItem = domainItem.copy(
                    domainitemstatus_id = if (workflowInstanceDetails.instanceStatus == WorkflowInstanceStatus.DRAFT) "DRAFT" else "Form"
                )
            }

            // Look up the form definition for the current step, creating it when missing
            val formDefinition = coroutineScope.async {
                DatabaseUtil.safeExecuteAsOneOrNull(
                    configDatabase.formDefinitionDomainItemStatusTypeQueries.getFormDefinitionByDomainItemStatusAndTypeId(
                        stepName,
                        domainType,
                        domainItem.requires_user_action ?: true
                    )
                ) ?: run {
                    val newForm = newFormDefinition()
                    val formDefinitionDomainItemStatusType = FormDefinitionDomainItemStatusType(
                        newForm._id,
                        stepName,
                        domainType,
                        domainItem.requires_user_action ?: true
                    )
                    configDatabase.apply {
                        transaction {
                            formDefinitionQueries.insertInto(newForm)
                            formDefinitionDomainItemStatusTypeQueries.insertInto(formDefinitionDomainItemStatusType)
                        }
                    }
                    newForm
                }
            }.await()

            workflowInstanceDetails.ensureSectionHeadersAreNotEmpty()
            // Unlike the start form, the real instance id and the raw type id are passed, and
            // isStartWorkflow is false, so no default values are filled.
            val sectionsData = transformSections(
                workflowInstanceDetails.mainSections + (workflowInstanceDetails.sections ?: emptyList()),
                formDefinition._id,
                workflowInstanceDetails.workflowInstanceId,
                workflowInstanceDetails.workflowTypeId,
                isStartWorkflow = false,
                isActionSection = false,
                attachmentsFolderId = workflowInstanceDetails.attachmentsFolder?.folderId,
                status = stepName
            )

            // A row whose type id differs is corrected and written at once in a launched
            // coroutine. The final write at the end stores the full row again.
            if (domainItem.domainitemtype_id != domainType) {
                domainItem = domainItem.copy(domainitemtype_id = domainType)
                //update domain item type separately to carry on with requests
                coroutineScope.launch { workDatabase.domainItemQueries.updateOrInsert(domainItem) }
            }

            // The map is changed in place, so CanAddPrivateComment is also set on the object read
            // from the database, not only on the copy.
            val valuesJson = domainItem.values_json
            valuesJson?.valuesMap?.set(
                "CanAddPrivateComment",
                JsonPrimitive(workflowInstanceDetails.canPrivateComment)
            )
            domainItem = domainItem.copy(values_json = valuesJson)

            // Handle comments
            val commentDomainTypeId: String? = coroutineScope.async {
                DatabaseUtil.safeExecuteAsOneOrNull(
                    configDatabase.domainItemTypeQueries.getDomainTypeIdByInternalName("WorkflowCommentsInternalName")
                )
            }.await()
            // A new comments group is built on every call. The comments attribute is reused when
            // one already exists for this form, and then it keeps its earlier editable flags
            // rather than the current canAddComment.
            val workflowCommentsAttributeDisplayGroup = newAttributeDisplayGroup(
                Sequence.nextValStr,
                SharedRes.strings.dpd_workflow_comment_attribute_display_group_description.text(),
                100,
                formDefinition._id
            )
            val workflowCommentsAttributeDefinition: AttributeDefinition = DatabaseUtil.safeExecuteAsOneOrNull(
                configDatabase.attributeDefinitionQueries
                    .findByColumnNameAndFormDefinitionId(
                        "comments",
                        formDefinition._id
                    )
            ) ?: newAttributeDefinition(
                SharedRes.strings.dpd_workflow_comment_attribute_definition_label.text(),
                attributeDisplayGroup = workflowCommentsAttributeDisplayGroup._id,
                columnName = "comments",
                config = json.encodeToString(
                    AttributeDefinitionData.Config.serializer(),
                    AttributeDefinitionData.Config(canCameraSelect = true)
                ),
                defaultValue = "",
                description = SharedRes.strings.dpd_workflow_comment_attribute_definition_label.text(),
                editable = workflowInstanceDetails.canAddComment,
                editableInEditMode = workflowInstanceDetails.canAddComment,
                formdefinition = formDefinition._id,
                id = Sequence.nextValStr,
                sortOrder = 100,
                type = "FieldTypeDomainItems",
                version = 0L
            )

            // Parsing comments
            val transformedCommentsData = transformComments(
                domainItem.internalid,
                workflowCommentsAttributeDefinition.id,
                commentDomainTypeId ?: "",
                workflowInstanceDetails.comments?.sortedBy { it.createdDate },
            )

            // The location group and attribute are rebuilt on every call and handed to
            // InstanceDetailsSaveTransaction together with the comments metadata.
            val locationAttributeDisplayGroup = newAttributeDisplayGroup(
                Sequence.nextValStr,
                SharedRes.strings.location.text(),
                200,
                formDefinition._id
            )
            val locationAttributeDefinition = newAttributeDefinition(
"Location",
                attributeDisplayGroup = locationAttributeDisplayGroup._id,
                columnName = "location",
                defaultValue = "",
                description = "Location",
                editable = true,
                editableInEditMode = true,
                formdefinition = formDefinition._id,
                id = Sequence.nextValStr,
                parseValueRegex = "x;Longitude;b|y;Latitude;b|horizontalAccuracy;H. Acc.;b|verticalAccuracy;V. Acc.;b|fixType;Fix Type;d|source;Source;d|pdop;PDOP;d|hdop;HDOP;d|geoidHeight;Geoid H.;d|geoidModel;Geoid Model;d|hamsl;H. MSL;b|hae;H. Ellips.;d|satellites;Satellites;d|dateTime;Date;d",
                sortOrder = 200,
                type = "FieldTypePositionMetaData",
                version = 0L
            )

            // Every distinct domain name used by the sections is handed to
            // InstanceDetailsSaveTransaction along with the new domain values.
            val allDomainNames = sectionsData.flatMap { it.domainValues }.map { it.domainname }.distinct()

            // Load actions
            // clear action cache, all actions will be reloaded
            (workflowInstanceDetails.actions ?: emptyList()).forEach { action ->
                configDatabase.action_DomainItemTypeQueries.deleteByActionId(action.actionId)
            }
            // The check is true when any action id is GUID-formatted. For example, actions
            // "Approve" and "Reject" on a row assigned to another user give no actions. One
            // GUID-formatted action maps every action and reassigns the row to the current user.
            val hasNewCapabilities = workflowInstanceDetails.actions?.find { action ->
                isGuidFormat(action.actionId)
            } != null
            val actions =
                if (hasNewCapabilities || domainItem.assignedtouser_id == credentialsService.userId) {
                    workflowInstanceDetails.mapActions(
                        formDefinition._id,
                        domainType, false
                    ).filter { it.first._id != "SaveDraft" }
                } else {
                    // SaveDraft is always dropped. Delete is also dropped while the row is in
                    // DRAFT.
                    listOf()
                }.let { if (domainItem.domainitemstatus_id == "DRAFT") it.filter { action -> action.first._id != "Delete" } else it }
            if (hasNewCapabilities) {
                domainItem = domainItem.copy(assignedtouser_id = credentialsService.userId)
            }
            // Each action's target status opens the same form for this type. These inserts are not
            // part of the transaction below.
            actions.forEach { action ->
                configDatabase.formDefinitionDomainItemStatusTypeQueries.insertInto(
                    FormDefinitionDomainItemStatusType(
                        formDefinition._id,
                        action.first.tostatus_id,
                        domainType,
                        domainItem.requires_user_action ?: true
                    )
                )
            }
            val actionsDomainItemTypes: MutableList<DomainItemType_Action> = mutableListOf()
            // While the row is in the localized pending-sync status, no status-to-action rows are
            // built, so no actions are offered from that status.
            if (domainItem.domainitemstatus_id != SharedRes.strings.pending_sync_status.text()) {
                val domainItemStatusActionsDomainItemTypes =
                    actions.map { DomainItemType_Action(domainType, domainItem.domainitemstatus_id, it.first._id) }
                actionsDomainItemTypes.addAll(domainItemStatusActionsDomainItemTypes)
            }
            // Awaited before the files and values are written, so the form metadata exists before
            // the row that uses it.
            coroutineScope.async {
                InstanceDetailsSaveTransaction(
                    this@EBuilderWorkflowRepository,
                    allDomainNames,
                    formDefinition,
                    sectionsData,
                    actions,
                    actionsDomainItemTypes,
                    workflowCommentsAttributeDisplayGroup,
                    workflowCommentsAttributeDefinition,
                    workflowInstanceDetails,
                    locationAttributeDisplayGroup,
                    locationAttributeDefinition
                )()
            }.await()

            // files
            val transformedFilesData = transformFiles(workflowInstanceDetails.files ?: emptyList(), domainItem.internalid)

            // Later sections win on duplicate keys: main values {"Subject":"A"} followed by custom
            // {"Subject":"B"} give "B". reduce throws on an empty section list, which makes the
            // method log and return null.
            val completeValuesMap = sectionsData.map { it.values }.reduce { acc, map ->
                acc + map
            }
            // Merged into the row's existing map in place. When the row has no values_json or map,
            // the section values are not kept.
            domainItem.values_json?.valuesMap?.putAll(completeValuesMap)
            domainItem = domainItem.copy(
                sync_status = "SYNCED"
            )

            // Runs on the injected dispatcher and is awaited, so files, attachments, child pruning
            // and comments are written in one work transaction before the caches are cleared and
            // the row is saved.
            coroutineScope.async(dispatcher) {
                workDatabase.apply {
                    transaction {
                        // Only SYNCED attachments are removed, so local attachments still waiting
                        // to upload survive a refresh.
                        attachmentQueries.deleteByRelatedInternalIdAndSyncStatus(
                            domainItem.internalid,
                            AttachmentSyncStatus.SYNCED.ordinalValue
                        )
                        transformedFilesData.first.forEach { fileQueries.insert(it) }
                        // Link each attachment to the attribute definitions whose values reference it
                        transformedFilesData.second.forEach { attachment ->
                            val filteredValues = completeValuesMap.filterValues { value ->
                                value.toString().contains(attachment.fileGlobalId)
                            }
                            // An attachment whose fileGlobalId appears in two values, for example
                            // "Doc" and "Photo", is inserted twice, once per matching attribute of
                            // this form. Keys with no matching attribute add nothing.
                            filteredValues.keys.forEach { key ->
                                DatabaseUtil.safeExecuteAsOneOrNull(
                                    configDatabase.attributeDefinitionQueries
                                        .findByColumnNameAndFormDefinitionId(key, formDefinition._id)
                                )?.let { attributeDefinition ->
                                    attachmentQueries.insert(attachment.copy(attributeDefinitionId = attributeDefinition.id))
                                }
                            }
                            // An attachment referenced by no value is kept once without an
                            // attribute, as a section file.
                            if (filteredValues.isEmpty()) {
                                attachmentQueries.insert(attachment)
                            }
                        }
                        // Remove synced children whose type is no longer linked to an action
                        domainItemQueries.findChildrenByDomainItemId(domainItem.internalid).executeAsList()
                            .forEach { childDomainItem ->
                                if (childDomainItem.sync_status == "SYNCED" &&
                                    DatabaseUtil.safeExecuteAsOneOrNull(
                                        configDatabase.action_DomainItemTypeQueries
                                            .findByActionId(childDomainItem.domainitemtype_id)
                                    ) == null
                                ) {
                                    domainItemQueries.deleteById(childDomainItem.internalid)
                                }
                            }
                        // Comment rows are inserted before their relationships, files and
                        // attachments, all in the same transaction.
                        transformedCommentsData.commentDomainItems.forEach { commentDomainItem ->
                            domainItemQueries.insert(commentDomainItem)
                        }
                        transformedCommentsData.domainItemRelationships.forEach { domainItemRelationship ->
                            domainItemRelationshipQueries.insertFullObject(domainItemRelationship)
                        }
                        transformedCommentsData.files?.forEach { file ->
                            fileQueries.insert(file.toTablesFile())
                        }
                        transformedCommentsData.attachments?.forEach { attachment ->
                            attachmentQueries.insert(attachment)
                        }
                    }
                }
                // File downloads start after the transaction has committed, still inside the
                // awaited block.
                workflowInstanceDetails.files?.let { filesToDownload ->
                    eBuilderFileRepository.fetchWorkflowFiles(filesToDownload)
                }
                // The caches are cleared before the final write, so the next read rebuilds them
                // from the newly saved metadata.
                configCache.formDefinitionAttributeDefinitionsCache.clear()
                configCache.attributeDisplayGroupsByFormDefinitionCache.clear()
                configCache.attributeDefinitionDataByIdCache.clear()
                configCache.domainValueDataByDomainNameCache.clear()
                configCache.domainValueByDomainNameCache.clear()
                workDatabase.domainItemQueries.updateOrInsert(domainItem)
            }.await()

            return domainItem
        } catch (e: Exception) {
            // The error is logged first, so cancellations are logged too before being rethrown.
            errorLog(
                e.message
                    ?: "Error while fetching and storing workflow instance details - ${workflowInstanceDetails.workflowInstanceId}",
                e
            )
            if (e is CancellationException) {
                throw e
            }
            return null
        }
    }


    /**
     * Builds picker data for the cost section. It creates a domain value for each commitment of
     * the workflow type and for each of its line items, links them with relationships, and
     * produces one attribute value listing this instance's current line items. Returns null when
     * the cost client or credentials are missing. API failures are not caught here.
     */
    private suspend fun fetchDynamicCommitmentForInstance(
        instanceId: String?,
        workflowTypeId: String?,
        formDefinitionId: String?,
        commitmentFieldId: AttributeDefinition,
        selectedCommitmentId: String?
    ): TransformedCostData? {
        val costCommitmentApi = ebuilderApi?.costCommitment ?: return null
        val userId = credentialsService.userId ?: return null
        val projectId = credentialsService.projectId ?: return null

        // Get the line items for the instance
        val commitmentLineItems: List<DynamicCommitmentItem> = if (instanceId.isNullOrEmpty()) {
            listOf()
        } else {
            costCommitmentApi.getDynamicCostCommitmentLineItems(userId, projectId, instanceId)
        }

        // Fetch allowed values for commitment and line item fields
        val automationCommitments = costCommitmentApi.getCostCommitments(
            userId, projectId, workflowTypeId
        )

        val existingDomainValues = mutableListOf<DomainValue>()
        val updatedRelationships = mutableListOf<Relationship>()

        // Transform the commitments into domain values. Load the line items for each commitment and pass off as related data
        for (commitment in automationCommitments) {
            val commitmentDetail = costCommitmentApi.getCostCommitmentDetails(
                userId,
                projectId,
                commitment.id
            )
            // In the order used by insertStatus's named arguments: the domain name is the
            // commitment attribute id, the id is the GUID-formatted commitment id, and the
            // category holds the unit cost options. line1 is the number and description; line2 is
            // the company with the rounded, formatted current value.
            val costDomainValue = DomainValue(
                commitmentFieldId.id,
                guidFormat(commitment.id),
                commitment.description,
                commitmentDetail.unitCostOptions,
                null,
                0L,
                DomainValueKeyType.STRUCTURED_DATA.typeId.toLong(),
                1L,
                null,
                ValuesJson(buildJsonObject {
                    put("line1", "${commitment.number} ${commitment.description}")
                    put("line2", "${commitment.company} (${formatCurrency(commitment.currentContractValue.roundToDecimals())})")
                    put("type", commitmentDetail.commitmentType)
                    put("company", commitment.company)
                    put("amountRetained", commitmentDetail.amountRetain)
                    put("created", commitmentDetail.created)
                    put("unitCostOptions", commitmentDetail.unitCostOptions)
                    put("status", commitmentDetail.status)
                    put("currentValue", commitment.currentContractValue)
                    put("companyNumber", commitmentDetail.number)
                }.toMutableMap())
            )
            existingDomainValues.add(costDomainValue)
            // Create the line item domain values and table relationships
            for (item in commitmentDetail.lineItems) {
                // Line item values use the raw commitment id as domain name, so each commitment's
                // items form their own list, tagged with the project id.
                val lineItemDomainValue = DomainValue(
                    commitment.id,
                    item.commitmentItemId,
                    item.description,
                    item.itemNumber,
                    null,
                    0L,
                    DomainValueKeyType.STRING.typeId.toLong(),
                    1L,
                    projectId,
                    ValuesJson(buildJsonObject {
                        put("DynamicCommitmentUnitCost", item.unitCost)
                        put("DynamicCommitmentUnits", item.units)
                    }.toMutableMap())
                )
                existingDomainValues.add(lineItemDomainValue)

                // Ids are joined with the form id. For example, commitment "C1" with item "I7" on
                // form "F9" gives parent "C1F9" and child "I7F9".
                updatedRelationships.add(
                    Relationship(
                        Sequence.nextValStr,
                        commitment.id + formDefinitionId,
                        commitment.description,
                        item.id + formDefinitionId,
                        item.description,
                        null
                    )
                )
            }
        }

        // Nothing is ever added to this list, so the returned attribute list is always empty.
        val newAttributes = mutableListOf<AttributeDefinition>()

        // Create the values for the line items
        for (lineItem in commitmentLineItems) {
            val lineItemDomainValue = DomainValue(
                "DynamicCommitmentLineItem",
                lineItem.commitmentItemId,
                lineItem.description,
                lineItem.commitmentItemId,
                null,
                0L,
                DomainValueKeyType.STRING.typeId.toLong(),
                1L,
                projectId,
                null
            )
            existingDomainValues.add(lineItemDomainValue)
        }

        // One object per line item, with custom fields added under their customFieldId.
        // buildLineItemArray reads the same keys back, and any key outside
        // DYNAMIC_COMMITMENT_FIELDS is treated as a custom field there.
        val commitmentLineItemValues: List<JsonObject> = commitmentLineItems.map { lineItem ->
            buildJsonObject {
                put("DynamicCommitmentLineItem", lineItem.commitmentItemId)
                put("DynamicCommitmentItemNumber", lineItem.itemNumber)
                put("DynamicCommitmentDescription", lineItem.description)
                put("DynamicCommitmentQuantity", lineItem.quantity)
                put("DynamicCommitmentAmount", lineItem.amount)
                put("DynamicCommitmentUnitCost", lineItem.unitCost)

                // Add custom field values as additional JSON properties
                lineItem.customFieldValues.forEach { customField ->
                    put(customField.customFieldId, customField.value)
                }
                put("DynamicLineItemID", lineItem.dynamicLineItemId)
                put("DynamicCommitmentUnits", lineItem.units)
            }
        }

        // Create a representative attribute value for the instance as a whole
        val commitmentLineItemsAttributeValue = json.encodeToString(JsonElement.serializer(), buildJsonObject {
            put("commitmentId", selectedCommitmentId)
            put("lineItems", JsonArray(commitmentLineItemValues))
        })

        val newAttributeValues = mapOf(
            commitmentFieldId.columnName to JsonPrimitive(commitmentLineItemsAttributeValue)
        )

        return TransformedCostData(
            existingDomainValues,
            updatedRelationships,
            newAttributes,
            newAttributeValues
        )
    }



    /**
     * Steps run one after another because each async is awaited at once. Child items become action
     * values and comments are sent, item files are handled, pending attachments are uploaded, and
     * only then is the action submitted.
     */
    override suspend fun processWorkflowInstance(
        internalId: Long,
        actionId: String,
    ): DomainItem? {
        return coroutineScope {
            // Load the required data one step after another
            val actionValues = async { handleChildDomainItems(internalId) }.await()
            async { eBuilderFileRepository.handleDomainItemFiles(internalId) }.await()
            // This step can itself submit an "Attach" action before the main one when it has file
            // ids to attach.
            async { handleAttachmentDocumentsPendingUpload(internalId) }.await()

            // Process workflow action
            val result = takeActionOnWorkflowInstance(
                internalId = internalId,
                action = actionId,
                actionValues = actionValues,
            )

            // If workflow requires user action, refresh workflows in my court
            if (result?.requires_user_action == true) {
                // Done only when the returned row requires user action. A null result skips the
                // refresh.
                fetchAndStoreWorkflowsInMyCourt()
            }

            // Return the processed domain item
            result
        }
    }

    /**
     * Handle workflow cost section commitment updates
     *
     * Process:
     * 1. Extract workflow cost section data from the workflow instance
     * 2. Get the newly selected commitment ID
     * 3. Get the current commitment line items being submitted
     * 4. Build commitment request and call updateDynamicCostCommitmentLineItems API
     */
    suspend fun handleWorkflowCostSection(internalId: Long) {
        withContext(Dispatchers.IO) {
            val commitmentApi = ebuilderApi?.costCommitment ?: return@withContext
            val userId = credentialsService.getUserId() ?: return@withContext
            val projectId = credentialsService.getProjectId() ?: return@withContext
            val instance = workDatabase.domainItemQueries
                .findByInternalId(internalId)
                .executeAsOneOrNull() ?: return@withContext

            // resolves attributes from domainItem via form definition
            val formDefinition = async {
                loadFormDefinition(instance)
            }.await() ?: return@withContext
            val attributes = async { findAttributeDefinitions(formDefinition) }.await()
            // Forms without a Commitment attribute send nothing; the attribute's value is then
            // read from the row's values_json under the same key.
            attributes.firstOrNull { it.columnName == ATTRIBUTE_COMMITMENT } ?: return@withContext

            val instanceId = instance.externalid ?: return@withContext
            val values = instance.values_json ?: return@withContext
            val commitmentValue = values.valuesMap?.get(ATTRIBUTE_COMMITMENT)?.jsonPrimitive?.contentOrNull ?: return@withContext

            // The stored text must decode to a JSON object. An array or primitive ends the call,
            // while text that is not JSON throws from decodeFromString.
            val commitmentValueJSON = json.decodeFromString<JsonElement>(commitmentValue) as? JsonObject ?: return@withContext

            val selectedCommitmentId = commitmentValueJSON["commitmentId"]?.jsonPrimitive?.contentOrNull ?: return@withContext
            val lineItemJson = commitmentValueJSON["lineItems"]?.jsonArray ?: return@withContext

            // Build commitment line items from the submitted data
            val commitmentItems = buildLineItemArray(lineItemJson, selectedCommitmentId, instanceId, attributes)

            // The API result is ignored, and exceptions from the call reach the caller.
            commitmentApi.updateDynamicCostCommitmentLineItems(
                userId = userId,
                projectId = projectId,
                itemId = instanceId,
                commitmentId = selectedCommitmentId,
                body = commitmentItems,
            )
        }
    }


    /**
     * Turns the saved lineItems array back into API items. The array index becomes lineNumber,
     * starting at 0. A row without DynamicLineItemID gets a new random UUID. Missing text becomes
     * "" and missing numbers become 0.0. A custom key such as "CF1" whose attribute has alias
     * "Colour" becomes a custom field with id CF1 and name Colour.
     */
    private fun buildLineItemArray(
        jsonArray: JsonArray,
        commitmentId: String,
        instanceId: String,
        listOfAttributes: List<AttributeDefinition>,
    ): List<DynamicCommitmentItem> {
        return jsonArray.mapIndexed { index, item ->
            val jsonObject = item.jsonObject
            val dynamicLineItemID = jsonObject["DynamicLineItemID"]
                ?.jsonPrimitive?.contentOrNull
                ?: randomUUID()
            val dynamicCommitmentLineItem = jsonObject["DynamicCommitmentLineItem"]
                ?.jsonPrimitive?.contentOrNull
                ?: ""
            val dynamicCommitmentItemNumber = jsonObject["DynamicCommitmentItemNumber"]
                ?.jsonPrimitive?.contentOrNull
                ?: ""
            val dynamicCommitmentDescription = jsonObject["DynamicCommitmentDescription"]
                ?.jsonPrimitive?.contentOrNull
                ?: ""
            val dynamicCommitmentQuantity = jsonObject["DynamicCommitmentQuantity"]
                ?.jsonPrimitive?.doubleOrNull
                ?: 0.0
            val dynamicCommitmentAmount = jsonObject["DynamicCommitmentAmount"]
                ?.jsonPrimitive?.doubleOrNull
                ?: 0.0
            val dynamicCommitmentUnitCost = jsonObject["DynamicCommitmentUnitCost"]
                ?.jsonPrimitive?.doubleOrNull
                ?: 0.0
            val dynamicCommitmentUnits = jsonObject["DynamicCommitmentUnits"]
                ?.jsonPrimitive?.contentOrNull

            // Every field that is not a fixed commitment field becomes a custom field value
            val customFieldValues = jsonObject
                .filter { it.key !in DYNAMIC_COMMITMENT_FIELDS }
                .map {
                    val correspondingAttribute = listOfAttributes.firstOrNull { a ->
                        a.columnName == it.key
                    }
                    // jsonPrimitive throws IllegalArgumentException when a custom field holds an
                    // object or array, which ends the whole conversion.
                    CustomFieldValue(
                        fieldId = it.key,
                        fieldName = correspondingAttribute?.aliasName ?: "",
                        fieldValue = it.value.jsonPrimitive.contentOrNull ?: ""
                    )
                }

            DynamicCommitmentItem(
                amount = dynamicCommitmentAmount,
                type = dynamicCommitmentLineItem,
                customFieldValues = customFieldValues,
                description = dynamicCommitmentDescription,
                lineNumber = index,
                lineItemID = dynamicLineItemID,
                commitmentJobID = instanceId,
                itemNumber = dynamicCommitmentItemNumber,
                quantity = dynamicCommitmentQuantity,
                unitPrice = dynamicCommitmentUnitCost,
                unitQuantity = dynamicCommitmentUnits
            )
        }
    }

    /**
     * Uploads section-level attachments of the item and attaches them with an "Attach" action. The
     * folder comes from the attachments attribute of the item's form, or is null when the item or
     * form is missing. first() throws when the form has no attachments attribute.
     */
    suspend fun handleAttachmentDocumentsPendingUpload(
        internalId: Long
    ) {
        val destinationFolder = withContext(Dispatchers.IO) {
            val domainItem = async { attachmentItem(internalId) }
                .await()
                ?: return@withContext null
            val formDefinition = async { attachmentFormDefinition(domainItem) }
                .await()
                ?: return@withContext null
            val attribute = configDatabase.attributeDefinitionQueries
                .findByFormDefinitionId(formDefinition._id)
                .executeAsList()
                .first {
                    it.columnName == "attachments"
                }
            attribute.toAttributeDefinitionData().config?.destinationFolderId
        }

        val fileIdsToAttach = createActionSectionFilesIdString(
            internalId,
            destinationFolder
        )
        // The attachments are marked uploaded before the Attach action is sent, and whatever that
        // action returns does not change this mark.
        workDatabase.attachmentQueries.setAttachmentAsUploadedByRelatedItemInternalId(
            relatedItemInternalId = internalId
        )
        // The action is sent only when at least one file id exists, so an item with no section
        // files makes no call.
        if (fileIdsToAttach.isNotEmpty()) {
            takeActionOnWorkflowInstance(
                internalId = internalId,
                action = "Attach",
                actionSectionFiles = fileIdsToAttach
            )
        }
    }


        /**
         * Function will query the files attached to a section (or repeatable response). Then it will run the below Flow: <br>
         * 1. Upload all DB stored files attached to the section (or repeatable response) that have no server id yet. <br>
         * 2. Combine the ids of the uploaded files with the server ids of the files that already exist on eBuilder. <br>
         * 3. Download DB stored files that exist on eBuilder for that section (or repeatable response). <br>
         * @param internalId of the specific section or repeatable response to find attached files.
         * @param destinationFolder from EBuilder OData of the specific section or repeatable response. Used for uploaded files.
         * @return comma separated ids of all files to attach.
         */
        override suspend fun createActionSectionFilesIdString(
            internalId: Long,
            destinationFolder: String?,
        ): String {
            // The async is awaited at once, so this is a plain query for attachments tied to the
            // one internal id.
            val allActivityFiles: List<FindByRelatedInternalIds> = coroutineScope {
                val activityFilesDeferred = async {
                    workDatabase.attachmentQueries.findByRelatedInternalIds(listOf(internalId)).executeAsList()
                }
                activityFilesDeferred.await()
            }

            // Step 1:
            val filesQueuedForUpload =
                allActivityFiles.filter { it.attributeDefinitionId == null && it.serverId == null }
            var fileIdsToAttach: String = ""
            if (filesQueuedForUpload.isNotEmpty()) {
                fileIdsToAttach = eBuilderFileRepository.uploadDomainItemFiles(
                    internalId,
                    filesQueuedForUpload,
                    destinationFolder,
                ) ?: ""
            }

            // Step 2
            val filesFromEBuilder =
                allActivityFiles.filter { it.attributeDefinitionId == null && it.serverId != null }
                    .map { it.serverId ?: "" }
            val fileIds = listOf(fileIdsToAttach, filesFromEBuilder.joinToString(","))
            fileIdsToAttach = fileIds.joinToString(",")
                .removePrefix(",").removeSuffix(",")

            // Step 3
            eBuilderFileRepository.downloadDomainItemFiles(filesFromEBuilder)

            return fileIdsToAttach
        }


    /**
     * Turns a parent's unsynced child rows into outgoing work. Comment children are each sent as a
     * "Comment" action with their files. Only the first action child is deleted and its values
     * returned for the main action; any further action children stay in place. Returns an empty
     * list when the parent is missing or no destination folder can be found.
     */
    override suspend fun handleChildDomainItems(internalId: Long): List<Value> {
        val parentDomainItem = workDatabase.domainItemQueries.findByInternalId(internalId).executeAsOneOrNull() ?: return emptyList()
        val childDomainItems = workDatabase.domainItemQueries.findChildrenByDomainItemId(internalId).executeAsList()
            .filter { it.sync_status == "UNSYNCED" }
        val domainItem = workDatabase.domainItemQueries.findByInternalId(internalId).executeAsOneOrNull()
        // The destination folder comes from the attachments attribute of the parent's form definition,
        // then from the domain item's extras, then from the project root folder.
        val destinationFolder = withContext(Dispatchers.IO) {
            // first() throws when the parent's form has no attachments attribute. A missing form,
            // or a null folder id, moves on to the fallbacks.
            async { findFormDefinition(parentDomainItem) }.await()?.let { formDefinition ->
            val attributeDefinitionConfig = configDatabase.attributeDefinitionQueries.findByFormDefinitionId(formDefinition._id).executeAsList()
                .first {
                    it.columnName == "attachments"
                }.toAttributeDefinitionData().config
            attributeDefinitionConfig?.destinationFolderId
            }
        } ?: (domainItem?.extras ?: credentialsService.projectRootFolderId ?: return emptyList())

        // Children without an action type are comments, the rest are actions.
        val categoryOfDomains = childDomainItems.groupBy {
            // A child whose type id is a known action id counts as an action; every other child is
            // treated as a comment.
            return@groupBy DatabaseUtil.safeExecuteAsOneOrNull(
                configDatabase.action_DomainItemTypeQueries.findByActionId(
                    it.domainitemtype_id,
                ),
            ) != null
        }
        val actions = categoryOfDomains[true].orEmpty()
        val comments = categoryOfDomains[false].orEmpty()
        // map calls the suspending handleComments one comment at a time, in list order.
        comments.map {
            handleComments(
                comment = it,
                internalId = internalId,
                destinationFolder = destinationFolder,
            )
        }
        // The row is deleted before its values are built, and the values come from the in-memory
        // copy, so a failure after this point leaves no action child to retry from.
        return actions.firstOrNull()?.let {  actionDomainItem ->
            workDatabase.domainItemQueries.deleteById(actionDomainItem.internalid)
            makeActionValues(actionDomainItem)
        } ?: emptyList()
    }


    /**
     * Builds one Value per attribute of the form the child's status and type select. executeAsOne
     * throws when that form cannot be found. For a multi-select field with ids ["1","3"] and
     * options 1 Red, 2 Blue, 3 Green, the value is "Red,Green" and the hidden value "1|3".
     */
    private suspend fun makeActionValues(domainItem: DomainItem): List<Value> {
        val formType =
            configDatabase.formDefinitionDomainItemStatusTypeQueries.getFormDefinitionByDomainItemStatusAndTypeId(
                domainItem.domainitemstatus_id,
                domainItem.domainitemtype_id,
                domainItem.requires_user_action ?: true
            ).executeAsOne()

        val fieldDefinitions =
            configDatabase.attributeDefinitionQueries.findByFormDefinitionId(formType._id).executeAsList()

        return fieldDefinitions.map { fieldDefinition ->
            val fieldType = DomainFieldType.fromString(fieldDefinition.type)
            when (fieldType) {
                DomainFieldType.FieldTypeStringArray -> {
                    // A single-select value is wrapped in a one-item list, with "" when missing.
                    // Multi-select text is decoded as a JSON string list and stays null when
                    // absent.
                    val hiddenValues = if (!fieldDefinition.allowMultiSelect) {
                        val value =
                            domainItem.values_json?.valuesMap?.get(fieldDefinition.columnName)?.jsonPrimitive?.contentOrNull
                                ?: ""
                        listOf(value)
                    } else {
                        domainItem.values_json?.valuesMap?.get(fieldDefinition.columnName)?.jsonPrimitive?.contentOrNull?.let { json.decodeFromString<List<String>>(it) }
                    }
                    // Selectable values of the field are read from the database off the main thread
                    val values = withContext(Dispatchers.IO) {
                        configDatabase.domainValueQueries.getDomainValuesByDomainName(fieldDefinition.referenceDataTable ?: fieldDefinition.columnName).executeAsList()
                    }
                    values.filter { item ->
                        hiddenValues?.contains(item.id) == true
                    }.joinToString(
                        separator = ",",
                        transform = DomainValue::description
                    ) to hiddenValues?.joinToString("|")
                }

                else -> {
                    val value =
                        domainItem.values_json?.valuesMap?.get(fieldDefinition.columnName)?.jsonPrimitive?.contentOrNull
                    when (fieldType) {
                        // For example, "a|b|c" gives the display value "c" and the hidden value
                        // "a". A missing value gives "" for both.
                        DomainFieldType.FieldTypeFile, DomainFieldType.FieldTypeFolder -> {
                            // Stored as "internalValue|...|displayValue"
                            val parts = value?.split("|")
                            (parts?.lastOrNull() ?: "") to (parts?.firstOrNull() ?: "")
                        }

                        else -> {
                            // Comma lists are sent with "|" separators in both value and hidden
                            // value: "one,two" becomes "one|two".
                            if (fieldDefinition.id.contains("RequestCommentEmails")) {
                                (value?.replace(",", "|") ?: "") to (value?.replace(",", "|") ?: "")
                            } else {
                                (value ?: "") to value
                            }
                        }
                    }
                }
            }.let { (value, hiddenValue) ->
                Value(
                    internalName = fieldDefinition.columnName,
                    value = value,
                    modify = fieldDefinition.editable,
                    hiddenValue = hiddenValue,
                    tempPath = null
                )
            }
        }.toMutableList()
    }

    /**
     * The comment is set to SYNCED before the action is sent, so while the call runs
     * handleChildDomainItems, which only picks UNSYNCED children, does not pick it up. A null
     * result puts it back to UNSYNCED for a later retry.
     */
    private suspend fun handleComments(comment: DomainItem, internalId: Long, destinationFolder: String?) {
        val fileIdsToAttach = createActionSectionFilesIdString(comment.internalid, destinationFolder)

        workDatabase.domainItemQueries.updateDomainItemSyncStatus(
            "SYNCED",
            comment.internalid
        )
        val commentAction = takeActionOnWorkflowInstance(
            internalId,
            "Comment",
            fileIdsToAttach,
            comment.internalid
        )
        if (commentAction == null) {
            workDatabase.domainItemQueries.updateDomainItemSyncStatus(
                "UNSYNCED",
                comment.internalid
            )
        }
    }

    /**
     * The two lists are built in the same order from the same files, and every attachment is bound
     * to the given row id.
     */
    private fun transformFiles(
        files: List<com.welvavex.kmp.ebuilder.api.models.document.File>,
        domainItemExternalId: Long
    ): Pair<List<TablesFile>, List<Attachment>> {
        val tableFiles = files.map { it.toTablesFile() }
        val attachments = files.map { it.toAttachment(domainItemExternalId) }
        return tableFiles to attachments
    }


    /**
     * Transforms a list of KMP [WorkflowInstanceComment] into their corresponding [DomainItem],
     * [DomainItemRelationship], optional [File] list, and optional [Attachment] list.
     *
     * @param parentDomainItemId The internal ID of the parent domain item.
     * @param parentCommentsAttributeDefinitionId The ID of the attribute definition for parent comments.
     * @param commentDomainItemTypeId The ID of the domain item type for comments.
     * @param comments The list of [WorkflowInstanceComment] to transform (nullable).
     * @return [TransformedCommentsData] containing lists of transformed entities.
     */
    private fun transformComments(
        parentDomainItemId: Long,
        parentCommentsAttributeDefinitionId: String,
        commentDomainItemTypeId: String,
        comments: List<WorkflowInstanceComment>?,
    ): TransformedCommentsData {
        // No comments give empty item and relationship lists but null file and attachment lists,
        // which callers skip with safe calls.
        if (comments.isNullOrEmpty()) {
            return TransformedCommentsData(
                commentDomainItems = emptyList(),
                domainItemRelationships = emptyList(),
                files = null,
                attachments = null,
            )
        }

        val commentDomainItems = mutableListOf<DomainItem>()
        val domainItemRelationships = mutableListOf<DomainItemRelationship>()
        val files = mutableListOf<File>()
        val attachments = mutableListOf<Attachment>()

        comments.forEach { comment ->
            val commentDomainItem = comment.toDomainItem(commentDomainItemTypeId)
            commentDomainItems.add(commentDomainItem)

            // Transform nested files and attachments within the comment
            comment.files?.let { commentFiles ->
                files.addAll(commentFiles)
                commentFiles.forEach { file ->
                    attachments.add(file.toAttachment(commentDomainItem.internalid))
                }
            }

            // Create relationship between parent and comment
            domainItemRelationships.add(
                DomainItemRelationship(
                    childDomainItem = commentDomainItem.internalid,
                    linkType = DomainItemRelationshipType.Child.ordinal.toLong(),
                    parentAttributeDefinition = parentCommentsAttributeDefinitionId,
                    parentDomainItem = parentDomainItemId,
                    status = "COMPLETE",
                ),
            )
        }

        return TransformedCommentsData(
            commentDomainItems = commentDomainItems,
            domainItemRelationships = domainItemRelationships,
            files = files,
            attachments = attachments,
        )
    }

    /**
     * Writes each section's display group, attributes and domain values, then replaces the
     * relationships of every parent attribute the section defines. It opens no transaction of its
     * own, so the caller's transaction decides whether partial writes stay.
     */
    internal fun ConfigDatabase.saveSectionData(sectionsData: List<TransformedSectionsData>) {
        // Destructured by position: display group, attribute definitions, values (unused here),
        // domain values and relationships.
        sectionsData.forEach { (displayGroup, attributeDefinitions, _, domainValues, relationships) ->
            with(attributeDisplayGroupQueries) {
                insertInto(displayGroup)
            }
            with(attributeDefinitionQueries) {
                attributeDefinitions.forEach { attributeDefinition ->
                    insertInto(attributeDefinition)
                }
            }
            with(domainValueQueries) {
                domainValues.forEach { domainValue ->
                    insertInto(domainValue)
                }
            }
            with(relationshipQueries) {
                val listRelationShipToDelete =
                    relationships.map {
                        it.parent_attributedefinition_id
                    }
                // Relationships are deleted by parent id before inserting, so a resync replaces
                // them rather than adding duplicates.
                deleteByParentAttributeDefinitionId(listRelationShipToDelete)
                relationships.forEach { relationShip ->
                    insertInto(relationShip)
                }
            }
        }
    }


    /**
     * Builds WorkflowInstanceDetails from the domain item, its type, form, fields and display groups.
     * Returns a Triple of (details, domainItemType, domainItem) for use in subsequent steps.
     */
    @Suppress("LongParameterList")
    internal suspend fun buildInstanceDetails(
        internalId: Long,
        action: String,
        actionSectionFiles: String?,
        commentDomainItemId: Long?,
        actionValues: List<Value>?
    ): Triple<WorkflowInstanceDetails, DomainItemType, DomainItem> = withContext(dispatcher) {
        // Each table is loaded in its own async block and awaited before the next one starts
        val domainItemDeferred = async { findDomainItem(internalId) }
        val domainItem = domainItemDeferred.await()
            ?: throw IllegalStateException("DomainItem with internalId $internalId not found")

        checkNotNull(domainItem.domainitemtype_id) {
            "DomainItem with internalId $internalId does not have a domainitemtype_id"
        }

        val domainItemTypeDeferred = async { loadDomainItemType(domainItem) }
        val domainItemType = domainItemTypeDeferred.await()

        val formDefinitionDeferred = async { loadFormDefinition(domainItem) }
        val formDefinition = formDefinitionDeferred.await()
            ?: throw IllegalStateException("FormDefinition not found for DomainItem with internalId $internalId")

        val attributeDefinitionsDeferred = async { attributeDefinitionsFor(formDefinition) }
        val attributeDefinitions = attributeDefinitionsDeferred.await()

        val displayGroupsDeferred = async { displayGroupsFor(formDefinition) }
        val displayGroups = displayGroupsDeferred.await()

        // The display group with the lowest sortorder is the main section; every other group
        // becomes a custom section.
        val mainSectionDisplayGroup = displayGroups.minByOrNull { it.sortorder }
            ?: throw IllegalStateException(
                "Main section display group not found for FormDefinition with id ${formDefinition._id}"
            )

        // Attributes without a display group, such as grid columns and cost columns, are left out.
        // first() throws when an attribute names a group that is not in this form.
        val fieldsMap = attributeDefinitions
            .filter { it.attributeDisplayGroup != null }
            .groupBy { it.attributeDisplayGroup ?: "" }
            .entries
            .associate { entry -> displayGroups.first { it._id == entry.key } to entry.value }

        val externalId = domainItem.externalid
            ?: throw IllegalStateException("DomainItem with internalId $internalId does not have an externalid")

        val internalName = domainItemType.internal_name
            ?: throw IllegalStateException("DomainItemType with id ${domainItemType._id} does not have an internal_name")

        val mainSectionMap = fieldsMap.filterKeys { it._id == mainSectionDisplayGroup._id }
        val sectionsFieldsMap = fieldsMap.filterKeys { it._id != mainSectionDisplayGroup._id }
        // An external id equal to the internal id means no external instance id was assigned
        val instanceId = if (domainItem.internalid.toString() == externalId) "" else externalId
        // The process key is the last "---" separated part of the type's internal name
        val processKey = internalName.split("---").last()

        // Building the sections can throw, for example on a DateDue value that is not an ISO
        // instant. Callers catch that and return null.
        val sections = buildSections(mainSectionMap, domainItem)
        val customSections = buildSections(sectionsFieldsMap, domainItem)

        // When action is Comment, use values from COMMENT DomainItem; otherwise use passed actionValues
        val effectiveActionValues = when {
            action == "Comment" && commentDomainItemId != null ->
                buildCommentActionValues(commentDomainItemId) // commentDomainItemId is Long
            else -> actionValues
        }
        // Only rows whose status is literally "Form" count as forms, so a form that is still in
        // DRAFT is sent as a process.
        val moduleType = when {
            domainItem.domainitemstatus_id == "Form" -> ModuleType.FORM
            else -> ModuleType.PROCESS
        }

        val details = WorkflowInstanceDetails(
            workflowInstanceId = instanceId,
            workflowProcessKey = processKey,
            sections = sections,
            customSections = customSections,
            tabs = emptyList(),
            action = action,
            actionValues = effectiveActionValues,
            moduleType = moduleType,
            noteAssignee = null,
            noteSubject = null,
            ignoreAutoSaveAnnotation = null,
            actionSectionFiles = actionSectionFiles
        )
        Triple(details, domainItemType, domainItem)
    }


    /**
     * Builds the action values for a comment from the stored domain item of that comment.
     * Returns an empty list when the domain item has no stored values.
     */
    private fun buildCommentActionValues(commentDomainItemId: Long): List<Value> {
        // executeAsOne throws when the comment row is gone. The two Values mark the private flag
        // and carry the comment text. For example, comment_isPrivate "true" gives the
        // PrivateComment label as display text, while any other value, or none, gives "".
        val commentDomainItem = workDatabase.domainItemQueries
            .findByInternalId(commentDomainItemId)
            .executeAsOne()
        val commentValuesJson = commentDomainItem.values_json ?: return emptyList()
        val domainItemMap = commentValuesJson.valuesMap ?: return emptyList()

        val isPrivate = domainItemMap[COMMENT_IS_PRIVATE_KEY]
            ?.jsonPrimitive
            ?.contentOrNull
            ?.toBoolean()
            ?: false
        val commentText = domainItemMap[COMMENT_TEXT_KEY]
            ?.jsonPrimitive
            ?.contentOrNull
            .orEmpty()

        return listOf(
            Value(label = ACTION_LABEL_PRIVATE_COMMENT, data = "", isSelected = true, displayText = if (isPrivate) ACTION_LABEL_PRIVATE_COMMENT else "", options = null),
            Value(label = ACTION_LABEL_COMMENT, data = commentText, isSelected = true, displayText = commentText, options = null),
        )
    }


    /**
     * Builds one section per display group, with field descriptions and the current values read
     * from the row. String array fields are turned from stored ids into option names. Every other
     * type is read as text, with fallbacks for values stored as arrays or objects.
     */
    private suspend fun buildSections(fields: Map<AttributeDisplayGroup, List<AttributeDefinition>>, domainItem: DomainItem): List<WorkflowCustomSection>{
        val sections = mutableListOf<WorkflowCustomSection>()
        fields.forEach {(sectionMeta, attributes) ->
            val jsonBuilder = Json { ignoreUnknownKeys = true }
            val fields: List<WorkflowInstanceField> = attributes.map {field ->
                WorkflowInstanceField(
                    dbName = field.columnName,
                    defaultValue = field.defaultValue,
                    inputType = DomainFieldType.fromString(field.type).toInputType(),
                    description = field.description,
                    mandatory = field.mandatory,
                    label = field.aliasName ?: "",
                )
            }

            // some fields like file & folder throw error when calling
            // values since it can be an array and object combined so
            // checking against the type

            val sectionValues: MutableList<Value> = mutableListOf()
            attributes.onEach { field ->
                var selectedValue: String? = null
                val fieldType = DomainFieldType.fromString(field.type)
                if(fieldType != DomainFieldType.FieldTypeStringArray) {
                    try {
                        // jsonPrimitive throws IllegalArgumentException when the stored value is
                        // an array or object. The catch below then reads it in another way.
                        selectedValue = domainItem.values_json?.valuesMap?.get(field.columnName)?.jsonPrimitive?.contentOrNull

                    } catch (error: IllegalArgumentException) {
                        // Position values are passed on as their JSON text. An array value uses
                        // its first element: a primitive as is, or an object's first value, so
                        // [{"id":"x"}] gives "x".
                        selectedValue = if(fieldType == DomainFieldType.FieldTypePositionMetaData){
                            domainItem.values_json?.valuesMap?.get(field.columnName).toString()
                        }else{
                            when(domainItem.values_json?.valuesMap?.get(field.columnName)?.jsonArray?.firstOrNull()){
                                is JsonPrimitive -> {
                                    domainItem.values_json?.valuesMap?.get(field.columnName)?.jsonArray?.firstOrNull()?.jsonPrimitive?.contentOrNull
                                }
                                is JsonObject -> {
                                    domainItem.values_json?.valuesMap?.get(field.columnName)?.jsonArray?.firstOrNull()?.jsonObject?.values?.firstOrNull()?.jsonPrimitive?.contentOrNull
                                }
                                else -> null
                            }
                        }
                    }

                    sectionValues.add(
                        when(fieldType){
                            // The text after the last "|" is the column name and the text before
                            // the first "|" the display value, so "id|name" gives "name" and "id".
                            DomainFieldType.FieldTypeFile, DomainFieldType.FieldTypeFolder -> {
                                Value(
                                    reference = field.columnName,
                                    columnName = selectedValue?.split("|")?.lastOrNull() ?: "",
                                    editable = field.editable,
                                    displayValue = selectedValue?.split("|")?.firstOrNull() ?: ""
                                )
                            }
                            // The stored JSON string is decoded and only its commitmentId is sent.
                            // Text that is not a JSON object leaves both values empty.
                            DomainFieldType.FieldTypeCostLineItemsList -> {
                                val lineItemsObject = selectedValue?.let { jsonBuilder.decodeFromString<JsonElement>(it) } as? JsonObject
                                val selectedCommitmentId = lineItemsObject?.get("commitmentId")?.jsonPrimitive?.contentOrNull
                                Value(
                                    reference = field.columnName,
                                    columnName = selectedCommitmentId ?: "",
                                    editable = field.editable,
                                    displayValue = selectedCommitmentId ?: "",
                                )
                            }
                            else -> {
                                var val2 = selectedValue
                                // A date-only DateDue is formatted in UTC as MM/dd/yyyy, so a
                                // midnight UTC value keeps its day. Other DateDue types use the
                                // device time zone and the default format.
                                if (!selectedValue.isNullOrEmpty() && field.columnName == "DateDue") {
                                    val instant = Instant.parse(selectedValue)
                                    val2 = if(field.type == "FieldTypeDateOnly"){
                                        val dateTime = instant.toLocalDateTime(TimeZone.UTC)
                                        DateUtilsJvm.format(dateTime, "MM/dd/yyyy")
                                    }else{
                                        val dateTime =
                                            instant.toLocalDateTime(TimeZone.currentSystemDefault())
                                        DateUtilsJvm.format(dateTime)
                                    }
                                }
                                Value(
                                    reference = field.columnName,
                                    columnName = val2,
                                    editable = field.editable,
                                    displayValue = val2
                                )
                            }
                        }
                    )
                    return@onEach
                }
                // String array fields hold the selected ids; multi-select ones keep them as a JSON array
                val selectedValues: List<String>? = if(field.allowMultiSelect){
                    domainItem.values_json?.valuesMap?.get(field.columnName)?.jsonPrimitive?.contentOrNull?.let {
                        jsonBuilder.decodeFromString<List<String>>(it)
                    }
                }else{
                    listOf(domainItem.values_json?.valuesMap?.get(field.columnName)?.jsonPrimitive?.contentOrNull ?: "")
                }

                // The options come from the field's reference table, or from its column name when
                // it has none.
                val values = withContext(dispatcher) {

                    val fieldValues = configDatabase.domainValueQueries
                        .getDomainValuesByDomainName(field.referenceDataTable ?: field.columnName).executeAsList()

                    if (fieldValues.isNotEmpty())
                        fieldValues
                    else
                        listOf()

                }

                //finally map the only valid values we need
                // for the selected values that were returned
                val selectedColumnName: String = values
                    .filter { selectedValues?.contains(it.id) == true }
                    .joinToString(separator = ",") { it.description }

                sectionValues.add(
                    Value(
                        reference = field.columnName,
                        columnName = selectedColumnName,
                        editable = field.editable,
                        /**
                         * Store the ids in displayValue and names in columnName
                         */
                        displayValue = selectedValues?.joinToString("|")
                    )
                )
            }


            // The section name is the display group id, and every section is sent as required and
            // collapsible.
            sections.add(
                WorkflowCustomSection(
                    name = sectionMeta._id,
                    fields = fields,
                    description = sectionMeta.description,
                    values = sectionValues,
                    required = true,
                    collapsible = true
                )
            )
        }
        return sections
    }


    // Builds the construct-complete redirect URL from the stored account, JWT, user name and organisation URL.
    private suspend fun makeConstructCompleteRedirectUrl(redirectUrl: String): String? {
        val account = credentialsService.getAccountId() ?: return null
        val jwt = credentialsService.getJwt() ?: return null
        val userName = credentialsService.getUserName() ?: return null
        val org: Organisation? = globalDataRepository.queryOrganisation()
        // Null when the organisation has no URL. Only "+" and "&" in the redirect URL are encoded,
        // so "a+b&c" becomes "a%20b%26c". The account, JWT and user name are inserted as they are.
        return org?.url?.let { organisationUrl ->
            "${organisationUrl}public/sso/MobileLanding.aspx?account=${account}&JWT=${jwt}&userName=${userName}&redirectUrl=${redirectUrl.replace("+", "%20").replace("&", "%26")}"
        }
    }


    /**
     * Turns each server section into a display group, attribute definitions, a values map, domain
     * values and dependency relationships. The list index becomes the display group's order. Grid
     * columns, hidden row fields and cost line item columns become child attributes of their grid
     * or commitment attribute. A non-empty cost column list triggers commitment API calls.
     */
    internal suspend fun transformSections(
        sections: List<WorkflowCustomSection>,
        formDefinitionId: String,
        workflowId: String,
        workflowTypeId: String,
        isStartWorkflow: Boolean,
        isActionSection: Boolean,
        attachmentsFolderId: String?,
        status: String,
    ): List<TransformedSectionsData> = sections.mapIndexed { index, _section ->
        val section =
            _section.redirectUrl?.let { redirectUrl ->
                val constructCompleteRedirectUrl = makeConstructCompleteRedirectUrl(redirectUrl)
                // A section with a redirect URL gets a read-only link field and value
                // "RedirectUrl" holding the built URL, which is null when it cannot be built. When
                // fields is null only the value is added.
                _section.copy(
                    fields =
                        _section.fields?.plus(
                            WorkflowInstanceField(
                                "RedirectUrl",
                                constructCompleteRedirectUrl,
                                FieldType.LINK,
                                text(SharedRes.strings.edit_in_browser),
                                text(SharedRes.strings.edit_in_browser),
                                false,
                            ),
                        ),
                    values =
                        _section.values +
                            Value(
                                fieldId = "RedirectUrl",
                                value = constructCompleteRedirectUrl,
                                isEditable = false,
                                hiddenValue = constructCompleteRedirectUrl,
                            ),
                )
            } ?: _section

        val displayGroup = section.toDisplayGroup(formDefinitionId, index.toLong())

        val attributeDefinitions =
            section.fields?.map { field ->
                val fieldValue = section.values.firstOrNull { it.fieldId == field.fieldId }
                // A field is editable only when it has a value that is marked editable, so fields
                // with no value are read-only.
                val isEditable = fieldValue?.isEditable ?: false
                val value = field.getDefaultValue(isStartWorkflow, fieldValue)
                // The first matching case wins: a file field gets its folder, then weather labels,
                // then multi-select lookups, then cost line items. For example, a multi-select
                // file field gets only the folder config.
                val config =
                    when {
                        field.inputType == FieldType.FILE -> {
                            AttributeDefinitionData.Config(
                                destinationFolderId = field.folderInfo?.folderId,
                            )
                        }

                        isWeatherField(field.label) -> {
                            AttributeDefinitionData.Config().setupWeatherConstraints(getSubWeatherType(field.label))
                        }

                        field.allowsMultiSelect() -> {
                            AttributeDefinitionData.Config(
                                isLookup = true,
                            )
                        }

                        field.inputType == FieldType.COST_LINE_ITEMS -> {
                            AttributeDefinitionData.Config(hideCostFields = true)
                        }

                        else -> {
                            null
                        }
                    }
                // In action sections a field without a label takes its section value as the label
                if (isActionSection.not() || field.label.isNotEmpty()) {
                    // In action sections a field without a label takes its section value as label,
                    // and no default value is given to it.
                    field.toAttributeDefinition(displayGroup._id, formDefinitionId, isEditable, config = config, defaultValueOverride = value)
                } else {
                    val actionValue = fieldValue?.value ?: ""
                    field
                        .copy(label = actionValue)
                        .toAttributeDefinition(displayGroup._id, formDefinitionId, isEditable, config = config)
                }
            }
                .orEmpty()

        // Attribute holding the dynamic grid rows as JSON
        val dynamicGridDefinition =
            newAttributeDefinition(
                section.dynamicGridName,
                true,
                displayGroup._id,
                false,
                section.sectionId.guidFormat(),
                if (section.dynamicGridColumns.isNullOrEmpty().not()) {
                    // Column order follows the server's grid columns and the delete button follows
                    // canDelete. A section without columns gets no config.
                    json.encodeToString(
                        AttributeDefinitionData.Config(
                            isDeleteButtonVisible = section.canDelete,
                            columnOrder = section.dynamicGridColumns?.map { it.fieldId },
                        ),
                    )
                } else {
                    null
                },
                null,
                null,
                section.dynamicGridName,
                section.canAdd,
                section.canAdd,
                formDefinitionId,
                Sequence.getNextValStr(),
                0L,
                false,
                null,
                null,
                null,
                null,
                false,
                1L,
                true,
                "FieldTypeJson",
                0L,
                true,
                true,
                null,
            )

        // _status and _id are hidden children of the grid and carry each row's status and row id,
        // matching the keys written into every row below.
        val gridItemStatus =
            newAttributeDefinition(
                aliasName = "_status",
                attributeDisplayGroup = null,
                columnName = "_status",
                description = "status",
                editable = true,
                editableInEditMode = true,
                formdefinition = formDefinitionId,
                id = Sequence.getNextValStr(),
                parent = dynamicGridDefinition.id,
                visibility = false,
            )

        val gridItemId =
            newAttributeDefinition(
                aliasName = "_id",
                attributeDisplayGroup = null,
                columnName = "_id",
                description = "_id",
                editable = true,
                editableInEditMode = true,
                formdefinition = formDefinitionId,
                id = Sequence.getNextValStr(),
                parent = dynamicGridDefinition.id,
                visibility = false,
            )

        // Grid columns have no display group of their own. They attach to the grid through
        // their parent and are always editable lookups.
        val dynamicGridAttributeDefinitions =
            section.dynamicGridColumns.orEmpty()
                .map { field ->
                    field.toAttributeDefinition(
                        displayGroupId = null,
                        formDefinitionId = formDefinitionId,
                        isEditable = true,
                        parentId = dynamicGridDefinition.id,
                        config =
                            AttributeDefinitionData.Config(
                                isGridColumn = true,
                                isMultiSelect = field.allowsMultiSelect(),
                                isLookup = true,
                            ),
                    )
                } + gridItemStatus + gridItemId

        // Values of multi-select fields are stored as JSON array strings. All other values go
        // through the simple rules below.
        val multiSelectFields =
            section.fields
                .orEmpty()
                .filter { it.isMultiSelect() }
                .map { it.fieldId }.toSet()

        // For example, a file value with hidden "F1" and display "report" gives "F1|report". A
        // date value with a hidden value stores its isoDate, except DateCreated, which keeps the
        // display text. Lookup hidden ids are GUID-formatted. With no hidden value, the display
        // value is used.
        val simpleValues =
            section.values
                .filterNot { multiSelectFields.contains(it.fieldId) }
                .associate { value ->
                    val field = section.fields.orEmpty().firstOrNull { it.fieldId == value.fieldId }
                    value.fieldId to
                        if (value.isoDate?.isNotEmpty() == true &&
                            value.hiddenValue.isNullOrEmpty().not()
                        ) {
                            if (field?.fieldId == "DateCreated") {
                                JsonPrimitive(value.value)
                            } else {
                                JsonPrimitive(value.isoDate)
                            }
                        } else {
                            when (field?.inputType) {
                                FieldType.FILE -> {
                                    value.hiddenValue?.let {
                                        if (it.isNotEmpty()) {
                                            JsonPrimitive("${it}|${value.value}")
                                        } else {
                                            JsonPrimitive("")
                                        }
                                    } ?: JsonPrimitive(value.value)
                                }
                                FieldType.STRING -> {
                                    JsonPrimitive(value.value)
                                }
                                else -> {
                                    value.hiddenValue?.let {
                                        JsonPrimitive(
                                            if (field?.isLookupField() == true) {
                                                it.guidFormat()
                                            } else {
                                                it
                                            },
                                        )
                                    } ?: JsonPrimitive(value.value)
                                }
                            }
                        }
                }

        // The value is a JSON array encoded as a string, not a JSON array element. For example,
        // hidden "a|b" gives the text ["a","b"], with each part GUID-formatted for lookups.
        val multiSelectValues =
            section.values
                .filter { multiSelectFields.contains(it.fieldId) }
                .associate { value ->
                    val field = section.fields.orEmpty().firstOrNull { it.fieldId == value.fieldId }
                    value.fieldId to
                        JsonPrimitive(
                            JsonArray(
                                content =
                                    value.hiddenValue?.split("|")
                                        ?.map { JsonPrimitive(if (field?.isLookupField() == true) it.guidFormat() else it) }.orEmpty(),
                            ).toString(),
                        )
                }

        val multiSelectDynamicGridFields =
            section.dynamicGridColumns
                .orEmpty()
                .filter { it.isMultiSelect() }
                .map { it.fieldId }.toSet()

        // All rows are stored under the GUID-formatted section id as one JSON array. Each row gets
        // _status SYNCED and its row id, which replace any row values with those names.
        val simpleDynamicGridRowValues =
            section.dynamicGridRows?.let { rows ->
                val json =
                    JsonArray(
                        rows.map {
                            val map =
                                HashMap(
                                    it.values.associate { value ->
                                        if (multiSelectDynamicGridFields.contains(value.fieldId)) {
                                            val field =
                                                section.dynamicGridColumns.orEmpty().firstOrNull { it.fieldId == value.fieldId }
                                            value.fieldId to
                                                JsonPrimitive(
                                                    JsonArray(
                                                        content =
                                                            value.hiddenValue?.split("|")
                                                                ?.map {
                                                                    JsonPrimitive(if (field?.isLookupField() == true) it.guidFormat() else it)
                                                                }
                                                                .orEmpty(),
                                                    ).toString(),
                                                )
                                        } else {
                                            // The string-or-date decision uses the section's
                                            // fields, while the lookup check uses the grid's own
                                            // column definitions.
                                            val field =
                                                section.fields.orEmpty().firstOrNull { it.fieldId == value.fieldId }
                                            value.fieldId to
                                                if (value.isoDate?.isNotEmpty() == true) {
                                                    if (field?.inputType == FieldType.STRING) {
                                                        JsonPrimitive(value.value)
                                                    } else {
                                                        JsonPrimitive(value.isoDate)
                                                    }
                                                } else {
                                                    value.hiddenValue?.let {
                                                        val field =
                                                            section.dynamicGridColumns.orEmpty().firstOrNull {
                                                                it.fieldId == value.fieldId
                                                            }
                                                        JsonPrimitive(
                                                            if (field?.isLookupField() == true) {
                                                                it.guidFormat()
                                                            } else {
                                                                it
                                                            },
                                                        )
                                                    } ?: JsonPrimitive(value.value)
                                                }
                                        }
                                    },
                                )

                            map["_status"] = JsonPrimitive("SYNCED")
                            map["_id"] = JsonPrimitive(it.rowId)

                            JsonObject(map)
                        },
                    )
                mapOf(section.sectionId.guidFormat() to json)
            }.orEmpty()

        // Later maps win on duplicate keys, so grid rows replace any section value stored under
        // the same key.
        val values = simpleValues + multiSelectValues + simpleDynamicGridRowValues

        // The field's position in the section becomes its domain values' sort order.
        val domainValues =
            section.fields.orEmpty().flatMapIndexed { index, field ->
                field.toDomainValue(index.toLong(), workflowId, workflowTypeId)
            }

        // Dependencies are fetched once per section for the same process id. Ids are joined as
        // text, so a non-grid parent "F1" on form "FD" gives "F1FDnull", and a grid parent ends
        // with the grid attribute id.
        val relationships =
            getProcessFieldDependencies(workflowTypeId).flatMap { dependency ->
                dependency.dependentValues.flatMap { dependentValue ->
                    dependentValue.values.map { dependentFieldValue ->
                        Relationship(
                            _id = Sequence.getNextValStr(),
                            parent_attributedefinition_id =
                                dependency.controllingFieldId + formDefinitionId +
                                    if (dependency.isDynamicGrid) {
                                        dynamicGridDefinition.id
                                    } else {
                                        null
                                    },
                            parentvalue = dependentValue.controllingFieldValue,
                            child_attributedefinition_id =
                                dependency.dependentFieldId + formDefinitionId +
                                    if (dependency.isDynamicGrid) {
                                        dynamicGridDefinition.id
                                    } else {
                                        null
                                    },
                            childvalue = dependentFieldValue.value,
                            defaultvalue = null,
                        )
                    }
                }
            }

        val dynamicGridDomainValues =
            section.dynamicGridColumns.orEmpty().flatMapIndexed { index, field ->
                field.toDomainValue(index.toLong(), workflowId, workflowTypeId, true)
            }

        // Core attributes are created for the form once for every section.
        val coreAttributes = createCoreAttributes(formDefinitionId)

        // Add cost data transformation
        val costAttributes = mutableListOf<AttributeDefinition>()
        val costValues = mutableMapOf<String, JsonElement>()
        val costDomainValues = mutableListOf<DomainValue>()
        val costRelationships = mutableListOf<Relationship>()

        // A non-empty cost column list needs an attribute named "Commitment" in this section;
        // first() throws otherwise. The selected commitment is taken from that field's hidden
        // value, or "".
        section.costColumns?.takeIf { it.isNotEmpty() }?.run {
            val commitmentId = attributeDefinitions.first { it.columnName == "Commitment" }
            val selectedId = section.values.firstOrNull { it.fieldId == "Commitment" }?.hiddenValue ?: ""
            // Fetch commitment data for this instance
            val commitmentData =
                fetchDynamicCommitmentForInstance(
                    instanceId = workflowId,
                    workflowTypeId = workflowTypeId,
                    formDefinitionId = formDefinitionId,
                    commitmentFieldId = commitmentId,
                    selectedCommitmentId = selectedId,
                )

            // Merge the fetched commitment data
            costAttributes.addAll(commitmentData?.attributeDefinitions ?: emptyList())
            costValues.putAll(commitmentData?.valuesMap ?: emptyMap())
            costDomainValues.addAll(commitmentData?.domainValues ?: emptyList())
            costRelationships.addAll(commitmentData?.relationships ?: emptyList())

            // Each cost column stores its default value, its domain values with sort order 0, and
            // a child attribute of the commitment field. The column is editable only when both it
            // and the commitment field are. The item number must always be unique, and amount and
            // unit cost show two decimals.
            val dynamicCommitmentItemFields =
                map { field ->
                    costValues[field.fieldId] = JsonPrimitive(field.defaultValue)

                    costDomainValues.addAll(field.toDomainValue(0L, workflowId, workflowTypeId, true))

                    field.toAttributeDefinition(
                        displayGroupId = null,
                        formDefinitionId = formDefinitionId,
                        isEditable = commitmentId.editable && field.isEditable,
                        parentId = commitmentId.id,
                        config =
                            AttributeDefinitionData.Config(
                                isMultiSelect = false,
                                isSearchable = false,
                                mustBeUnique = if (field.fieldId == "DynamicCommitmentItemNumber") true else field.mustBeUnique,
                                decimalsToDisplay = decimalsForField(field.fieldId),
                            ),
                    )
                }

            // Ids are built from the column name, form id and commitment attribute id, for example
            // "DynamicLineItemIDF9A1", so repeated syncs give the same ids.
            val commitmentLineItemId =
                newAttributeDefinition(
                    columnName = "DynamicLineItemID",
                    editable = false,
                    formdefinition = formDefinitionId,
                    id = "DynamicLineItemID" + formDefinitionId + commitmentId.id,
                    parent = commitmentId.id,
                    visibility = false,
                )

            val commitmentUnits =
                newAttributeDefinition(
                    columnName = "DynamicCommitmentUnits",
                    editable = false,
                    formdefinition = formDefinitionId,
                    id = "DynamicCommitmentUnits" + formDefinitionId + commitmentId.id,
                    parent = commitmentId.id,
                    visibility = false,
                )

            // Add unit cost if no cost column provides it
            if (none { it.fieldId == "DynamicCommitmentUnitCost" }) {
                // When the server sends no unit cost column, a read-only one is added with the
                // sort order of the quantity column, or 1 when there is none.
                val quantitySortOrder =
                    dynamicCommitmentItemFields
                        .firstOrNull { it.columnName == "DynamicCommitmentQuantity" }
                        ?.sortOrder ?: 1L
                val commitmentUnitCost =
                    newAttributeDefinition(
                        aliasName = "Unit Cost",
                        columnName = "DynamicCommitmentUnitCost",
                        editable = false,
                        editableInEditMode = false,
                        formdefinition = formDefinitionId,
                        id = "DynamicCommitmentUnitCost" + formDefinitionId + commitmentId.id,
                        parent = commitmentId.id,
                        // Unit cost shares the sort order of the quantity column
                        sortOrder = quantitySortOrder,
                        type = "FieldTypeDouble",
                    )
                costAttributes.add(commitmentUnitCost)
            }

            costAttributes.add(commitmentLineItemId)
            costAttributes.add(commitmentUnits)
            costAttributes.addAll(dynamicCommitmentItemFields)
        }

        // Grid attributes are added only when the section has a grid column list, even an empty
        // one. Cost values replace section values with the same key.
        TransformedSectionsData(
            displayGroup = displayGroup,
            attributeDefinitions =
                attributeDefinitions +
                    (dynamicGridAttributeDefinitions + dynamicGridDefinition).takeIf { section.dynamicGridColumns != null }.orEmpty() +
                    coreAttributes + costAttributes,
            values = values + costValues,
            domainValues = domainValues + dynamicGridDomainValues + costDomainValues,
            relationships = relationships + costRelationships,
            attachmentsFolderId = attachmentsFolderId,
        )
    }


    // Creates the eBuilder REST API client for the given service mapping.
    private fun createEbuilderApi(serviceMapping: ServiceMappingKey): EbuilderApiInterface {
        // "/ws/ebRestAPI.svc/" is added to the base URL, and Koin builds the client from that
        // configuration and the credentials service.
        val apiConfiguration = ApiConfiguration("${serviceMapping.baseUrl}/ws/ebRestAPI.svc/")
        return get { parametersOf(apiConfiguration, credentialsService) }
    }

    // Creates the eBuilder GIS API client for the given service mapping.
    private fun createGisApi(serviceMapping: ServiceMappingKey): EbuilderGisApiInterface {
        val apiConfiguration =
            com.welvavex.kmp.ebuilder.gis.api.ApiConfiguration("${serviceMapping.baseUrl}/api/geolocation/")
        return get { parametersOf(apiConfiguration, credentialsService) }
    }

    /**
     * True for radio lists, checks, multi-selects and selects.
     */
    internal fun WorkflowInstanceField.isListField() =
        inputType == FieldType.RADIO_LIST || inputType == FieldType.CHECK ||
            inputType == FieldType.MULTI_SELECT || inputType == FieldType.SELECT

    /**
     * Runs the shared top-level conversion on the injected dispatcher. isDynamicGridField is true
     * for grid and cost columns.
     */
    private suspend fun WorkflowInstanceField.toDomainValue(
        sortOrder: Long,
        workflowId: String,
        workflowTypeId: String,
        isDynamicGridField: Boolean = false
    ): List<DomainValue> =
        withContext(dispatcher) {
            this@EBuilderWorkflowRepository.toDomainValue(
                this@toDomainValue,
                isDynamicGridField,
                sortOrder,
                workflowTypeId,
                workflowId
            )
        }

    /**
     * Gives an empty list when any credential or the client is missing, or when the response has
     * no body.
     */
    private suspend fun getProcessFieldDependencies(processId: String): List<WorkflowDependencyData> = withContext(dispatcher) {
        val userId = credentialsService.userId ?: return@withContext emptyList()
        val accountId = credentialsService.accountId ?: return@withContext emptyList()
        val projectId = credentialsService.projectId ?: return@withContext emptyList()
        val eBuilderApi = ebuilderApi ?: return@withContext emptyList()
        val response = tryCallApi {
            processFieldDependencies(
                eBuilderApi,
                userId,
                accountId,
                processId,
                projectId
            )
        }
        response.body() ?: emptyList()
    }

    /**
     * Runs the shared top-level action mapping inside a coroutine scope. Each pair holds the
     * action and, when it has a form of its own, the data needed to save that form.
     */
    private suspend fun WorkflowInstanceDetails.mapActions(
        parentFormDefinitionId: String,
        parentDomainItemTypeId: String,
        toStart: Boolean
    ): List<Pair<Action, ActionFormData?>> = coroutineScope {
        mapActions(
            this@mapActions,
            toStart,
            this@EBuilderWorkflowRepository,
            parentFormDefinitionId,
            parentDomainItemTypeId
        )
    }

    /**
     * Creates a status whose description equals its id, plus a work_order_status domain value with
     * the same id and description, active, with a String key type.
     */
    internal fun insertStatus(
        domainItemStatusQueries: DomainItemStatusQueries,
        domainValueQueries: DomainValueQueries,
        id: String
    ) {
        domainItemStatusQueries.insertInto(
            DomainItemStatus(
                _id = id,
                description = id,
                enableRequiredValidation = true,
            )
        )

        domainValueQueries.insertInto(
            DomainValue(
                domainname = "work_order_status",
                id = id,
                description = id,
                categoryvalue = null,
                score = null,
                sort_order = null,
                keytype = ConfigDatabaseUtil.KeyType.String.ordinal.toLong(),
                active = 1,
                applicationId = null,
                values_json = null
            )
        )
    }

    /**
     * Runs the shared row builder on the injected dispatcher, for callers that hold the
     * repository.
     */
    internal suspend fun buildDynamicGridRowValues(
        valuesJsonElement: JsonElement,
        attributeDefinitions: List<AttributeDefinition>
    ): List<Value> =
        withContext(dispatcher) {
            buildDynamicGridRowValuesBlock(
                valuesJsonElement,
                attributeDefinitions,
            )
        }

    // Default value of a field when a workflow is being started; null otherwise.
    private fun WorkflowInstanceField.getDefaultValue(isStartWorkflow: Boolean, sectionValue: Value?): String? =
        if (isStartWorkflow) {
            if (hasTime) {
                if (sectionValue?.value?.isEmpty() == true || sectionValue?.hiddenValue?.isEmpty() == true) {
                    null
                } else {
                    sectionValue?.isoDate
                }
            } else if (!isLookupField() && fieldId != "Priority") {
                sectionValue?.value
            } else if (allowsMultiSelect()) {
                // Multi-select values are stored as a "|"-separated list and encoded as a JSON array
                json.encodeToString(
                    sectionValue?.hiddenValue?.split("|")?.map { if (isLookupField()) it.guidFormat() else it }
                )
            } else {
                sectionValue?.hiddenValue?.guidFormat()
            }
        } else {
            null
        }


    // region Data Classes
    internal data class ActionFormData(
        val parentAttribute: AttributeDefinition,
        val formDefinition: FormDefinition,
        val domainItemClassification: DomainItemClassification,
        val moduleDomainItemClassification: Module_DomainItemClassification,
        val domainItemType: DomainItemType,
        val mapLayer: DomainItemTypeMapLayer,
        val actionDomainItemType: Action_DomainItemType,
        val actionSectionData: List<TransformedSectionsData>
    )

    /**
     * Files and attachments are null only when there were no comments; otherwise they are lists
     * that may be empty.
     */
    internal data class TransformedCommentsData(
        val commentDomainItems: List<DomainItem>,
        val domainItemRelationships: List<DomainItemRelationship>,
        val files: List<com.welvavex.kmp.ebuilder.api.models.document.File>?,
        val attachments: List<Attachment>?
    )

    /**
     * Built by fetchDynamicCommitmentForInstance, whose attributeDefinitions list is always empty;
     * the other fields are merged into the section's output.
     */
    private data class TransformedCostData(
        val domainValues: List<DomainValue>,
        val relationships: List<Relationship>,
        val attributeDefinitions: List<AttributeDefinition>,
        val valuesMap: Map<String, JsonElement>
    )

    // endregion Data Classes


    /**
     * Data class to hold all transformed data from the sections.
     */
    internal data class TransformedSectionsData(
        val displayGroup: AttributeDisplayGroup,
        val attributeDefinitions: List<AttributeDefinition>,
        val values: Map<String, JsonElement>,
        val domainValues: List<DomainValue>,
        val relationships: List<Relationship>,
        val attachmentsFolderId: String?
    )

    /**
     * Data class to hold all entities needed for creating a unity record.
     */
    internal data class UnityRecord(
        val formDefinition: FormDefinition,
        val domainItemType: DomainItemType,
        val domainItem: DomainItem,
        val appDomainItemTypes: List<Application_DomainItemType>,
        val domainItemStatusGroup: DomainItemStatus_Group,
        val attributeDefinitions: List<AttributeDefinition>,
        val formDefinitionDomainItemTypeStatusRelationship: FormDefinitionDomainItemStatusType
    )
}

/**
 * The labels buildCommentActionValues gives to the private flag and comment text values of a
 * comment action.
 */
private const val ACTION_LABEL_PRIVATE_COMMENT = "PrivateComment"
private const val ACTION_LABEL_COMMENT = "ActionComment"
/**
 * The keys under which a comment row's values_json holds its text and its private flag.
 */
private const val COMMENT_TEXT_KEY = "comment_text"
private const val COMMENT_IS_PRIVATE_KEY = "comment_isPrivate"

/**
 * Keys of a dynamic commitment line item that are fixed fields; every other key is a custom field.
 */
internal val DYNAMIC_COMMITMENT_FIELDS = listOf(
    "DynamicLineItemID",
    "DynamicCommitmentLineItem",
    "DynamicCommitmentItemNumber",
    "DynamicCommitmentDescription",
    "DynamicCommitmentQuantity",
    "DynamicCommitmentAmount",
    "DynamicCommitmentUnitCost",
    "DynamicCommitmentUnits",
)

/**
 * Amount and unit cost columns are shown as currency with two decimals; other columns get none.
 */
private fun decimalsForField(fieldId: String): Int? =
    if (fieldId == "DynamicCommitmentAmount" || fieldId == "DynamicCommitmentUnitCost") 2 else null
