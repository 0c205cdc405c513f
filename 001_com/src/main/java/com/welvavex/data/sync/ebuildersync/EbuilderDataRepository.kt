package com.welvavex.data.sync.ebuildersync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.GlobalPrefUtils
import com.welvavex.data.randomUUID
import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.global.GlobalDatabase
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.isGuidFormat
import com.welvavex.trimbleconnect.api.repository.WelvavexConnectRepositoryInterface
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData.WeatherFieldType
import com.welvavex.data.repository.attributedefinition.getSubWeatherType
import com.welvavex.data.repository.attributedefinition.isWeatherField
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.ebuilder.workflows.ActivityCardConfig
import com.welvavex.data.repository.ebuilder.workflows.ActivityFilterConfig
import com.welvavex.data.repository.ebuilder.workflows.ActivitySortConfig
import com.welvavex.data.repository.util.json
import com.welvavex.data.repository.util.toLong
import com.welvavex.data.sync.ebuildersync.config.QuickActionsDomainItemConfig
import com.welvavex.kmp.ebuilder.api.models.document.File as EbFile
import com.welvavex.kmp.ebuilder.api.models.workflow.FieldType
import com.welvavex.kmp.ebuilder.api.models.workflow.ModuleType
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowAction
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowCustomSection
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceComment
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceDetails
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceField
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowType
import com.welvavex.kmp.util.guidFormat
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tables.Attachment
import tables.DomainItem
import tables.action.Action
import tables.apps.Module_DomainItemClassification
import tables.domain.DomainItemClassification
import tables.forms.AttributeDefinition
import tables.forms.AttributeDisplayGroup
import tables.forms.FormDefinition
import tables.map.MapLayer
import tables.map.MapLayerSelection
import tables.map.MapService

