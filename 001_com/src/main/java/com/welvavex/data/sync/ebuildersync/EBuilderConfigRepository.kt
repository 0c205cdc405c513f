/*
 * Fetches account configuration from the eBuilder REST API, stores its GIS URL and analytics flag
 * on the organisation row of the global database, and seeds the session config database with a
 * workflow-comments form and a core form definition. The API client comes from a MappingOf
 * delegate: one lambda builds a ServiceMappingKey from the organisation and the signed-in
 * credentials, and the other turns that key's base URL into a client through Koin.
 * initialiseCoreData runs the comment rebuild before the core form setup. Every config database
 * access goes through the session scope, so it only works once that scope exists.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.MappingOf
import com.welvavex.data.Sequence
import com.welvavex.data.createDomainItemType
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.ebuilder.workflows.CommentCardConfig
import com.welvavex.data.repository.util.toLong
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.di.ServiceMappingKey
import com.welvavex.global.GlobalDatabase
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.ApiConfiguration
import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.models.account.ConfigData
import com.welvavex.kmp.ebuilder.api.tryCallApi
import com.welvavex.kmp.util.errorLog
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import tables.domain.DomainItemClassification
import tables.forms.AttributeDefinition
import tables.forms.AttributeDisplayGroup
import tables.forms.DomainValue
import tables.forms.FormDefinition
import tables.workflow.FormDefinitionDomainItemStatusType

/**
 * Reads organisation and credentials on demand rather than at construction, so each call uses
 * whatever organisation and session are current at that moment.
 */
