/*
 * Wraps a Ktorfit-generated SmartFormsApi for form definitions, forms, attachments and
 * organisation lookups; each call logs any exception and then returns null or a failed Result
 * instead of throwing. On construction it starts two IO coroutines. One follows the SMARTFORMS_URL
 * global parameter in the config database and stores it as the base URL. The other collects
 * directory URL info into a collector that is given this service. The API helper and the Ktorfit
 * instances are built through MappingOf from a key of URL, tenant, username and session id. Until
 * a URL arrives, baseUrl is empty.
 */
package com.welvavex.smartforms

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.MappingOf
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.di.ServiceMappingKey
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.BaseApiResponse
import com.welvavex.kmp.pelnetix.api.models.attachment.DownloadFormAttachmentMetadata
import com.welvavex.kmp.pelnetix.api.models.attachment.FormAttachmentData
import com.welvavex.kmp.pelnetix.api.models.attachment.FormAttachmentPayload
import com.welvavex.kmp.pelnetix.api.models.attachment.FormAttachmentResponse
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.core.credentials.TokenHelperInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.unity.api.model.AttributeDefinition
import com.welvavex.unity.api.model.DomainDefinition
import com.welvavex.unity.api.model.FormDefinitionAssociations
import com.welvavex.unity.api.model.FormDefinitionResponse
import com.welvavex.unity.api.model.OrganisationInfo
import com.welvavex.unity.api.model.PostFormRequest
import com.welvavex.unity.api.model.PostFormResponse
import com.welvavex.unity.api.model.SearchFormsRequest
import com.welvavex.unity.api.model.UnityNodeAPIResponse
import com.welvavex.unity.api.util.LoginPayload
import de.jensklingenberg.ktorfit.ktorfit
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Both credential collaborators may be null; a null credentialsService gives an empty session id
 * in every mapping key.
 */