internal class EbuilderDataRepository(
    private val credentials: CredentialsServiceInterface,
    private val projectRepository: EBuilderProjectRepositoryInterface,
    private val fileRepository: EBuilderFileRepositoryInterface,
    private val workflowRepository: EBuilderWorkflowRepositoryInterface,
    private val configRepository: EBuilderConfigRepositoryInterface,
    private val mapRepository: EBuilderMapRepositoryInterface,
    private val welvavexConnectRepository: WelvavexConnectRepositoryInterface,
): KoinComponent, EbuilderDataRepositoryInterface, DbClient {
    // databases are resolved lazily from the session scope
    private val configDatabase by Computed { getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>() }
    private val workDatabase by Computed { getKoin().getScope("SESSION_SCOPE").get<WorkDatabase>() }
    private val globalDatabase by Computed { getKoin().getScope("SESSION_SCOPE").get<GlobalDatabase>() }


    override suspend fun fetchAndStoreProjects() = projectRepository.fetchAndStoreProjects()
    override suspend fun fetchAndStoreFoldersAndFiles() = fileRepository.fetchAndStoreFoldersAndFiles()

    override suspend fun fetchWorkflowFiles() = withContext(Dispatchers.IO) {
        // If no project or user is known, nothing is fetched and the call just returns.
        val projectId = credentials.getProjectId() ?: return@withContext
        val userId = credentials.getUserId() ?: return@withContext

        val workflowsInMyCourtResults = async {
            //retrieve workflow domain item types
            val processDefList = configDatabase.application_DomainItemTypeQueries.getApplicationDomainItemTypes(
                appId = projectId,
                parent = true,
                userId = userId
            ).executeAsList().map { it.domainitemtype_id }

            //retrieve workflows in my court
            workDatabase.domainItemQueries.findDomainItemsForApplication(processDefList).executeAsList()
        }.await()

        // Only items assigned to the current user whose externalid is a GUID are kept, since that
        // id is what the detail lookup takes.
        val workflowsInCourt = workflowsInMyCourtResults.filter {
            it.assignedtouser_id == userId && it.externalid != null && it.externalid?.isGuidFormat() == true
        }

        // Detail requests run concurrently, one per workflow; lookups that return null are
        // dropped.
        val workflowDetailsList = workflowsInCourt.mapNotNull {
            it.externalid?.let { externalId ->
                async { workflowRepository.fetchWorkflowInstanceDetail(externalId) }
            }
        }.awaitAll().filterNotNull()

        // A null file list counts as empty, and files from every workflow are passed on in a
        // single call.
        val workflowFiles = workflowDetailsList.flatMap {  wd -> wd.files ?: emptyList() }
        fileRepository.fetchWorkflowFiles(workflowFiles)
    }

    override suspend fun downloadFile(objectId: String)  = fileRepository.downloadFile(objectId)
    override suspend fun changeFileStatus(objectId: String, status: AttachmentSyncStatus) = fileRepository.changeFileStatus(objectId, status)
    override suspend fun uploadFile(filePath: String, folderId: String, fileName: String, description: String?) = fileRepository.uploadFile(filePath, folderId, fileName, description)
    override suspend fun fetchAndStoreWorkflowsInMyCourt() = workflowRepository.fetchAndStoreWorkflowsInMyCourt()
    override suspend fun fetchAndStoreProjectStatuses() = projectRepository.fetchAndStoreProjectStatuses()
    override suspend fun fetchWorkflowInstanceDetail(workflowId: String) = workflowRepository.fetchWorkflowInstanceDetail(workflowId)
    override suspend fun copy(internalId: Long): tables.DomainItem? = workflowRepository.copy(internalId)
    override suspend fun initialiseCoreData() = configRepository.initialiseCoreData()
    override suspend fun fetchWorkflowsToStart() = workflowRepository.fetchWorkflowsToStart()
    override suspend fun saveDynamicGridRows(internalId: Long) = workflowRepository.saveDynamicGridRows(internalId)
    override suspend fun fetchAndStoreConfigData() = configRepository.fetchAndStoreConfigData()
    override suspend fun fetchAndStoreMapConfig() = mapRepository.fetchAndStoreMapConfig()
    override suspend fun fetchAndStoreMapData() = mapRepository.fetchAndStoreMapData()
    override suspend fun saveGeometryData(internalId: Long) = mapRepository.saveGeometryData(internalId)

    /**
     * Creates a BCF topic and associated reference URL for a document within a workflow.
     *
     * @param domainItemTypeId Identifier string in format "portalId---processId"
     * @param externalId External identifier for the workflow instance
     * @return The BCF topics URL, or null if the organisation URL is missing or the topic or reference link could not be created
     */
    override suspend fun createBCFTopicAndReferenceUrlService(domainItemTypeId: String, externalId: String): String? =
        domainItemTypeId.split("---").let { dirtyId ->
            val portalId = dirtyId[0]
            // domainItemTypeId must contain "---"; with no separator, indexing [1] throws, and any
            // parts after the second are ignored.
            val processId = dirtyId[1]

            //fetch organisation url to generate unity construct url
            val organisationName = GlobalPrefUtils.getStringPref("pk_login_organisation")
            val organisationUrl = with(DatabaseUtil) {
                globalDatabase.organisationQueries.findByOrgDescription(organisationName).safeExecuteAsOneOrNull()
            }

            val baseURL = organisationUrl?.url

            // Without an organisation URL, no topic is created and the caller gets null.
            if(baseURL == null) {
                errorLog("Organisation not found or URL is empty for name: $organisationName")
                return null
            }

            // The path is appended to baseURL without a separator, so the stored organisation URL
            // has to end with "/".
            val eBuilderProcessUrl = "${baseURL}da2/Processes/StartProcess.aspx?PortalID=$portalId&ProcessID=$processId&InstanceID=$externalId"
            val bcfTopicReferenceUrl = "https://web.connect.welvavex.com/projects/8Ye3LFp2H8M/topics"
            val bcfTopicDescription = "Unity Construct reference Link for process ID $processId"
            // One locally generated GUID identifies the topic and is reused for its reference
            // link, tying the two calls together.
            val topicGuid = randomUUID()
            try {
                // The topic must exist before a reference link can be attached to it; if the link
                // call fails, the topic already created is left in place.
                welvavexConnectRepository.createTopic(topicGuid, processId)
                //create reference link for the topic
                welvavexConnectRepository.createDocumentReferenceLinksForTopic(
                    guid = topicGuid,
                    referenceUrl = eBuilderProcessUrl,
                    referenceDescription = bcfTopicDescription
                )
            } catch (e: Exception) {
                // A failure in either call is logged and turned into a null result instead of
                // propagating.
                errorLog("Unable to create BCF Topic or reference Link: ${e.message}")
                return null
            }
            // On success, the returned value is the fixed topics URL, independent of topicGuid.
            bcfTopicReferenceUrl
        }

    /**
     * Resets sync status for all domain item classifications linked to an application.
     *
     * @param appId The application ID whose classifications need status reset
     */
    override suspend fun resetProjectWorkflowTypesSyncStatus(appId: String) {
        val classificationsNeedingUpdate = configDatabase.domainItemClassificationQueries
            .getByApplicationId(appId)
            .executeAsList()

        // Each classification linked to the application is marked not downloaded and its instance
        // loading status is reset; an empty result changes nothing.
        classificationsNeedingUpdate.forEach {
            workflowRepository.updateClassificationDownloadStatus(it.id, isDownloading = false)
            workflowRepository.resetLoadingDomainItemInstanceStatus(it.id)
        }
    }
}

