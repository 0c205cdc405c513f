package com.welvavex.data.sync.forms

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.Sequence
import com.welvavex.data.WorkDatabaseUtil
import com.welvavex.data.repository.FormDefinitionUtilInterface
import com.welvavex.data.repository.attributedefinition.toAttributeDefinitionData
import com.welvavex.data.repository.domainitem.Status
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.domainitem.mainDomainItem
import com.welvavex.data.sync.cityworkssync.FORMS_RELATED_ITEM_TYPE
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.BaseApiResponse
import com.welvavex.kmp.pelnetix.api.models.attachment.FormAttachmentPayload
import com.welvavex.kmp.pelnetix.api.models.attachment.FormAttachmentResponse
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.smartforms.SmartFormsServiceInterface
import com.welvavex.unity.api.model.PostFormResponse
import com.welvavex.work.WorkDatabase
import io.ktor.utils.io.ByteReadChannel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import tables.DomainItem

interface SmartFormsDomainItemUtilInterface {
    /**
     * Function is used to find Forms type Domain items from the local database
     * @return List of Forms type Domain items
     */
    fun findAllFormDomainItems(): List<DomainItem>

    /**
     * Function is used to convert Forms to Domain items
     * @param formsResponse list of Forms
     * @return List of Domain items which are converted from Forms
     */
    fun convertFormsToDomainItems(formsResponse: List<PostFormResponse>) : List<DomainItem>

    /**
     * Function is used to delete domain items if they are not already exists in Local db using relation type and remote domain items ids
     * @param formDomainItemsIds list of forms domain items ids that received from remote
     */
    fun validateAndRemoveFormDomainItems(formDomainItemsIds: List<String>)

    /**
     * Download Attachment for FormId
     * @param fileGlobalId form global file id
     * @return ByteReadChannel
     */
    suspend fun downloadAttachments(fileGlobalId: String): ByteReadChannel?

    /*
    Create an attachment metadata for a form
    @param payload FormAttachmentPayload containing the metadata of the attachment
    @return FormAttachmentResponse containing the created attachment metadata
    */
    suspend fun createFormAttachment(payload: FormAttachmentPayload): FormAttachmentResponse?

    /**
     * Update an attachment metadata for a form
     * @param id ID of the attachment to be updated
     * @param payload FormAttachmentPayload containing the updated metadata of the attachment
     * @return FormAttachmentResponse containing the updated attachment metadata
     */
    suspend fun updateFormAttachment(id: String, payload: FormAttachmentPayload): FormAttachmentResponse?

    /**
     * Upload an attachment file to the server
     * @param formAttachmentResponse The attachment metadata response containing the id of the attachment
     * @param fileReadChannel The file input stream to be uploaded
     * @param fileSize The size of the file to be uploaded
     * @param fileFormat The format of the file to be uploaded
     * @param type The type of the attachment to be uploaded
     * @return ByteReadChannel containing the response from the upload request, or null if an error occurred
     */
    suspend fun uploadAttachment(
        formAttachmentResponse: FormAttachmentResponse,
        fileReadChannel: ByteReadChannel,
        fileSize: String,
        fileFormat: String,
        type: String
    ): ByteReadChannel?

    /**
     * Delete an attachment from the server
     * @param attachmentId The ID of the attachment to be deleted
     * @return BaseApiResponse containing the response from the deletion request, or null if an error occurred
     */
    suspend fun deleteAttachment(attachmentId: String): BaseApiResponse?
}

/**
 * This is a Utility class for Smart Forms Attachments
 **/