class EBuilderConfigRepository(
    private val dispatcher: CoroutineDispatcher,
    private val globalDataRepository: GlobalDataRepositoryInterface,
    private val credentialsService: CredentialsServiceInterface,
) : EBuilderConfigRepositoryInterface, KoinComponent, DbClient {

    // The config database is resolved from the session scope
    private val configDatabase: ConfigDatabase by Computed {
        // Koin's getScope fails when no scope with this id has been created, so touching
        // configDatabase before the session scope is opened throws.
        getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>()
    }

    /**
     * Koin's inject is lazy, so the global database is resolved on first use, not when the
     * repository is built.
     */
    private val globalDatabase: GlobalDatabase by inject()

    /**
     * A missing organisation or credential becomes an empty string in the key, so a key is still
     * produced when the user is not signed in.
     */
    private val ebuilderApi: EbuilderApiInterface by MappingOf(
        {
            // runBlocking holds the calling thread until the organisation query returns, because
            // the key lambda is not a suspend function.
            val organisation = runBlocking { globalDataRepository.queryOrganisation() }
            val organisationUrl = organisation?.url ?: ""
            val organisationTenant = organisation?.tenant ?: ""
            val userName = credentialsService.userName ?: ""
            val sessionId = credentialsService.sessionId ?: ""
            ServiceMappingKey(organisationUrl, organisationTenant, userName, sessionId)
        },
        {
            // The base URL taken from the key gets the REST service path appended, so a base URL X
            // becomes X/ws/ebRestAPI.svc/.
            val configuration =
                ApiConfiguration(baseUrl = "${it.baseUrl}/ws/ebRestAPI.svc/")
            // parametersOf hands the configuration and the credentials service to the Koin
            // definition that builds the client.
            get<EbuilderApiInterface> { parametersOf(configuration, credentialsService) }
        }
    )

    /**
     * Runs on the injected dispatcher and writes nothing unless the API client, user id and
     * account id are all present.
     */
    override suspend fun fetchAndStoreConfigData() {
        withContext(dispatcher) {
            // Each early return leaves the stored organisation values as they were and logs
            // nothing, so the caller cannot tell a skipped fetch from a successful one.
            val api = ebuilderApi ?: return@withContext
            val uid = credentialsService.userId ?: return@withContext
            val accountId = credentialsService.accountId ?: return@withContext
            try {
                // Any exception from the call or from the database writes below ends up in the
                // catch block.
                val result = tryCallApi {
                    api.accountApi.getConfig(
                        uid,
                        accountId,
                    )
                }
                // The organisation is read again so the updates can be keyed by its
                // organisationId; if no organisation exists, that id is null.
                val organisation = runBlocking { globalDataRepository.queryOrganisation() }
                // Both columns are written in one transaction, so the GIS URL and the analytics
                // flag change together or not at all.
                globalDatabase.organisationQueries.transaction {
                    // A missing body or missing geo section writes null as the GIS URL and clears
                    // any earlier value.
                    globalDatabase.organisationQueries.updateGisUrl(
                        result.body()?.geo?.url,
                        organisation?.organisationId,
                    )

                    // Analytics defaults to 1 when the body, the gainsight section or its enabled
                    // flag is missing; otherwise the flag is stored through toLong.
                    globalDatabase.organisationQueries.updateAnalytics(
                        result.body()?.gainsight?.enabled?.toLong() ?: 1,
                        organisation?.organisationId,
                    )
                }

            } catch (e: Exception) {
                // The exception is logged and swallowed, so the suspend call still completes
                // normally; the fixed text is used only when the exception has no message.
                errorLog(e.message ?: "Error while gathering config data")
            }
        }
    }

    /**
     * The comment rebuild finishes before the core form setup starts; the second step runs on the
     * caller's context, not on the injected dispatcher.
     */
    override suspend fun initialiseCoreData() {
        cleanupComments()
        createCoreFormDefinition()
    }

    // Replaces any existing workflow comment configuration with a freshly generated one
    private suspend fun cleanupComments() {
        // The outer async is awaited at the end, so this function returns only after both
        // transactions below have finished.
        withContext(dispatcher) {
            async {
                val previousCommentDomainClassificationIds =
                    async {
                        // Collects the id of every classification carrying the workflow-comments
                        // short code; on a first run the list is empty and the delete loop does
                        // nothing.
                        configDatabase.domainItemClassificationQueries
                            .findByShortCode(DPDDomainItemClassification.WORKFLOW_COMMENTS.shortCode)
                            .executeAsList()
                            .map { it.id }
                    }.await()

                // For each old classification, dependent rows are removed before the
                // classification row itself: attribute definitions, display groups, form
                // definitions, item types, then the classification.
                configDatabase.transaction {
                    previousCommentDomainClassificationIds.forEach { id ->
                        configDatabase.attributeDefinitionQueries.deleteByDomainItemClassificationId(
                            id,
                        )
                        configDatabase.attributeDisplayGroupQueries.deleteByDomainItemClassificationId(
                            id,
                        )
                        configDatabase.formDefinitionQueries.deleteByDomainItemClassificationId(id)
                        configDatabase.domainItemTypeQueries.deleteByDomainItemClassificationId(id)
                        configDatabase.domainItemClassificationQueries.deleteById(id)
                    }
                }
                // This is a separate transaction from the deletions, so if an insert here fails
                // the old comment configuration is already gone.
                configDatabase.transaction {
                    // Each id below comes from Sequence.nextValStr and is reused to link the rows,
                    // so the form definition, classification, item type and display group all
                    // point at one another.
                    val commentFormDefinitionId = Sequence.nextValStr
                    // Only the label and the comment card configuration are set on this form
                    // definition; every other column is null.
                    configDatabase.formDefinitionQueries.insertInto(
                        FormDefinition(
                            commentFormDefinitionId,
                            text(SharedRes.strings.dpd_workflow_comment_domain_item_classification_label),
                            null, null, null, null, null, null, null, null, null,
                            CommentCardConfig.config,
                            null, null, null, null, null, null, null, null, null, null, null,
                        ),
                    )
                    val commentsDomainItemClassificationId = Sequence.nextValStr
                    // The classification refers to the new form definition and stores the
                    // workflow-comments short code twice. That short code is the value the lookup
                    // above searches for on the next rebuild.
                    configDatabase.domainItemClassificationQueries.insertInto(
                        DomainItemClassification(
                            DPDDomainItemClassification.WORKFLOW_COMMENTS.label,
                            commentFormDefinitionId,
                            null,
                            commentsDomainItemClassificationId,
                            null,
                            null,
                            DPDDomainItemClassification.WORKFLOW_COMMENTS.shortCode,
                            null,
                            null,
                            DPDDomainItemClassification.WORKFLOW_COMMENTS.shortCode,
                            null,
                            false,
                        ),
                    )
                    // This item type links the new form definition to
                    // the new classification.
                    val commentDomainItemTypeId = Sequence.nextValStr
                    configDatabase.domainItemTypeQueries.insertInto(
                        createDomainItemType(
                            _id = commentDomainItemTypeId,
                            description = text(
                                SharedRes.strings.dpd_workflow_comment_domain_item_classification_label,
                            ),
                            formdefinition = commentFormDefinitionId,
                            domain_item_classification_id = commentsDomainItemClassificationId,
                            internal_name = "WorkflowCommentsInternalName",
                        ),
                    )
                    // All six comment attributes below are attached to this single group, which
                    // has sort order 1 and is shown as a tab.
                    val commentsAttributeDisplayGroupId = Sequence.nextValStr
                    configDatabase.attributeDisplayGroupQueries.insertInto(
                        AttributeDisplayGroup(
                            _id = commentsAttributeDisplayGroupId,
                            description = text(SharedRes.strings.dpd_workflow_comment_attribute_display_group_description),
                            sortorder = 1,
                            formdefinition = commentFormDefinitionId,
                            displayAsTab = true,
                        ),
                    )
                    // The six comment attributes share every argument except the display name,
                    // key, field type and the 12th and 26th booleans; both booleans are true here
                    // and for comment_isPrivate, false for comment_id, comment_username and
                    // comment_date, and only the 26th is true for comment_files.
                    configDatabase.attributeDefinitionQueries.insertInto(
                        AttributeDefinition(
                            true,
                            text(SharedRes.strings.dpd_workflow_comment_domain_item_displayname),
                            false,
                            commentsAttributeDisplayGroupId,
                            false,
                            "comment_text",
                            null,
                            "",
                            null,
                            text(SharedRes.strings.dpd_workflow_comment_domain_item_displayname),
                            false,
                            true,
                            commentFormDefinitionId,
                            Sequence.nextValStr,
                            0L,
                            false,
                            null,
                            null,
                            null,
                            null,
                            false,
                            1L,
                            true,
                            "FieldTypeString",
                            0L,
                            true,
                            null,
                            null,
                            false,
                            null,
                        ),
                    )
                    // Unlike the text and private attributes, this label is a fixed literal rather
                    // than a localized string.
                    configDatabase.attributeDefinitionQueries.insertInto(
                        AttributeDefinition(
                            true,
                            "CommentID",
                            false,
                            commentsAttributeDisplayGroupId,
                            false,
                            "comment_id",
                            null,
                            "",
                            null,
                            "CommentID",
                            false,
                            false,
                            commentFormDefinitionId,
                            Sequence.nextValStr,
                            0L,
                            false,
                            null,
                            null,
                            null,
                            null,
                            false,
                            1L,
                            true,
                            "FieldTypeString",
                            0L,
                            false,
                            null,
                            null,
                            false,
                            null,
                        ),
                    )
                    configDatabase.attributeDefinitionQueries.insertInto(
                        AttributeDefinition(
                            true,
                            "Comment By",
                            false,
                            commentsAttributeDisplayGroupId,
                            false,
                            "comment_username",
                            null,
                            "",
                            null,
                            "Comment By",
                            false,
                            false,
                            commentFormDefinitionId,
                            Sequence.nextValStr,
                            0L,
                            false,
                            null,
                            null,
                            null,
                            null,
                            false,
                            1L,
                            true,
                            "FieldTypeString",
                            0L,
                            false,
                            null,
                            null,
                            false,
                            null,
                        ),
                    )
                    // Same shape as the other fixed-label attributes, but typed as a date field.
                    configDatabase.attributeDefinitionQueries.insertInto(
                        AttributeDefinition(
                            true,
                            "Comment Date",
                            false,
                            commentsAttributeDisplayGroupId,
                            false,
                            "comment_date",
                            null,
                            "",
                            null,
                            "Comment Date",
                            false,
                            false,
                            commentFormDefinitionId,
                            Sequence.nextValStr,
                            0L,
                            false,
                            null,
                            null,
                            null,
                            null,
                            false,
                            1L,
                            true,
                            "FieldTypeDate",
                            0L,
                            false,
                            null,
                            null,
                            false,
                            null,
                        ),
                    )
                    // Uses the localized "make private" string for both name arguments and a
                    // boolean field type.
                    configDatabase.attributeDefinitionQueries.insertInto(
                        AttributeDefinition(
                            true,
                            text(SharedRes.strings.make_private),
                            false,
                            commentsAttributeDisplayGroupId,
                            false,
                            "comment_isPrivate",
                            null,
                            "",
                            null,
                            text(SharedRes.strings.make_private),
                            false,
                            true,
                            commentFormDefinitionId,
                            Sequence.nextValStr,
                            0L,
                            false,
                            null,
                            null,
                            null,
                            null,
                            false,
                            1L,
                            true,
                            "FieldTypeBoolean",
                            0L,
                            true,
                            null,
                            null,
                            false,
                            null,
                        ),
                    )
                    // Uses the photos field type; the only attribute with the 26th boolean true
                    // and the 12th false.
                    configDatabase.attributeDefinitionQueries.insertInto(
                        AttributeDefinition(
                            true,
                            "Comment Files",
                            false,
                            commentsAttributeDisplayGroupId,
                            false,
                            "comment_files",
                            null,
                            "",
                            null,
                            "Comment Files",
                            false,
                            false,
                            commentFormDefinitionId,
                            Sequence.nextValStr,
                            0L,
                            false,
                            null,
                            null,
                            null,
                            null,
                            false,
                            1L,
                            true,
                            "FieldTypePhotos",
                            0L,
                            true,
                            null,
                            null,
                            false,
                            null,
                        ),
                    )
                    // Links the new form definition to the new item type, uses the localized
                    // display name as the status id, and marks the status as requiring user
                    // action.
                    configDatabase.formDefinitionDomainItemStatusTypeQueries.insertInto(
                        FormDefinitionDomainItemStatusType(
                            formDefinitionId = commentFormDefinitionId,
                            domainItemStatusId = text(SharedRes.strings.dpd_workflow_comment_domain_item_displayname),
                            domainItemTypeId = commentDomainItemTypeId,
                            requiresUserAction = true,
                        ),
                    )
                }
            }.await()
        }
    }

    /**
     * Seeds filter domain values, a form definition with the fixed id
     * EBUILDER_CORE_FORM_DEFINITION, and any core attributes not yet stored. The steps run outside
     * any transaction, and initialiseCoreData ignores the returned id.
     */
    private fun createCoreFormDefinition(): String {
        // Three filter values are inserted on every call, one per SearchInFilter entry.
        val domainValues = this.createFilterDomainValues()
        domainValues.forEach { domainValue ->
            configDatabase.domainValueQueries.insertInto(domainValue)
        }
        val coreFormDefinition = newFormDefinition()
            .copy(_id = "EBUILDER_CORE_FORM_DEFINITION")
        // The fixed id means every call inserts a row under the same id.
        configDatabase.formDefinitionQueries.insertInto(coreFormDefinition)
        val coreAttributes = createCoreAttributes(coreFormDefinition._id)
        val existingAttributes =
            configDatabase.attributeDefinitionQueries.findByFormDefinitionId(coreFormDefinition._id)
                .executeAsList()
        // subtract compares with equals, so only stored rows identical in every field to a
        // generated one are skipped. For example, if 5 attributes are generated and 3 match stored
        // rows exactly, 2 are inserted; a stored row differing in any field does not block its
        // generated counterpart.
        coreAttributes.subtract(existingAttributes.toSet()).forEach { attribute ->
            configDatabase.attributeDefinitionQueries.insertInto(attribute)
        }
        return coreFormDefinition._id
    }

    /**
     * Each value has the key "search_in_filter" and the enum constant name as its code. The sixth
     * argument is 2 for IN_MY_COURT, 1 for ALL and 3 for INITIATED_BY_ME, while the type id and
     * the following 1 are the same for all three.
     */
    private fun createFilterDomainValues(): List<DomainValue> {
        return listOf(
            DomainValue(
                "search_in_filter",
                SearchInFilter.IN_MY_COURT.name,
                text(SharedRes.strings.filter_in_my_court),
                null,
                null,
                2L,
                ConfigDatabaseUtil.KeyType.String.typeId.toLong(),
                1L,
                null,
                null,
            ),
            DomainValue(
                "search_in_filter",
                SearchInFilter.ALL.name,
                text(SharedRes.strings.all),
                null,
                null,
                1L,
                ConfigDatabaseUtil.KeyType.String.typeId.toLong(),
                1L,
                null,
                null,
            ),
            DomainValue(
                "search_in_filter",
                SearchInFilter.INITIATED_BY_ME.name,
                text(SharedRes.strings.filter_initiated_by_me),
                null,
                null,
                3L,
                ConfigDatabaseUtil.KeyType.String.typeId.toLong(),
                1L,
                null,
                null,
            ),
        )
    }

    /**
     * Constant names double as the stored domain value codes. description is a fixed English text
     * separate from the localized labels above, and isLoadOnDemand is false only for IN_MY_COURT.
     */
    enum class SearchInFilter(val description: String, val isLoadOnDemand: Boolean) {
        IN_MY_COURT("In My Court", false),
        ALL("All", true),
        INITIATED_BY_ME("Initiated By Me", true),
        ;

        companion object {
            /**
             * valueOf matches names exactly and throws IllegalArgumentException otherwise, so
             * "ALL" resolves but "all" or "All" throws.
             */
            fun fromId(id: String): SearchInFilter {
                return valueOf(id)
            }
        }
    }
}