/**
 * Constants related to eBuilder activity entities.
 */
const val ACTIVITY_CORE_FORM_ID = "EBUILDER_CORE_FORM_DEFINITION"
/**
 * These four core attributes are hidden and all use sortOrder 1. Every call draws new ids from
 * Sequence, so calling twice for one form creates duplicate definitions.
 */
fun createCoreAttributes(
    formDefinitionId: String,
): List<AttributeDefinition> {
    return listOf(
        newAttributeDefinition(
            aliasName = "Due Date",
            columnName = ActivityCoreAttributes.projectedEndDate.property.columnName(),
            id = Sequence.nextValStr,
            description = "DueDate",
            formdefinition = formDefinitionId,
            sortOrder = 1,
            type = "FieldTypeDate",
            visibility = false,
        ),
        newAttributeDefinition(
            aliasName = "Step",
            columnName = ActivityCoreAttributes.workOrderStatus.property.columnName(),
            id = Sequence.nextValStr,
            description = "Activity Status",
            formdefinition = formDefinitionId,
            sortOrder = 1,
            referenceDataTable = "work_order_status",
            visibility = false,
        ),
        newAttributeDefinition(
            aliasName = "Date Created",
            columnName = ActivityCoreAttributes.creationDate.property.columnName(),
            id = Sequence.nextValStr,
            description = "Date Created",
            formdefinition = formDefinitionId,
            sortOrder = 1,
            referenceDataTable = "creationDate",
            visibility = false,
        ),
        newAttributeDefinition(
            aliasName = "Search In",
            columnName = ActivityCoreAttributes.searchIn.property.columnName(),
            id = Sequence.nextValStr,
            formdefinition = formDefinitionId,
            config = json.encodeToString(
                AttributeDefinitionData.Config(
                    editDisabled = true,
                    in_filter = true,
                    in_filter_id = "IN_MY_COURT",
                ),
            ),
            description = "Search In",
            allowMultiSelect = true,
            sortOrder = 1,
            referenceDataTable = "search_in_filter",
            visibility = false,
        ),
    )
}

/**
 * Each call creates a form definition with a new id; the list, sort and filter configs are shared
 * constants.
 */
fun newFormDefinition() = FormDefinition(
    _id = Sequence.nextValStr,
    description = "DPD WorkflowType",
    maplayer_id = null,
    postload = null,
    presave = null,
    cloneable = null,
    onattributechanged = null,
    name = "DPD WorkflowType",
    datadeletable = null,
    externalid = null,
    form_type = null,
    card_config = ActivityCardConfig.config,
    sort_config = ActivitySortConfig.config,
    filter_config = ActivityFilterConfig.config,
    attachment_config = null,
    scoring_enabled = null,
    bulk_data = null,
    tilt_tolerance = null,
    accuracy_tolerance = null,
    disable_digitization = null,
    display_attribute = null,
    geometryType = null,
    version = null,
)

/**
 * The match against actionId is exact and case-sensitive.
 */
fun WorkflowAction.isExcluded(isFormAction: Boolean): Boolean {
    return setOf(
        "Forward",
        "Delegate",
        "Override",
        "Copy",
        "Attach",
        "Comment",
        "Save",
        "Reply",
        "Delegated",
        "Delete",
    ).let {
        // "RequestComment" is hidden only for form actions; for process actions it stays
        // available.
        if (isFormAction) it + "RequestComment" else it
    }.contains(actionId)
}

