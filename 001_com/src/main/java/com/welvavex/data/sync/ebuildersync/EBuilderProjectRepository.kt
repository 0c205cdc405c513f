/*
 * Syncs e-Builder projects into the local config database and records project images in the work
 * database. fetchAndStoreProjects pulls the user's project list and deletes stored projects, as
 * listed by getChildApplications for the user and "EB", that the server no longer returns. It then
 * inserts projects that are new or whose details sync is older than the skip period, together with
 * the "EB" parent row and user links. fetchProjectDetails builds one project's form definition,
 * display group, attribute definitions and values JSON. fetchProjectImageAndLocation fetches that
 * project's image and location and writes the location into the values JSON under LOCATION, unless
 * its last details sync is recent. Both API clients come from MappingOf, keyed on the stored
 * organisation's address and tenant plus the current credentials, and core values and core
 * attributes share the same localized names as keys.
 */
package com.welvavex.data.sync.ebuildersync
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.MappingOf
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.util.format
import com.welvavex.data.sync.common.FormDefinitionsSync
import com.welvavex.di.DbClient
import com.welvavex.di.ServiceMappingKey
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.tryCallApi
import com.welvavex.kmp.ebuilder.api.models.project.Project
import com.welvavex.kmp.ebuilder.api.models.project.ProjectDetails
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowCustomSection
import com.welvavex.kmp.ebuilder.gis.api.ApiConfiguration
import com.welvavex.kmp.ebuilder.gis.api.EbuilderGisApiInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.unity.api.model.ApplicationDetailsSyncStatus
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import tables.Organisation
import tables.apps.Application
import tables.forms.AttributeDefinition
import tables.forms.AttributeDisplayGroup
import tables.forms.DomainValue
import tables.user.UserAccount_Application
import com.welvavex.kmp.ebuilder.api.ApiConfiguration as EbuilderApiConfiguration

const val FETCH_PROJECT_CONCURRENT_LIMIT = 10

/**
 * This is compared against differences of epoch milliseconds. fetchAndStoreProjects refreshes a
 * project only when more time than this has passed since its lastDetailsSync, and
 * fetchProjectImageAndLocation skips its work only when less time has passed.
 */
const val UPDATE_SKIP_PERIOD = 864000000

/**
 * Being a KoinComponent lets createGisApi and createEbuilderApi call get with parameters. As a
 * DbClient, it is the kind of receiver that ConfigDatabaseProvider and WorkDatabaseProvider
 * resolve session-scoped databases from.
 */