class SmartFormsDomainItemUtil(
    val credentialsService: CredentialsServiceInterface,
    val smartFormsServiceInterface: SmartFormsServiceInterface,
    val formDefinitionUtil: FormDefinitionUtilInterface
) : DbClient, SmartFormsDomainItemUtilInterface {
    private val configDatabase: ConfigDatabase by injectDB()
    private val workDatabase: WorkDatabase by injectDB()

    override fun findAllFormDomainItems(): List<DomainItem> {
        // Only COMPLETE items of the forms related item type are returned.
        return workDatabase.domainItemQueries.findByRelatedItemTypeAndStatus(
            relateditemtype = FORMS_RELATED_ITEM_TYPE,
            status = Status.COMPLETE.toString()
        ).executeAsList()
    }

    /**
     * Function is used to convert Forms to Domain items
     * @param formsResponse list of Forms
     * @return List of Domain items which are converted from Forms
     */
    override fun convertFormsToDomainItems(formsResponse: List<PostFormResponse>): List<DomainItem> {
        info("Converting Forms to domain items, total Forms : ${formsResponse.size}")
        val newDomainItems = mutableListOf<DomainItem>()
        val userId = credentialsService.getUserId()
        // Read once for the whole batch instead of once per form.
        val localFormDomainItems = workDatabase.domainItemQueries.findByRelatedItemTypeAndStatus(
            relateditemtype = FORMS_RELATED_ITEM_TYPE,
            status = Status.COMPLETE.toString()
        ).executeAsList()
        formsResponse.forEach { formResponse ->
            val externalDomainItemId = formResponse.id
            val formDefinitionId = formResponse.formDefinitionId

            // Check if there's an existing form domain item locally; if so, use its internal ID, otherwise generate a new one
            val internalId = localFormDomainItems.find {
                it.externaldomainitemid == externalDomainItemId
            }?.internalid ?: Sequence.getNextVal()

            val domainItemType = DatabaseUtil.safeExecuteAsOneOrNull(
                configDatabase.domainItemTypeQueries.getDomainItemTypeByFormDefinitionId(formDefinitionId)
            )
            val domainItemTypeId = domainItemType?._id
            val formDefinition = DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.formDefinitionQueries.getById(formDefinitionId))
            val displayAttributeColumnName = formDefinition?.display_attribute
            // The form ID is the display name when the definition is missing or has no display
            // attribute.
            val displayName = if (displayAttributeColumnName.isNullOrEmpty()) {
                formResponse.id
            } else {
                val generatedDisplayName = formDefinitionUtil.getDisplayName(
                    displayAttributeColumnName,
                    formResponse.values,
                    formDefinition
                )
                // A blank generated name also falls back to the form ID.
                generatedDisplayName.ifBlank { formResponse.id }
            }

            val values = formResponse.values.toMutableMap()
            // Falls back to the unconverted values when convert returns null. When definitions
            // exist, keys without a definition are not carried over.
            val newValues = convert(values, domainItemType?.formdefinition) ?: values
            val newDomainItem = mainDomainItem(
                internalid = internalId,
                0L,
                domainitemtype_id = domainItemTypeId.orEmpty(),
                domainitemstatus_id = Status.COMPLETE.name,
                false,
                status = Status.COMPLETE.name,
                sync_status = "SYNCED",
                user_id = userId,
                externaldomainitemid = formResponse.id,
                assignedtouser_id = userId,
                externalid = formResponse.id,
                values_json = ValuesJson(newValues as? MutableMap<String?, JsonElement?>),
                displayname = displayName,
                server_id = formResponse.id,
                relateditemtype = FORMS_RELATED_ITEM_TYPE,
                requires_user_action = true
            )
            newDomainItems.add(newDomainItem)
        }
        return newDomainItems
    }
    
    /**
     * Re-types raw form values using the attribute definitions of formDefinitionId. The result
     * holds only keys that have a definition and a non-null getValue result; every other key is
     * dropped. Returns null when there is no definition ID or no definitions, so the caller can
     * fall back to the raw values.
     */
    fun convert(values: Map<String, JsonElement>, formDefinitionId: String?): Map<String, JsonElement>? {
        if (formDefinitionId.isNullOrEmpty()) {
            errorLog("Form Definition ID is null or empty. Could not Convert the map of JsonElement values based on their attribute definitions")
            return null
        }

        val attributeDefinitions = configDatabase
            .attributeDefinitionQueries
            .findByFormDefinitionId(formDefinitionId)
            .executeAsList()
            .map { it.toAttributeDefinitionData() }
            .associateBy { it.columnName }

        // No definitions means nothing could be matched; null tells the caller to keep the
        // original values.
        if (attributeDefinitions.isEmpty()) {
            errorLog("Attribute definitions for form definition ID $formDefinitionId are null or empty.")
            return null
        }

        return buildMap {
            values.forEach { (key, value: JsonElement) ->
                val attributeDefinition = attributeDefinitions[key]
                attributeDefinition?.let { attribute ->
                    val newValue = value.getValue()
                    newValue?.let {
                        val abstractValue = attribute
                            .baseAbstractType
                            .fromSyncObject(attribute, it)
                        put(key, JsonPrimitive(abstractValue))
                    }
                }
            }
        }
    }
    /**
     * Turns a JsonElement into a plain Kotlin value for fromSyncObject. Objects and arrays come
     * back as their JSON text, and null means the value should be omitted.
     */
    fun JsonElement.getValue(): Any? {
        return when (this) {
            is JsonNull -> ""
            is JsonObject, is JsonArray -> toString()
            is JsonPrimitive -> {
                when {
                    this.isString -> {
                        val contentResponse = this.content
                        // String values "[]" or "\"[]\"" count as an empty list and yield null, so
                        // convert leaves that key out of its result entirely.
                        if (contentResponse == "[]" || contentResponse == "\"[]\"") {
                            null
                        } else {
                            this.content
                        }
                    }
                    // Long is tried before double so whole numbers stay Long; "1.5" fails
                    // longOrNull and becomes a Double. Quoted numbers never get here because
                    // isString is checked first.
                    this.longOrNull != null -> this.long
                    this.doubleOrNull != null -> this.double
                    this.booleanOrNull != null -> this.boolean
                    else -> this.content
                }
            }
        }
    }

    /**
     * Function is used to delete all domain items except the ids that are received from remote
     */
    override fun validateAndRemoveFormDomainItems(formDomainItemsIds: List<String>) {
        val localFormDomainItems = findAllFormDomainItems()
        val localFormDomainItemsIds = localFormDomainItems
            .filter { it.sync_status != "UNSYNCED" }
            .mapNotNull { it.externaldomainitemid }
        // An empty remote list deletes every synced local form, not none of them.
        val deletableFormDomainItemsIds = if (formDomainItemsIds.isEmpty()) { // delete all domain items except unsynced
            localFormDomainItemsIds
        } else {
            // Keeps only the local external IDs that the remote list no longer contains.
            localFormDomainItemsIds - formDomainItemsIds
        }

        // Skips the child queries and the delete call when nothing is stale.
        if (deletableFormDomainItemsIds.isNotEmpty()) {
            val deletableParentIds = localFormDomainItems
                .filter { it.externaldomainitemid in deletableFormDomainItemsIds }
                .map { it.internalid }

            // Each parent's deletable activity children are gathered and listed ahead of the
            // parent, so the whole tree goes in one call.
            val deletableIds = deletableParentIds.flatMap { parentId ->
                val childIds = workDatabase.domainItemQueries
                    .findDeletableActivityChildIdsByParent(parentId)
                    .executeAsList()
                childIds + parentId
            }

            with(WorkDatabaseUtil) { workDatabase.deleteDomainItemTree(
                ids = deletableIds,
                status = Status.COMPLETE
            ) }
        }
    }

    override suspend fun downloadAttachments(fileGlobalId: String): ByteReadChannel? {
        info("Downloading smart form attachment for fileGlobalId: $fileGlobalId")

        val attachmentMetadataResponse = smartFormsServiceInterface.downloadAttachmentMetadata(fileGlobalId)
            .onFailure { error ->
                errorLog("Failed to download attachment metadata for fileGlobalId: $fileGlobalId. Error: ${error.message}")
                // onFailure is inline, so this return exits downloadAttachments itself; getOrThrow
                // is only reached on success and never throws here.
                return null
            }
            .getOrThrow()

        val downloadFormAttachmentMetadata = attachmentMetadataResponse

        val downloadUrl = downloadFormAttachmentMetadata.url
        // An empty URL ends the download here with null, before any file request is made.
        if (downloadUrl.isEmpty()) {
            errorLog("Download URL is null or empty for fileGlobalId: $fileGlobalId")
            return null
        }

        // As with the metadata call, a failure returns null from this function through the inline
        // onFailure.
        return smartFormsServiceInterface.downloadAttachmentFile(downloadUrl)
            .onFailure { error ->
                errorLog("Failed to download attachment file from URL: $downloadUrl. Error: ${error.message}")
                return null
            }
            .getOrThrow()
    }

    override suspend fun createFormAttachment(payload: FormAttachmentPayload): FormAttachmentResponse? {
        // Failures become null without being logged, unlike the download, upload and delete paths.
        val response = smartFormsServiceInterface.createFormAttachment(payload).getOrNull()
        return response
    }

    override suspend fun updateFormAttachment(
        id: String,
        payload: FormAttachmentPayload
    ): FormAttachmentResponse? {
        val response = smartFormsServiceInterface.updateFormAttachment(id, payload).getOrNull()
        return response
    }

    override suspend fun uploadAttachment(
        formAttachmentResponse: FormAttachmentResponse,
        fileReadChannel: ByteReadChannel,
        fileSize: String,
        fileFormat: String,
        type: String
    ): ByteReadChannel? {
        // Two requests: the first gets an upload URL for the attachment, the second sends the file
        // to that URL. A failure in either returns null from uploadAttachment, and the file is
        // only sent once a URL is available.
        smartFormsServiceInterface.getUploadUrl(
            formAttachmentResponse = formAttachmentResponse,
            fileFormat = fileFormat
        ).onFailure { error ->
            errorLog("Failed to get upload URL for attachmentId: ${formAttachmentResponse.id}. Error: ${error.message}")
            return null
        }.getOrThrow().let { getUploadUrlResponse ->
            return smartFormsServiceInterface.uploadAttachmentFile(
                getUploadUrlResponse.url,
                fileReadChannel,
                fileSize,
                fileFormat
            ).onFailure { error ->
                errorLog("Failed to upload attachment file to URL: ${getUploadUrlResponse.url}. Error: ${error.message}")
                return null
            }.getOrThrow()
        }
    }

    /**
     * A failed delete is logged and gives null; a success returns the service response unchanged.
     */
    override suspend fun deleteAttachment(attachmentId: String): BaseApiResponse? {
        return smartFormsServiceInterface.deleteAttachment(attachmentId).onFailure { error ->
            errorLog("Failed to delete attachment with id $attachmentId. Error: ${error.message}")
            return null
        }.getOrThrow()
    }
}