fun WorkflowInstanceDetails.ensureSectionHeadersAreNotEmpty() {
    // Main sections get the main-section default; the optional other sections get the generic
    // default.
    mainSections.forEach { mainSection ->
        mainSection.ensureHeaderTextIsNotEmpty(true)
    }
    sections?.forEach { section ->
        section.ensureHeaderTextIsNotEmpty(false)
    }
}

fun WorkflowCustomSection.ensureHeaderTextIsNotEmpty(
    isMainSection: Boolean = true,
) {
    // Only null or empty headers are replaced; a header of only spaces is kept. This changes the
    // section in place.
    if (headerText.isNullOrEmpty()) {
        headerText = if (isMainSection) {
            text(SharedRes.strings.dpd_workflow_main_section_attribute_display_group_description)
        } else {
            text(SharedRes.strings.dpd_workflow_default_attribute_display_group_description)
        }
    }
}

/**
 * A file from the server is stored as an attachment that is already complete and synced. It gets a
 * new local id from Sequence on each call.
 */
fun EbFile.toAttachment(
    domainItemExternalId: Long,
) = Attachment(
    Sequence.nextVal,
    objectId,
    "EB",
    domainItemExternalId,
    null,
    1L,
    description,
    "COMPLETE",
    AttachmentSyncStatus.SYNCED.ordinalValue,
    null,
    null,
)

/**
 * The mime type is null when the extension is null and "" when the extension is unknown.
 * lastModifiedDate is read as UTC wall time before it is converted to epoch milliseconds.
 */
fun EbFile.toTablesFile(): tables.File {
    val mimetype = extension?.let { convertExtensionToMimeType(it) }
    return tables.File(
        mimetype,
        AttachmentSyncStatus.SYNCED.ordinalValue,
        if (extension.isNullOrEmpty()) name else excludeExtension(name),
        parentFolderId,
        projectId,
        objectId,
        name,
        size,
        extension,
        AttachmentSyncStatus.SYNCED.ordinalValue,
        AttachmentSyncStatus.SYNCED.ordinalValue,
        lastModifiedDate.toInstant(TimeZone.UTC).toEpochMilliseconds(),
        null,
        description,
    )
}

/**
 * Because the check is i > 0, a name with a leading dot only (".env") or with no dot is returned
 * whole. Only the last extension is removed: "report.final.pdf" gives "report.final".
 */
@JvmName("excludeExtensionOf")
fun String.excludeExtension(): String = excludeExtension(this)

fun excludeExtension(fileName: String): String {
    val i = fileName.lastIndexOf('.')
    var result = fileName
    if (i > 0) {
        result = fileName.substring(0, i)
    }
    return result
}

/**
 * The map is rebuilt on each call. An unknown extension yields "" rather than null, so callers
 * cannot tell it apart from a match by nullness. "doc" and "docx" both map to the same type.
 */
@JvmName("convertExtensionToMimeTypeOf")
fun String.convertExtensionToMimeType(): String = convertExtensionToMimeType(this)

fun convertExtensionToMimeType(extension: String): String {
    val typeMap = mapOf(
        "txt" to "text/plain",
        "pdf" to "application/pdf",
        "doc" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xls" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "ppt" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "bmp" to "image/bmp",
        "bmpf" to "image/bmp",
        "ico" to "image/x-icon",
        "gif" to "image/gif",
        "tif" to "image/tiff",
        "tiff" to "image/tiff",
        "cur" to "image/x-cursor",
        "xbm" to "image/x-xbitmap",
        "mp4" to "video/mp4",
        "mp3" to "audio/mpeg",
        "wav" to "audio/x-wav",
    )
    // Lowercasing makes the lookup case-insensitive, e.g. "PDF" resolves the same as "pdf".
    val lowerCaseExt = extension.lowercase()
    return typeMap[lowerCaseExt] ?: ""
}

/**
 * The group id comes from sectionId, so the same section always maps to the same group id. A null
 * header falls back to the main-section text, while an empty header is kept as is.
 */
fun WorkflowCustomSection.toDisplayGroup(formDefinitionId: String, sortOrder: Long) = AttributeDisplayGroup(
    _id = this.sectionId.guidFormat(),
    description = this.headerText ?: text(SharedRes.strings.dpd_workflow_main_section_attribute_display_group_description),
    sortorder = sortOrder,
    formdefinition = formDefinitionId,
    displayAsTab = true,
)