class EBuilderProjectRepository(
    private val dispatcher: CoroutineDispatcher,
    internal val credentialsService: CredentialsServiceInterface,
    internal val globalDataRepository: GlobalDataRepositoryInterface,
    internal val fileDependenciesHelper: FileDependenciesHelperInterface,
    private val configCache: ConfigCacheInterface
) : KoinComponent, EBuilderProjectRepositoryInterface, DbClient {
    /**
     * This is internal so that ValuesJsonFetcher can read application rows through the repository.
     */
    internal val configDatabase: ConfigDatabase by injectDB()
    /**
     * Holds the file rows that shouldUpdateProjectImage reads and saveProjectImageToDB writes.
     */
    internal val workDatabase: WorkDatabase by injectDB()
    // 10 days in milliseconds
    private val updateSkipPeriod = UPDATE_SKIP_PERIOD

    /**
     * The first lambda derives a ServiceMappingKey from the organisation's gisUrl and tenant plus
     * the current user name and session id, using empty strings for any missing part. The second
     * lambda builds the client from that key through createGisApi.
     */
    internal val gisApi: EbuilderGisApiInterface by MappingOf({
        // runBlocking waits on the calling thread for the suspend organisation query.
        val organisation: Organisation? = runBlocking { globalDataRepository.queryOrganisation() }
        ServiceMappingKey(organisation?.gisUrl.orEmpty(),
            organisation?.tenant.orEmpty(),
            credentialsService.userName.orEmpty(),
            credentialsService.sessionId.orEmpty())
    }) { createGisApi(it) }

    /**
     * Uses the same scheme as gisApi, but keyed on the organisation's url instead of gisUrl and
     * built by createEbuilderApi.
     */
    internal val ebuilderApi: EbuilderApiInterface by MappingOf({
        val organisation: Organisation? = runBlocking { globalDataRepository.queryOrganisation() }
        ServiceMappingKey(organisation?.url.orEmpty(),
            organisation?.tenant.orEmpty(),
            credentialsService.userName.orEmpty(),
            credentialsService.sessionId.orEmpty())
    }) { createEbuilderApi(it) }

    /**
     * Returns without doing anything when the user id or account id is missing. Exceptions thrown
     * inside the try, from the API call or the database work, are caught and only logged, so the
     * caller gets no failure from them.
     */
    override suspend fun fetchAndStoreProjects() = withContext(dispatcher) {
        // Fetch projects from API
        val userId = credentialsService.userId ?: return@withContext
        val accountId = credentialsService.accountId ?: return@withContext
        val api = ebuilderApi ?: return@withContext
        try {
            // Whatever tryCallApi throws for the fetchProjects call lands in the catch below.
            val response = tryCallApi {
                fetchProjects(api, userId, accountId)
            }

            val serverProjects = response.body()

            // Get current projects in the database
            val localProjects = configDatabase.applicationQueries.getChildApplications(userId, "EB").executeAsList()

            // A null response body leaves the stored child projects of "EB" in place. Each delete
            // commits in its own transaction, so deletes already made stay if a later step throws.
            localProjects.forEach { existingProject ->
                val serverProject = serverProjects?.find { it.id == existingProject.id }
                if (serverProjects != null && serverProject == null) {
                    // Delete projects that are no longer on the server
                    configDatabase.transaction {
                        configDatabase.applicationQueries.deleteApplication(existingProject.id)
                    }
                }
            }

            // Only keep projects whose details were never synced or are older than the skip period
            val newProjects = serverProjects?.filter { serverProject ->
                val currentApplication = configDatabase.applicationQueries.getApplicationsById(serverProject.id).executeAsOneOrNull()
                // Example: a lastDetailsSync 11 days old gives 950,400,000 ms, which is above
                // 864,000,000, so the project is kept. One 2 days old is dropped, and its stored
                // row is neither rewritten nor deleted. A project with no stored row or no
                // lastDetailsSync counts as due. Instant.parse needs ISO-8601 text, and anything
                // else throws into the catch.
                val shouldUpdate = currentApplication?.lastDetailsSync?.let { lastUpdateTime ->
                    val differenceTime = Clock.System.now().toEpochMilliseconds() - Instant.parse(lastUpdateTime).toEpochMilliseconds()
                    differenceTime > updateSkipPeriod
                } ?: true
                shouldUpdate
            } ?: emptyList()

            // One transaction covers every project insert, its user link, the "EB" parent row and
            // the parent link, so they commit together or not at all. The parent and its link are
            // written on every run that reaches this point, even when the body was null and
            // newProjects is empty.
            configDatabase.transaction {
                // Insert all new projects
                newProjects.forEach { project ->
                    configDatabase.applicationQueries.insertInto(project.toApplication(ApplicationDetailsSyncStatus.NOT_SYNCED))

                    // Create relationship between user and project
                    val relationship = UserAccount_Application(useraccount_id = userId, application_id = project.id)
                    configDatabase.userAccount_ApplicationQueries.insertInto(relationship)
                }

                // Add parent application
                configDatabase.applicationQueries.insertInto(
                    newApplication(
                        description = "DPD",
                        id = "EB",
                        shortCode = "EB",
                        toolTipText = "e-Builder",
                    )
                )

                // Relate logged in user to parent app
                configDatabase.userAccount_ApplicationQueries
                    .insertInto(UserAccount_Application(useraccount_id = userId, application_id = "EB"))
            }
        } catch (ex: Exception) {
            // Falls back to a fixed message when the exception carries none; nothing is rethrown.
            val errorMessage = ex.message ?: "Error while synchronizing the dpd project"
            errorLog(errorMessage)
        }
    }

    /**
     * Returns early when the API client, user id or account id is missing.
     */
    override suspend fun fetchAndStoreProjectStatuses() = withContext(dispatcher) {
        val api = ebuilderApi ?: return@withContext
        val userId = credentialsService.userId ?: return@withContext
        val accountId = credentialsService.accountId ?: return@withContext
        val projectStatuses = tryCallApi {
            fetchProjectStatuses(api, userId, accountId)
        }

        // The old statuses are deleted in the same transaction as the inserts, and a null body
        // leaves them in place. Nothing here catches exceptions from tryCallApi, so they reach
        // the caller.
        val statuses = projectStatuses.body() ?: return@withContext
        configDatabase.transaction {
            configDatabase.domainValueQueries.deleteByDomainNames(listOf("ebuilder_project_status"))
            // Each status id serves both as the row id, as text, and as sort_order. A status with
            // id 3 gets id "3" and sort order 3, so the list sorts by server id. keytype marks the
            // ids as LONG values, and every row is active with no category, score or application.
            statuses.forEach { status ->
                configDatabase.domainValueQueries.insertInto(
                    DomainValue(
                        domainname = "ebuilder_project_status",
                        id = status.id.toString(),
                        description = status.name,
                        categoryvalue = null,
                        score = null,
                        sort_order = status.id.toLong(),
                        keytype = FormDefinitionsSync.DomainValueKeyType.LONG.typeId.toLong(),
                        active = 1,
                        applicationId = null,
                        values_json = null
                    )
                )
            }
        }
    }

    /**
     * The method skips all work only when the stored lastDetailsSync is younger than the skip
     * period. A missing row, a missing timestamp, or a difference exactly equal to the period all
     * count as stale and proceed.
     */
    override suspend fun fetchProjectImageAndLocation(applicationId: String) = withContext(dispatcher) {
        val currentApplication = configDatabase.applicationQueries.getApplicationsById(applicationId).executeAsOneOrNull()
        val lastUpdateTime = currentApplication?.lastDetailsSync

        val isUpToDate = if (lastUpdateTime != null) {
            // Example: a sync 3 days ago gives 259,200,000 ms, which is below 864,000,000, so the
            // method returns at once.
            val differenceTime = Clock.System.now().toEpochMilliseconds() - Instant.parse(lastUpdateTime).toEpochMilliseconds()
            differenceTime < updateSkipPeriod
        } else {
            false
        }

        if (isUpToDate) {
            return@withContext
        }

        // The location request, the image download and the values JSON read run concurrently as
        // children of this withContext scope. A failure in the location or values task cancels the
        // others and reaches the caller. Image errors do not, because downloadProjectImage turns
        // them into null.
        val taskGetLocation = async { fetchProjectLocations(applicationId) }
        val projectImage = async { downloadProjectImage(applicationId) }
        val applicationValue = async { ValuesJsonFetcher(this@EBuilderProjectRepository, applicationId)() }
        // A null body becomes an empty list, and only the first location, if any, is used for the
        // LOCATION value.
        val projectLocation = taskGetLocation.await().body() ?: emptyList()
        // The LOCATION entry is written into the existing valuesMap in place, and the copy reuses
        // that same map. With no location, JsonPrimitive(null) stores JSON null under LOCATION. A
        // null valuesMap gets no entry, and when the application has no values JSON at all, a
        // fresh ValuesJson() is passed on instead.
        val valuesJson = applicationValue.await()?.let { json ->
            json.copy(json.valuesMap?.apply {
                put(
                    "LOCATION",
                    JsonPrimitive(projectLocation.firstOrNull()?.toGeometry())
                )
            })
        }
        // The image task is handed over as a Deferred rather than its awaited result, together
        // with the full location list.
        val updateTask = async { updateProjectImageAndLocation(projectImage, applicationId, valuesJson ?: ValuesJson(), projectLocation) }
        updateTask.await()
    }

    /**
     * Returns early when the user id, the API client or the stored application row is missing.
     * getProjectDetails is called without a try, so its failures reach the caller. Unlike
     * fetchProjectImageAndLocation, this method does no skip-period check.
     */
    override suspend fun fetchProjectDetails(applicationId: String) = withContext(dispatcher) {
        val userId = credentialsService.userId ?: return@withContext
        val api = ebuilderApi ?: return@withContext
        val application = DatabaseUtil.safeExecuteAsOneOrNull(
            configDatabase.applicationQueries.getApplicationsById(applicationId)
        ) ?: return@withContext
        val projectDetails = api.project.getProjectDetails(userId, applicationId)

        // The form id is looked up by the projectId the server returned, not by applicationId.
        // When that row has no form, a new form definition is inserted in its own transaction and
        // its _id is used.
        val foundForm = configDatabase.applicationQueries.getApplicationsById(projectDetails.projectId)
            .executeAsOneOrNull()?.formDefinitionId

        val formDefinitionId = foundForm ?: run {
            val newForm = newFormDefinition()
            configDatabase.transaction {
                configDatabase.formDefinitionQueries.insertInto(newForm)
            }
            newForm._id
        }

        // Only the first custom section is used. When there are none, a main display group is
        // built from the projectId, a localized description and formDefinitionId, holding only the
        // core attributes and values.
        val transformedSection = projectDetails.customSections
            ?.firstOrNull()?.let { transformSections(projectDetails, it, formDefinitionId) }
            ?: run {
                val mainSection = AttributeDisplayGroup(
                    projectDetails.projectId,
                    text(SharedRes.strings.dpd_workflow_main_section_attribute_display_group_description),
                    0L,
                    formDefinitionId,
                    true
                )
                val coreValues = createCoreApplicationValues(projectDetails)
                val coreApplicationAttributes = createCoreApplicationAttributes(formDefinitionId, mainSection._id)

                TransformedSection(coreValues, coreApplicationAttributes, mainSection)
            }

        // The attribute definitions, the display group and the updated application are written
        // without an enclosing transaction, so rows written before a failure stay. A null
        // attribute list writes no definitions.
        transformedSection.attributeDefinitions?.forEach {
            configDatabase.attributeDefinitionQueries.insertInto(it)
        }
        configDatabase.attributeDisplayGroupQueries.insertInto(transformedSection.displayGroup)

        // The copy keeps every other column of the stored row and replaces only valuesJson and
        // formDefinitionId. The values are copied into a new mutable map.
        configDatabase.applicationQueries.insertInto(
            application.copy(
                valuesJson = ValuesJson(transformedSection.values.toMutableMap()),
                formDefinitionId = formDefinitionId
            )
        )
        // Cleared after the inserts, so the cache keeps no attribute definitions read before this
        // update.
        configCache.formDefinitionAttributeDefinitionsCache.clear()
    }

    /**
     * Maps a server project to an application whose parent is "EB" with the given sync status. The
     * three dates are stored as their toString text, and lastDetailsSync is left null.
     */
    private fun Project.toApplication(syncStatus: ApplicationDetailsSyncStatus): Application {
        val application = newApplication(
            description = name,
            id = id,
            toolTipText = description,
            statusId = statusId.toLong(),
            statusName = statusName,
            documentRootId = documentRootId,
            parentAppId = "EB",
            targetDate = targetDate.toString(),
            startDate = startDate.toString(),
            createdDate = createdDate.toString(),
            syncStatus = syncStatus
        )
        return application
    }

    /**
     * Returns null when no user id is set, or when the request or the downloadProjectImage(it,
     * projectId) call inside execute throws. Otherwise it returns that inner call's result.
     */
    internal suspend fun downloadProjectImage(projectId: String): String? {
        return withContext(dispatcher) {
            val api = ebuilderApi ?: return@withContext null
            val userId = credentialsService.userId ?: return@withContext null
            try {
                api.project.getProjectImage(userId, projectId).execute {
                    val imageLocation = downloadProjectImage(it, projectId)
                    return@execute imageLocation
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Example: project id 42 gives "ProjectImage_42.jpeg". shouldUpdateProjectImage looks the file
     * up by this name as its global id.
     */
    internal fun getImageName(projectId: String): String {
        return "ProjectImage_${projectId}.jpeg"
    }

    /**
     * Returns true when no file row with the image name exists or the row has no
     * lastDownloadedDate. Otherwise it returns true only when the download is older than the skip
     * period. Example: a download 12 days ago gives 1,036,800,000 ms, which is above 864,000,000,
     * so the result is true.
     */
    private suspend fun shouldUpdateProjectImage(projectId: String) = withContext(dispatcher) {
        val file = DatabaseUtil.safeExecuteAsOneOrNull(workDatabase.fileQueries.findByGlobalId(getImageName(projectId)))
            ?: return@withContext true
        val lastDownloadDate = file.lastDownloadedDate
        val lastUpdateTime = if (lastDownloadDate != null) {
            val differenceTime = Clock.System.now().toEpochMilliseconds() - lastDownloadDate
            differenceTime
        } else {
            return@withContext true
        }
        return@withContext lastUpdateTime > updateSkipPeriod
    }


    /**
     * Records the image as a downloaded and uploaded file of the project. fileName is used for
     * filename, name and globalId, and lastDownloadedDate is stamped with the current epoch
     * milliseconds, the value shouldUpdateProjectImage compares. A later check finds this row only
     * if fileName equals getImageName(projectId).
     */
    internal suspend fun saveProjectImageToDB(
        fileName: String,
        projectId: String
    ): Unit = withContext(dispatcher) {
        workDatabase.fileQueries.addFile(
            contentType = null,
            downloaded = 1L,
            filename = fileName,
            folderId = null,
            applicationId = projectId,
            globalId = fileName,
            name = fileName,
            size = null,
            type = null,
            unityNotifiedStatus = 0L,
            uploaded = 1L,
            lastDownloadedDate = Clock.System.now().toEpochMilliseconds(),
            lastModifiedDate = null,
            description = null
        )
    }


    /**
     * Builds an Application row with defaults for everything the caller leaves out: active,
     * enabled and visible, documents supported, queries and geometry not, and sync status SYNCED.
     * As a result, the "EB" parent is SYNCED, while toApplication passes NOT_SYNCED.
     * lastDocumentUpdate is stored as lastCustomFieldsSync, picturePath as applicationPicturePath,
     * and the status as its enum name. lastOpened is always null.
     */
    private fun newApplication(
        active: Long = 1,
        configVersion: Long = 0,
        defaultScreen: String? = null,
        description: String? = null,
        enabled: Long = 1,
        filter: String? = null,
        id: String,
        rmEnabled: Long = 0,
        shortCode: String? = null,
        subTenant: String? = null,
        toolTipText: String? = null,
        version: Long? = null,
        visible: Boolean = true,
        statusId: Long? = null,
        statusName: String? = null,
        documentRootId: String? = null,
        parentAppId: String? = null,
        targetDate: String? = null,
        startDate: String? = null,
        createdDate: String? = null,
        supportsDocuments: Boolean = true,
        supportsQueries: Boolean = false,
        lastDocumentUpdate: String? = null,
        valuesJson: ValuesJson? = null,
        formDefinitionId: String? = null,
        supportsGeometry: Boolean = false,
        picturePath: String? = null,
        syncStatus: ApplicationDetailsSyncStatus = ApplicationDetailsSyncStatus.SYNCED,
        lastDetailsSync: String? = null
    ): Application {

        return Application(
            active = active,
            configVersion = configVersion,
            defaultScreen = defaultScreen,
            description = description,
            enabled = enabled,
            filter = filter,
            id = id,
            rmEnabled = rmEnabled,
            shortCode = shortCode,
            subTenant = subTenant,
            toolTipText = toolTipText,
            version = version,
            visible = visible,
            statusId = statusId,
            statusName = statusName,
            documentRootId = documentRootId,
            parentAppId = parentAppId,
            targetDate = targetDate,
            startDate = startDate,
            createdDate = createdDate,
            supportsDocuments = supportsDocuments,
            supportsQueries = supportsQueries,
            lastCustomFieldsSync = lastDocumentUpdate,
            valuesJson = valuesJson,
            formDefinitionId = formDefinitionId,
            supportsGeometry = supportsGeometry,
            applicationPicturePath = picturePath,
            sync_status = syncStatus.name,
            lastDetailsSync = lastDetailsSync,
            lastOpened = null,
        )
    }

    /**
     * Holds the result of building one project's form. values is keyed by custom field id or
     * localized core name. attributeDefinitions is null when the custom section has no fields.
     * displayGroup is the group those definitions belong to.
     */
    private data class TransformedSection(
        val values: Map<String, JsonElement>,
        val attributeDefinitions: List<AttributeDefinition>?,
        val displayGroup: AttributeDisplayGroup
    )

    /**
     * Create the sql entities for custom sections coming from Ebuilder
     */
    private fun transformSections(projectDetails: ProjectDetails, customSection: WorkflowCustomSection, formDefinitionId: String): TransformedSection {
        val displayGroup = customSection.toDisplayGroup(formDefinitionId, 0L)

        /**
         * Each field becomes an attribute definition in this group. It is editable only when its
         * matching value says so, and not editable when no value matches. If several values share
         * a field id, find takes the first one for editability.
         */
        val attributeDefinitions = customSection.fields?.map { field ->
            val fieldValue = customSection.values.find { value -> value.fieldId == field.fieldId }
            field.toAttributeDefinition(
                displayGroupId = displayGroup._id,
                formDefinitionId = formDefinitionId,
                isEditable = fieldValue?.isEditable ?: false
            )
        }?.toMutableList()

        /**
         * associate keeps the last value when a fieldId repeats.
         */
        val values = customSection.values
            .associate { it.fieldId to JsonPrimitive(it.value) }.toMutableMap()

        val coreValues = createCoreApplicationValues(projectDetails)

        /**
         * Core values are put after the custom ones, so a custom field whose id equals a core key
         * is overwritten.
         */
        values.putAll(coreValues)

        /**
         * Core attributes are appended only when fields is non-null. With null fields, the core
         * values are still added to values, but no definitions are written.
         */
        attributeDefinitions?.addAll(createCoreApplicationAttributes(formDefinitionId, displayGroup._id))

        return TransformedSection(values, attributeDefinitions, displayGroup)
    }

    /**
     * Create the sql entities for the project details which are originally core attributes of an application,
     * These attributes are not unique to ebuilder projects.
     */
    private fun createCoreApplicationAttributes(formDefinitionId: String, displayGroupId: String): List<AttributeDefinition> {
        // Each globalId is the same localized text used as a key in createCoreApplicationValues,
        // which pairs each attribute with its value. The location attribute has the heading
        // "LOCATION", the key fetchProjectImageAndLocation writes. It has no entry in the core
        // values. All entries share position 1 and display false. Each id is the column name
        // followed by the form id, so a later fetch for the same form replaces these rows.
        return listOf(
            newAttributeDefinition(
                description = text(SharedRes.strings.project),
                attributeDisplayGroup = displayGroupId,
                columnName = text(SharedRes.strings.project),
                aliasName = text(SharedRes.strings.project),
                visibility = false,
                formdefinition = formDefinitionId,
                id = text(SharedRes.strings.project) + formDefinitionId,
                sortOrder = 1,
                type = "FieldTypeString",
                editable = true,
            ),
            newAttributeDefinition(
                description = text(SharedRes.strings.description),
                attributeDisplayGroup = displayGroupId,
                columnName = text(SharedRes.strings.description),
                aliasName = text(SharedRes.strings.description),
                visibility = false,
                formdefinition = formDefinitionId,
                id = text(SharedRes.strings.description) + formDefinitionId,
                sortOrder = 1,
                type = "FieldTypeString",
                editable = true,
            ),
            newAttributeDefinition(
                description = text(SharedRes.strings.address),
                attributeDisplayGroup = displayGroupId,
                columnName = text(SharedRes.strings.address),
                aliasName = text(SharedRes.strings.address),
                visibility = false,
                formdefinition = formDefinitionId,
                id = text(SharedRes.strings.address) + formDefinitionId,
                sortOrder = 1,
                type = "FieldTypeString",
                editable = true,
            ),
            newAttributeDefinition(
                description = text(SharedRes.strings.status),
                attributeDisplayGroup = displayGroupId,
                columnName = text(SharedRes.strings.status),
                aliasName = text(SharedRes.strings.status),
                visibility = false,
                formdefinition = formDefinitionId,
                id = text(SharedRes.strings.status) + formDefinitionId,
                sortOrder = 1,
                type = "FieldTypeString",
                editable = true,
            ),
            newAttributeDefinition(
                description = text(SharedRes.strings.start_date),
                attributeDisplayGroup = displayGroupId,
                columnName = text(SharedRes.strings.start_date),
                aliasName = text(SharedRes.strings.start_date),
                visibility = false,
                formdefinition = formDefinitionId,
                id = text(SharedRes.strings.start_date) + formDefinitionId,
                sortOrder = 1,
                type = "FieldTypeString",
                editable = true,
            ),
            newAttributeDefinition(
                description = text(SharedRes.strings.project_target_date),
                attributeDisplayGroup = displayGroupId,
                columnName = text(SharedRes.strings.project_target_date),
                aliasName = text(SharedRes.strings.project_target_date),
                visibility = false,
                formdefinition = formDefinitionId,
                id = text(SharedRes.strings.project_target_date) + formDefinitionId,
                sortOrder = 1,
                type = "FieldTypeString",
                editable = true,
            ),
            newAttributeDefinition(
                description = text(SharedRes.strings.project_admin),
                attributeDisplayGroup = displayGroupId,
                columnName = text(SharedRes.strings.project_admin),
                aliasName = text(SharedRes.strings.project_admin),
                visibility = false,
                formdefinition = formDefinitionId,
                id = text(SharedRes.strings.project_admin) + formDefinitionId,
                sortOrder = 1,
                type = "FieldTypeString",
                editable = true,
            ),
            newAttributeDefinition(
                description = text(SharedRes.strings.project_location),
                attributeDisplayGroup = displayGroupId,
                columnName = "LOCATION",
                aliasName = text(SharedRes.strings.project_location),
                visibility = false,
                formdefinition = formDefinitionId,
                id = "LOCATION" + formDefinitionId,
                sortOrder = 1,
                type = "FieldTypeGeometry",
                editable = false,
            )
        )
    }

    /**
     * Builds the seven core values. Dates are formatted only when present, so a missing date
     * becomes JSON null. The admin name joins first and last name with one space.
     */
    private fun createCoreApplicationValues(projectDetails: ProjectDetails): Map<String, JsonPrimitive> {
        val startDate = projectDetails.projectStartDate?.format()
        val targetDate = projectDetails.projectTargetDate?.format()

        return mapOf(
            text(SharedRes.strings.project) to JsonPrimitive(projectDetails.name),
            text(SharedRes.strings.description) to JsonPrimitive(projectDetails.description),
            text(SharedRes.strings.address) to JsonPrimitive(projectDetails.address),
            text(SharedRes.strings.status) to JsonPrimitive(projectDetails.projectStatusDisplayName),
            text(SharedRes.strings.start_date) to JsonPrimitive(startDate),
            text(SharedRes.strings.project_target_date) to JsonPrimitive(targetDate),
            text(SharedRes.strings.project_admin) to JsonPrimitive(projectDetails.projectAdminFirstName + " " + projectDetails.projectAdminLastName)
        )
    }

    /**
     * Builds the GIS client for the key's base URL with "/api/geolocation/" appended. The
     * implementation is resolved from Koin with the configuration and the credentials service as
     * parameters.
     */
    private fun createGisApi(serviceMappingKey: ServiceMappingKey): EbuilderGisApiInterface {
        val apiConfiguration = ApiConfiguration("${serviceMappingKey.baseUrl}/api/geolocation/")
        return get<EbuilderGisApiInterface> { parametersOf(apiConfiguration, credentialsService) }
    }


    /**
     * Works the same way as createGisApi, but for the REST client, appending "/ws/ebRestAPI.svc/"
     * to the base URL.
     */
    private fun createEbuilderApi(serviceMappingKey: ServiceMappingKey): EbuilderApiInterface {
        val apiConfiguration = EbuilderApiConfiguration("${serviceMappingKey.baseUrl}/ws/ebRestAPI.svc/")
        return get<EbuilderApiInterface> { parametersOf(apiConfiguration, credentialsService) }
    }

}