class SmartFormsService(
    credentialsService: CredentialsServiceInterface? = null,
    tokenHelper: TokenHelperInterface? = null,
    val globalDataRepositoryInterface: GlobalDataRepositoryInterface,
) : SmartFormsServiceInterface,
    DbClient {

    private val configDatabase: ConfigDatabase by injectDB()
    /**
     * This scope is not tied to any caller, so the two collectors started in init run
     * independently of the request methods.
     */
    private val smartFormsScope = CoroutineScope(Dispatchers.IO)

    var smartFormsBaseUrl = ""
        set(value) {
            field = if (value.isNotEmpty()) {
                if (!value.endsWith("/")) ("$value/") else value
            } else {
                ""
            }
        }

    /**
     * A JVM system property, when present, takes precedence over the built-in default attachment
     * URL.
     */
    var smartFormsAttachmentBaseUrl: String = System.getProperty("welvavex.forms.attachments.url") ?: "https://attachments.forms.example/"

    init {
        // Each emission of the query flow is handled in turn. A missing row or a null value leaves
        // the previously stored URL in place rather than clearing it.
        smartFormsScope.launch {
            try {
                configDatabase.globalParameterQueries
                    .findById("SMARTFORMS_URL")
                    .asFlow()
                    .mapToOneOrNull(Dispatchers.IO)
                    .collect { globalParameter ->
                        globalParameter?.val_?.let {
                            smartFormsBaseUrl = it
                        }
                    }
            } catch (e: Exception) {
                // An exception ends this collection, so after that the base URL no longer follows
                // later database changes.
                errorLog("Exception while collecting SmartForms URL flow", e)
            }
        }
        smartFormsScope.launch {
            try {
                // getDirectoryUrlInfo may return null, in which case nothing is collected and the
                // coroutine simply finishes.
                globalDataRepositoryInterface
                    .getDirectoryUrlInfo()
                    ?.collect(DirectoryUrlInfoCollector(this@SmartFormsService))
            } catch (e: Exception) {
                errorLog("Exception while collecting DirectoryUrlInfo flow", e)
            }
        }
    }

    /**
     * The helper supplies both the authorised and the unauthenticated Ktor clients used below. Its
     * key includes the form base URL, although the map function only uses the credential
     * collaborators.
     */
    private val smartFormsApiUtil by MappingOf(
        getKey = { ServiceMappingKey(baseUrl, credentials.tenant, credentials.username, credentialsService?.sessionId.orEmpty()) },
        map = {
            SmartFormsApiUtil(
                credentialsService,
                tokenHelper,
            )
        },
    )

    /**
     * Unlike the attachment variants, this instance takes its base URL from the key that was
     * computed, not from the property read again at build time.
     */
    private val ktorfit by MappingOf(
        getKey = { ServiceMappingKey(baseUrl, credentials.tenant, credentials.username, credentialsService?.sessionId.orEmpty()) },
        map = { key ->
            ktorfit {
                baseUrl(key.baseUrl)
                httpClient(smartFormsApiUtil.authorisedKtorClient)
            }
        },
    )

    /**
     * Both attachment instances share one key shape and differ only in which client they wrap:
     * authorised here, unauthenticated in the next one.
     */
    private val attachmentsKtorfit by MappingOf(
        getKey = { ServiceMappingKey(attachmentBaseUrl, credentials.tenant, credentials.username, credentialsService?.sessionId.orEmpty()) },
        map = {
            ktorfit {
                baseUrl(attachmentBaseUrl)
                httpClient(smartFormsApiUtil.authorisedKtorClient)
            }
        },
    )

    private val attachmentsKtorfitWithoutAuth by MappingOf(
        getKey = { ServiceMappingKey(attachmentBaseUrl, credentials.tenant, credentials.username, credentialsService?.sessionId.orEmpty()) },
        map = {
            ktorfit {
                baseUrl(attachmentBaseUrl)
                httpClient(smartFormsApiUtil.ktorClientWithoutAuth)
            }
        },
    )

    /**
     * The key uses an empty URL and no base URL is configured, so changes to the form URLs do not
     * affect this instance. getOrganisationInfo passes a full URL per call.
     */
    private val directoryServiceKtorfit by MappingOf(
        getKey = { ServiceMappingKey("", credentials.tenant, credentials.username, credentialsService?.sessionId.orEmpty()) },
        map = {
            ktorfit {
                httpClient(smartFormsApiUtil.authorisedKtorClient)
            }
        },
    )

    private val baseUrl: String
        get() = smartFormsBaseUrl

    private val attachmentBaseUrl: String
        get() = smartFormsAttachmentBaseUrl

    private val credentials: LoginPayload
        get() = UnityApiConfiguration.loginPayload

    /**
     * The getter creates a new API proxy on every access from whichever Ktorfit instance MappingOf
     * currently returns.
     */
    private val api: SmartFormsApi
        get() = ktorfit.createSmartFormsApi()

    /**
     * This is a lambda rather than a getter, but it has the same effect: the attachment Ktorfit is
     * resolved again on each invocation.
     */
    private val attachmentsApi: () -> SmartFormsApi = {
        attachmentsKtorfit.createSmartFormsApi()
    }

    private val directoryApi: SmartFormsApi
        get() = directoryServiceKtorfit.createSmartFormsApi()

    private val attachmentsUnAuthorizationApi: () -> SmartFormsApi = {
        attachmentsKtorfitWithoutAuth.createSmartFormsApi()
    }

    /**
     * The nullable-returning methods below share one shape. Any Exception from the call is logged
     * and turned into null, so callers cannot tell a network failure from an empty answer.
     */
    override suspend fun getFormDefinitions(): UnityNodeAPIResponse<FormDefinitionResponse>? {
        return try {
            api.getFormDefinitions()
        } catch (e: Exception) {
            errorLog("Error getting FormDefinitions", e)
            null
        }
    }

    override suspend fun getFormDefinitionsById(id: String): UnityNodeAPIResponse<FormDefinitionResponse>? {
        return try {
            api.getFormDefinitionByIds(id)
        } catch (e: Exception) {
            errorLog("Error getting FormDefinitions By ID", e)
            null
        }
    }

    override suspend fun getFormDefinitionDomainsById(id: String): UnityNodeAPIResponse<DomainDefinition>? {
        return try {
            api.getFormDefinitionDomainsByIds(id)
        } catch (e: Exception) {
            errorLog("Error getting FormDefinition Domains By ID", e)
            null
        }
    }

    override suspend fun getFormDefinitionConfigVersions(): UnityNodeAPIResponse<FormDefinitionResponse>? {
        return try {
            api.getFormDefinitionConfigVersions()
        } catch (e: Exception) {
            errorLog("Error getting FormDefinition Config Versions", e)
            null
        }
    }

    override suspend fun getFormDefinitionAssociations(): UnityNodeAPIResponse<FormDefinitionAssociations>? {
        return try {
            api.getFormDefinitionAssociations()
        } catch (e: Exception) {
            errorLog("Error getting FormDefinition Associations", e)
            null
        }
    }

    override suspend fun searchFormDefinitionAssociationsByIds(resourceIds: List<String>): List<FormDefinitionAssociations>? {
        return try {
            // Only the data list is returned and the rest of the response is discarded; a null
            // data field also yields null.
            api.searchFormDefinitionAssociations(resourceIds).data
        } catch (e: Exception) {
            errorLog("Error getting FormDefinition Associations", e)
            null
        }
    }

    override suspend fun getFormDefinitionAssociationsById(resourceId: String): FormDefinitionAssociations? {
        return try {
            with(api.getFormDefinitionAssociationsById(resourceId)) {
                // If data is null, the not-found message is logged and null is returned. An empty
                // list makes first() throw NoSuchElementException, which the catch below logs as a
                // general error before also returning null.
                data?.first() ?: run {
                    errorLog("FormDefinition Association with ID $resourceId not found")
                    null
                }
            }
        } catch (e: Exception) {
            errorLog("Error getting FormDefinition Associations", e)
            null
        }
    }

    override suspend fun postFormDefinitionAssociations(formDefinitionAssociations: FormDefinitionAssociations): UnityNodeAPIResponse<FormDefinitionAssociations>? {
        return try {
            api.postFormDefinitionAssociations(formDefinitionAssociations)
        } catch (e: Exception) {
            errorLog("Error Posting FormDefinition Associations", e)
            null
        }
    }
    /**
     * The Result-returning methods use runCatching: the failure is logged in onFailure and then
     * handed to the caller inside the Result, unchanged.
     */
    override suspend fun getAttributeDefinitionsByFormIds(formDefinitionIds: String): Result<UnityNodeAPIResponse<AttributeDefinition>> =
        runCatching {
            api.getAttributeDefinitionByFormIds(formDefinitionIds)
        }.onFailure {
            errorLog("Error getAttributeDefinitionsByFormIds ", it)
        }

    override suspend fun deleteForm(id: String): Result<Unit> = runCatching {
        api.deleteForm(id)
    }.onFailure {
        errorLog("Error Posting FormDefinition Associations", it)
    }

    override suspend fun getAttributeDefinitionByIds(ids: String): Result<UnityNodeAPIResponse<AttributeDefinition>> =
        runCatching {
            api.getAttributeDefinitionByIds(ids)
        }.onFailure {
            errorLog("Error getAttributeDefinitionByIds ", it)
        }

    override suspend fun getForms(linkedEntityIds: String): List<PostFormResponse>? {
        return try {
            api.getForms(linkedEntityIds).data
        } catch (e: Exception) {
            errorLog("Error getting Forms for linkedEntityIds: $linkedEntityIds", e)
            null
        }
    }

    override suspend fun searchForms(linkedEntityIds: List<String>): List<PostFormResponse>? {
        return try {
            // The ids are wrapped in a request body here, whereas getForms passes them as a single
            // string.
            val request = SearchFormsRequest(linkedEntityIds)
            api.searchForms(request).data
        } catch (e: Exception) {
            errorLog("Error searching Forms for linkedEntityIds: $linkedEntityIds", e)
            null
        }
    }
    override suspend fun createForm(request: PostFormRequest): Result<PostFormResponse> = runCatching {
        api.createForm(request)
    }.onFailure {
        errorLog("Error createForm ", it)
    }

    override suspend fun updateForm(formId: String, request: PostFormRequest): Result<PostFormResponse> =
        runCatching {
            api.updateForm(formId, request)
        }.onFailure {
            errorLog("Error updating Form ", it)
        }

    override suspend fun getAttachmentById(attachmentId: String): Result<FormAttachmentData> = runCatching {
        api.getAttachmentById(attachmentId)
    }.onFailure {
        errorLog("Error fetching Attachment ", it)
    }

    override suspend fun getAttachments(relatedId: String?): Result<FormAttachmentData> = runCatching {
        api.getAttachments(relatedId)
    }.onFailure {
        errorLog("Error fetching Form specific Attachment", it)
    }

    override suspend fun downloadAttachmentMetadata(fileGlobalId: String): Result<DownloadFormAttachmentMetadata> =
        runCatching {
            // Attachment metadata comes from the attachment host with the authorised client, not
            // from the form API base URL.
            attachmentsApi().downloadAttachmentMetadata(fileGlobalId)
        }.onFailure {
            errorLog("Error downloading Form ", it)
        }

    override suspend fun downloadAttachmentFile(url: String): Result<ByteReadChannel> = runCatching {
        // The URL is passed to the API whole, and the unauthenticated client is used, so no
        // credentials are attached to this download.
        attachmentsUnAuthorizationApi().downloadAttachmentFile(url)
    }.onFailure {
        errorLog("Error downloading Form ", it)
    }

    override suspend fun createFormAttachment(payload: FormAttachmentPayload): Result<FormAttachmentResponse> =
        runCatching {
            api.createFormAttachment(payload)
        }.onFailure {
            errorLog("Error creating Form attachment", it)
        }

    override suspend fun updateFormAttachment(id: String, payload: FormAttachmentPayload): Result<FormAttachmentResponse> =
        runCatching {
            api.updateFormAttachment(id, payload)
        }.onFailure {
            errorLog("Error Updating Form attachment", it)
        }

    override suspend fun getUploadUrl(
        formAttachmentResponse: FormAttachmentResponse,
        fileFormat: String,
    ): Result<DownloadFormAttachmentMetadata> = runCatching {
        // Null id, name or description fields on the response are sent as empty strings. The
        // content type comes from the caller's fileFormat instead of the response.
        attachmentsApi().getUploadUrl(
            id = formAttachmentResponse.fileId.orEmpty(),
            filename = formAttachmentResponse.fileName.orEmpty(),
            contentType = fileFormat,
            description = formAttachmentResponse.description.orEmpty(),
        )
    }.onFailure {
        errorLog("Error uploading Form attachment", it)
    }

    override suspend fun uploadAttachmentFile(uploadUrl: String, fileReadChannel: ByteReadChannel, fileSize: String, contentType: String): Result<ByteReadChannel> =
        runCatching {
            // This PUT bypasses Ktorfit and goes straight to the given upload URL with the
            // unauthenticated client. The caller supplies the Content-Length as a string, and it
            // must match the size of the channel. The response body is returned as a channel.
            smartFormsApiUtil.ktorClientWithoutAuth.put(uploadUrl) {
                headers.append(HttpHeaders.ContentType, contentType)
                headers.append(HttpHeaders.ContentLength, fileSize)
                setBody(fileReadChannel)
            }.bodyAsChannel()
        }.onFailure {
            errorLog("Error uploading Form attachment", it)
        }

    override suspend fun deleteAttachment(attachmentId: String): Result<BaseApiResponse> =
        runCatching {
            // The attachment is deleted through the form API host, not the attachment host used
            // for metadata and upload URLs.
            api.deleteAttachment(attachmentId)
        }.onFailure {
            errorLog("Error deleting Form attachment", it)
        }

    override suspend fun getOrganisationInfo(url: String): OrganisationInfo? {
        return try {
            // This uses the directory instance, which has no base URL, so the url argument must be
            // absolute.
            directoryApi.getOrganizationInfo(url)
        } catch (e: Exception) {
            errorLog("Error getting Organization Info", e)
            null
        }
    }
}