fun WorkflowInstanceField.toAttributeDefinition(
    displayGroupId: String?,
    formDefinitionId: String,
    isEditable: Boolean,
    parentId: String? = null,
    config: AttributeDefinitionData.Config? = null,
    defaultValueOverride: String? = null,
): AttributeDefinition {
    // An attribute may hang under a parent attribute or sit in a display group, never both;
    // passing both throws IllegalArgumentException before anything is built.
    require(parentId == null || displayGroupId == null)
    // The id joins fieldId, formDefinitionId and parentId as strings, so a null parent becomes the
    // text "null" (e.g. "F1" + "42" + null gives "F142null"). The same field therefore gets a
    // different id under each form and under each parent.
    return AttributeDefinition(
        active = true,
        aliasName = modifyLabel(),
        allowMultiSelect = allowsMultiSelect(),
        attributeDisplayGroup = displayGroupId,
        cloneable = false,
        columnName = fieldId,
        config = json.encodeToString(config),
        defaultValue = defaultValueOverride ?: defaultValue,
        dependentChanged = null,
        description = description,
        editable = isEditable,
        editableInEditMode = isEditable,
        formdefinition = formDefinitionId,
        id = fieldId + formDefinitionId + parentId,
        length = 0,
        mandatory = isRequired,
        mapService = null,
        parent = parentId,
        parseValueRegex = null,
        referenceDataTable = fieldId.takeIf { hasReferenceDataTable() },
        serverControlled = false,
        sortOrder = -Sequence.nextVal,
        supported = true,
        type = getAttributeDefinitionType(),
        version = 0L,
        visibility = true,
        weighting = null,
        standout = false,
        instructions = textAbove,
        script = null,
    )
}

/**
 * This gives the same result as isMultiSelect; change both together.
 */
fun WorkflowInstanceField.allowsMultiSelect() = inputType == FieldType.MULTI_SELECT || inputType == FieldType.CHECK

fun WorkflowInstanceField.getAttributeDefinitionType(): String {
    // This fieldId check runs before inputType, so this folder field becomes FieldTypeFolder
    // whatever its input type.
    return if (fieldId == "RequestCommentExternalAttachFolder") {
        "FieldTypeFolder"
    } else when (inputType) {
        FieldType.STRING -> "FieldTypeString"
        FieldType.INTEGER -> "FieldTypeInteger"
        FieldType.DECIMAL -> "FieldTypeDouble"
        FieldType.DATE -> "FieldTypeDateOnly"
        FieldType.DATETIME -> "FieldTypeDate"
        FieldType.TIME -> "FieldTypeTimestampSignature"
        FieldType.FILE -> "FieldTypeFile"
        FieldType.DESCRIPTION -> "FieldTypeString"
        FieldType.SELECT,
        FieldType.MULTI_SELECT,
        FieldType.RADIO_LIST,
        FieldType.CHECK,
        FieldType.PROJECT,
        FieldType.ACCOUNT_USER,
        FieldType.ROLE_USER,
        FieldType.ROLE_PROJECT_USER,
        FieldType.PROJECT_USER,
        FieldType.COMPANY,
        FieldType.PROJECT_COMPANY,
        FieldType.PROCESS_LOOKUP,
        -> "FieldTypeStringArray"
        FieldType.TEXT -> "FieldTypeString"
        FieldType.FOLDER -> "FieldTypeString"
        FieldType.QIMLOCATION -> "FieldTypeString"
        FieldType.CURRENCY -> "FieldTypeString"
        FieldType.RICHTEXT -> "FieldTypeRichText"
        FieldType.LINK -> "FieldTypeExternalUrl"
        FieldType.COST_LINE_ITEMS -> "FieldTypeCostLineItemsList"

        else -> {
            "FieldTypeString"
        }
    }
}

/**
 * This list must stay the same as the FieldTypeStringArray branch in getAttributeDefinitionType.
 * When it returns true, fieldId is used as the reference data table name.
 */
fun WorkflowInstanceField.hasReferenceDataTable() = when (inputType) {
    FieldType.SELECT,
    FieldType.MULTI_SELECT,
    FieldType.RADIO_LIST,
    FieldType.CHECK,
    FieldType.PROJECT,
    FieldType.ACCOUNT_USER,
    FieldType.ROLE_USER,
    FieldType.ROLE_PROJECT_USER,
    FieldType.PROJECT_USER,
    FieldType.COMPANY,
    FieldType.PROJECT_COMPANY,
    FieldType.PROCESS_LOOKUP,
    -> true

    else -> false
}

/**
 * The action-field names match by prefix, so any fieldId that starts with "CC" or "SendTo" counts
 * as a lookup. SELECT, MULTI_SELECT, RADIO_LIST and CHECK are lookups only when their name
 * matches.
 */
fun WorkflowInstanceField.isLookupField(): Boolean {
    val multiSelectLookupActionFields = listOf(
        "AddActor",
        "AddNonActors",
        "RequestCommentUsers",
        "RequestCommentContacts",
        "SendTo",
        "CC",
    )

    return when {
        // The name check runs first, so a matching fieldId is a lookup whatever its inputType.
        multiSelectLookupActionFields.any { fieldId.startsWith(it) } -> true
        else -> when (inputType) {
            FieldType.PROJECT,
            FieldType.ACCOUNT_USER,
            FieldType.ROLE_USER,
            FieldType.ROLE_PROJECT_USER,
            FieldType.PROJECT_USER,
            FieldType.COMPANY,
            FieldType.PROJECT_COMPANY,
            FieldType.PROCESS_LOOKUP,
            -> true

            else -> false
        }
    }
}

fun WorkflowInstanceField.isMultiSelect() = when (inputType) {
    FieldType.MULTI_SELECT,
    FieldType.CHECK,
    -> true

    else -> false
}

/**
 * This mapping does not reverse getAttributeDefinitionType. DATETIME is stored as FieldTypeDate
 * but comes back as DATE. FieldTypeFolder comes back as FILE, and every string-array type comes
 * back as MULTI_SELECT.
 */
fun com.welvavex.data.repository.domainitem.FieldType.toInputType() = when (this) {
    com.welvavex.data.repository.domainitem.FieldType.FieldTypeString -> FieldType.STRING
    com.welvavex.data.repository.domainitem.FieldType.FieldTypeStringArray -> FieldType.MULTI_SELECT
    com.welvavex.data.repository.domainitem.FieldType.FieldTypeInteger -> FieldType.INTEGER
    com.welvavex.data.repository.domainitem.FieldType.FieldTypeRichText -> FieldType.RICHTEXT
    com.welvavex.data.repository.domainitem.FieldType.FieldTypeDouble -> FieldType.DECIMAL
    com.welvavex.data.repository.domainitem.FieldType.FieldTypeDate -> FieldType.DATE
    com.welvavex.data.repository.domainitem.FieldType.FieldTypeDateOnly -> FieldType.DATE
    com.welvavex.data.repository.domainitem.FieldType.FieldTypeTimestampSignature -> FieldType.TIME
    com.welvavex.data.repository.domainitem.FieldType.FieldTypeFile -> FieldType.FILE
    com.welvavex.data.repository.domainitem.FieldType.FieldTypeFolder -> FieldType.FILE
    else -> FieldType.STRING
}

/**
 * The fixed fieldId relabels are checked before the weather check, so they win even when the label
 * names a weather field.
 */
private fun WorkflowInstanceField.modifyLabel(): String {
    return when {
        fieldId == "RequestCommentUsers" -> "Add Internal User"
        fieldId == "RequestCommentContacts" -> "Add External User Via Contacts"
        isWeatherField(label) -> modifyWeatherLabel()

        else -> label
    }
}

/**
 * Unit variants share one label, e.g. TemperatureF and TemperatureC both show the temperature
 * text. Sub-types not listed here keep the server label.
 */
private fun WorkflowInstanceField.modifyWeatherLabel(): String {
    return when (getSubWeatherType(label)) {
        WeatherFieldType.LocationCityState -> text(SharedRes.strings.weather_location)
        WeatherFieldType.Condition -> text(SharedRes.strings.weather_condition)
        WeatherFieldType.Humidity -> text(SharedRes.strings.weather_humidity)
        WeatherFieldType.PrecipitationInches,
        WeatherFieldType.PrecipitationMM,
        WeatherFieldType.PrecipitationPercent,
        -> text(SharedRes.strings.weather_precipitation)

        WeatherFieldType.TemperatureF,
        WeatherFieldType.TemperatureC,
        -> text(SharedRes.strings.weather_temperature)

        WeatherFieldType.TemperatureHighLowF,
        WeatherFieldType.TemperatureHighLowC,
        -> text(SharedRes.strings.weather_low_high)

        WeatherFieldType.WindDirection -> text(SharedRes.strings.weather_wind_direction)
        WeatherFieldType.WindSpeedMPH,
        WeatherFieldType.WindSpeedKPH,
        -> text(SharedRes.strings.weather_wind_speed)

        else -> label
    }
}

fun WorkflowAction.modifyActionId(isFormAction: Boolean): String {
    val actionsWithUniqueLayouts = listOf("RequestComment")
    // Only "RequestComment" gets a suffix, so its form and process variants become separate
    // actions, e.g. "RequestComment---Form" and "RequestComment---Process". All other ids pass
    // through unchanged.
    return if (!actionsWithUniqueLayouts.contains(actionId)) {
        actionId
    } else {
        "$actionId---${if (isFormAction) "Form" else "Process"}"
    }
}

fun WorkflowAction.toAction(
    sortOrder: Int,
    isFormAction: Boolean,
    toStart: Boolean
) = Action(
    _id = modifyActionId(isFormAction),
    description = actionName,
    tostatus_id = if (toStart) {
        // toStart chooses the "create" wording for the pending label instead of the plain
        // pending-sync wording.
        text(SharedRes.strings.pending_sync_status_create)
    } else {
        text(SharedRes.strings.pending_sync_status)
    },
    singleformonly = true,
    requiresSignature = requiresDocumentSignature,
    scriptchain = null,
    actiontype = if (actionSections.any { actionSection ->
            actionSection.fields?.any {
                // An action whose sections contain a field with id "ActionPassword" is marked
                // "Unsupported". A section with null fields counts as having no such field.
                listOf("ActionPassword").contains(it.fieldId)
            } ?: false
        }
    ) {
        "Unsupported"
    } else {
        null
    },
    sortorder = sortOrder.toLong(),
    filter = null,
    skipValidation = skipValidation,
    requiresInternet = true,
    canApplyOnCreate = toStart,
)

/**
 * A null commentDate leaves both the column timestamp and "comment_date" null. Each call draws a
 * new local id from Sequence.
 */
fun WorkflowInstanceComment.toDomainItem(commentDomainItemTypeId: String) = DomainItem(
    userID,
    Sequence.nextVal,
    -1L,
    null,
    commentID,
    commentDomainItemTypeId,
    text(SharedRes.strings.dpd_workflow_comment_domain_item_displayname),
    null,
    null,
    null,
    null,
    null,
    commentDate?.toInstant(TimeZone.UTC)?.toEpochMilliseconds(),
    userID,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    true,
    ValuesJson(
        buildJsonObject {
            put("comment_text", text)
            put("comment_id", commentID)
            put("comment_username", fullNameAndCompany)
            put("comment_date", commentDate?.toInstant(TimeZone.UTC)?.toEpochMilliseconds())
            put("comment_isPrivate", isPrivate)
        }.toMutableMap(),
    ),
    null,
    text(SharedRes.strings.dpd_workflow_comment_domain_item_displayname),
    null,
    null,
    "COMPLETE",
    DPDDomainItemClassification.WORKFLOW_COMMENTS.domainItemClassificationString,
    null,
    null,
    null,
    null,
    "SYNCED",
    null,
)

/**
 * With shouldModifyName the name includes the prefix, e.g. name "Inspections" and prefix "INS"
 * give "Inspections (INS)". The unique id depends on projectId, which defaults to "".
 */
fun WorkflowType.toDomainClassification(
    formDefinitionId: String? = null,
    canCreate: Boolean = true,
    projectId: String = "",
    shouldModifyName: Boolean = false,
): DomainItemClassification =
    DomainItemClassification(
        if (shouldModifyName) "$name ($prefix)" else name,
        formDefinitionId,
        null,
        uniqueId(projectId),
        canCreate,
        null,
        prefix,
        null,
        null,
        prefix,
        QuickActionsDomainItemConfig.buildConfig(
            gisEnabled = isGisEnabled,
            canCreate = canCreate,
            isForm = workflowModuleType == ModuleType.FORM,
        ),
        false,
    )

fun newAttributeDefinition(
    aliasName: String? = null,
    allowMultiSelect: Boolean = false,
    attributeDisplayGroup: String? = null,
    cloneable: Boolean = false,
    columnName: String = "",
    config: String? = null,
    defaultValue: String? = null,
    dependentChanged: String? = null,
    description: String? = null,
    editable: Boolean = false,
    editableInEditMode: Boolean = false,
    formdefinition: String,
    id: String,
    length: Long = 0,
    mandatory: Boolean = false,
    mapService: String? = null,
    parent: String? = null,
    parseValueRegex: String? = null,
    referenceDataTable: String? = null,
    serverControlled: Boolean = false,
    sortOrder: Long = 1,
    supported: Boolean = true,
    type: String = "FieldTypeString",
    version: Long? = 1L,
    visibility: Boolean = true,
    active: Boolean = true,
    weighting: Double? = null,
    instructions: String? = null,
    standout: Boolean = false,
): AttributeDefinition {
    // Same rule as toAttributeDefinition: a parent and a display group cannot both be set, or this
    // throws.
    require(parent == null || attributeDisplayGroup == null)
    return AttributeDefinition(
        aliasName = aliasName,
        allowMultiSelect = allowMultiSelect,
        attributeDisplayGroup = attributeDisplayGroup,
        cloneable = cloneable,
        columnName = columnName,
        config = config,
        defaultValue = defaultValue,
        dependentChanged = dependentChanged,
        description = description,
        editable = editable,
        editableInEditMode = editableInEditMode,
        formdefinition = formdefinition,
        id = id,
        length = length,
        mandatory = mandatory,
        mapService = mapService,
        parent = parent,
        parseValueRegex = parseValueRegex,
        referenceDataTable = referenceDataTable,
        serverControlled = serverControlled,
        sortOrder = sortOrder,
        supported = supported,
        type = type,
        version = version,
        visibility = visibility,
        active = active,
        weighting = weighting,
        instructions = instructions,
        standout = standout,
        script = null,
    )
}


/**
 * This builds one map service, one overlay layer and one layer selection per module
 * classification. An empty list still builds the service and layer, with no selections.
 */
fun createMapLayers(
    domainClassificationIds: List<Module_DomainItemClassification>,
): EbuilderMapLayerInfo {
    val mapServiceDescription = text(SharedRes.strings.activity_map_service_description)
    val mapServiceId = EbuilderMapLayerInfo.activityMapServiceId
    val mapService = MapService(
        mapServiceId,
        0L,
        true,
        mapServiceDescription,
        "",
        "",
        "",
        "",
        null,
        toLong(false),
        toLong(false),
    )
    val mapLayerId = EbuilderMapLayerInfo.activityMapLayerId
    val mapLayerAlias = text(SharedRes.strings.activity)
    // The layer points to the service through external_id = mapServiceId; both ids are fixed
    // constants.
    val mapLayer = MapLayer(
        _id = mapLayerId,
        mapservice = mapServiceId,
        gisLayerName = mapLayerAlias,
        featuretype = "WorkOrderDetail",
        layerindex = 0L,
        layertype = "Overlay",
        viewable = toLong(true),
        entitytype = "",
        workorderasset = toLong(true),
        identitycolumn = "objectid",
        sortorder = 1L,
        searchdefinitionjson = "",
        opacity = 1.0,
        popupinfojson = "",
        spatialreference = null,
        online = toLong(false),
        webmapitemid = null,
        webmapid = null,
        webmaptitle = null,
    )
    // Each selection links to the single layer through mapLayerId and takes its classification id
    // from application_id.
    val layerSelections = domainClassificationIds.map { domainClassification ->
        MapLayerSelection(
            id = Sequence.nextValStr,
            active = toLong(true),
            version = 0L,
            description = text(SharedRes.strings.activities),
            application_id = domainClassification.application_id,
            maplayer_id = mapLayerId,
            selected = toLong(true),
            searchable = toLong(true),
            searchselected = toLong(false),
            recordertype = "",
            downloadinterval = 0L,
            childasset = toLong(false),
            layerdefinitionjson = "",
            opacity = 1.0,
            extentjson = null,
            popupinfojson = "",
        )
    }
    return EbuilderMapLayerInfo(
        mapService = mapService,
        mapLayer = mapLayer,
        mapLayerSelections = layerSelections,
    )
}
