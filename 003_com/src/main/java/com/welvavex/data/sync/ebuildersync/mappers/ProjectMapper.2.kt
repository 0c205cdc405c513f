package com.welvavex.data.sync.ebuildersync.mappers

import com.welvavex.data.repository.attributedefinition.newAttributeDefinition
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.ebuilder.workflows.ActivityFilterConfig
import com.welvavex.data.repository.ebuilder.workflows.ActivitySortConfig
import com.welvavex.data.repository.util.DateUtilsJvm
import com.welvavex.data.sync.ebuildersync.toAttributeDefinition
import com.welvavex.kmp.ebuilder.api.models.project.Project
import com.welvavex.kmp.ebuilder.api.models.project.ProjectDetails
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.guidFormat
import com.welvavex.unity.api.model.ApplicationDetailsSyncStatus
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import tables.apps.Application
import tables.forms.AttributeDefinition
import tables.forms.AttributeDisplayGroup
import tables.forms.FormDefinition
import tables.user.UserAccount_Application

/**
 * Handles mappings from Construct domain objects to Box domain objects.
 *
 * Given the dependencies of loading remote and local models, while mapping them to the local domain models an interface is provided to load all the data required for the mappings.
 * That way we can make use of suspend functions when necessary to load data, while making the mapping models used in the sync process simpler, and synchronous.
 */
class ProjectMapper(
    private val accountId: String,
    private val userId: String,
    private val remoteDataLoader: RemoteDataLoader,
    private val localDataLoader: LocalDataLoader,
    private val labelProvider: LabelProvider
) {

    data class LocalEntities(
        val applications: List<Application>,
        val deletedApplications: List<Application>,
        val formDefinitions: List<FormDefinition>,
        val mainDisplayGroups: List<AttributeDisplayGroup>,
        val attributeDefinitions: List<AttributeDefinition>,
        /**
         * [UserAccount_Application] relationships to create for the user: the "EB" root
         * relationship when no applications existed locally, and one entry per new project.
         */
        val userApplicationRelationship: List<UserAccount_Application>
    )

    /*
    * This interface provides a way to get the local data required for the mapping.
    * The Welvavex Construct and Box model mapping is partially made with suspend functions, but the mapping logic itself is sync to simplify the use of the model in the sync process.
    */
    interface LocalDataLoader {
        suspend fun getConstructApplications(): Collection<Application>
        suspend fun getApplication(applicationId: String): Application?
    }

    /*
    * This interface provides a way to synchronise the remote data required for the mapping.
    * The Welvavex Construct and Box model mapping is partially made with suspend functions, but the mapping logic itself is sync to simplify the use of the model in the sync process.
    */
    interface RemoteDataLoader {
        suspend fun getProjectsHeaders(
            accountId: String,
            projectId: String
        ): Collection<Project>

        suspend fun getMultipleProjectDetails(
            accountId: String,
            userId: String,
            page: Int
        ): Collection<ProjectDetails>

        suspend fun getProjectDetails(
            userId: String,
            projectId: String
        ): ProjectDetails
    }

    /**
     * This interface represents labels used in the Box project.
     */
    interface LabelProvider {
        // Standard labels
        val projectLabel: String
        val descriptionLabel: String
        val addressLabel: String
        val statusLabel: String
        val startDateLabel: String
        val targetDateLabel: String
        val projectAdminLabel: String
        val createDateLabel: String
        val dueDateLabel: String

        // Headers labels
        val headerLabel: String
    }

    /**
     * Maps the remote construct data, to Box local domain models. Requires the [remoteDataLoader] to be set, in order to request data from Construct.
     */
    suspend fun map(): LocalEntities {
        val existingApplications = localDataLoader.getConstructApplications().associateBy { it.id }
        val serverProjects: Collection<Project> = remoteDataLoader.getProjectsHeaders(
            accountId, userId
        )

        val serversProjectsToUpdate = serverProjects.filterOutUpToDateProjects(
            existingApplications
        )

        val projectDetails = getProjectDetails(
            accountId, userId, 5
        ).associate { it.projectId to it.toAttributesAndValues() }

        // A project is new when its id has no local record. Only these get form definitions,
        // display groups and user relationships.
        val newProjectsOnly = serverProjects.filter {
            !existingApplications.containsKey(
                it.id
            )
        }

        val newFormDefinitions = newProjectsOnly.toFormDefinitions()
        val newDisplayGroups = newProjectsOnly.toDisplayGroups(
            labelProvider.headerLabel
        )

        /*
        * If the user has no Construct applications locally, the user app relationship with the root node "EB" is re-established.
        */
        val rootApplicationRelationship = if (existingApplications.isEmpty()) {
            UserAccount_Application(
                appId = "EB",
                userName = userId
            )
        } else null

        val newRelationships = newProjectsOnly.toUserAccountApplication(
            userId,
            rootApplicationRelationship
        )

        val newAndUpdatedApplications = serversProjectsToUpdate.toApplications(
            projectDetails.mapValues { it.value.second },
            existingApplications,
            projectDetails.keys
        )

        // Attribute definitions come from every fetched detail, not only from the projects being
        // updated.
        val attributeDefinitions = projectDetails.values.flatMap { it.first }

        val serverProjectsIds = serverProjects.map { it.id }.toSet()

        return LocalEntities(
            applications = newAndUpdatedApplications,
            deletedApplications = existingApplications.values
                .filter { !serverProjectsIds.contains(it.id) },
            formDefinitions = newFormDefinitions,
            mainDisplayGroups = newDisplayGroups,
            attributeDefinitions = attributeDefinitions,
            userApplicationRelationship = newRelationships
        )
    }

    /**
     * Maps the remote construct data, to Box local domain models. Requires the [remoteDataLoader] to be set, in order to request data from Construct.
     */
    suspend fun map(projectId: String): Pair<Application, List<AttributeDefinition>> {
        val (attributes, values) = remoteDataLoader.getProjectDetails(userId, projectId)
            .toAttributesAndValues()
        val application = localDataLoader.getApplication(projectId)
        // Details need the header record; without it checkNotNull throws IllegalStateException,
        // after the remote call has already been made.
        checkNotNull(application) { "Cannot load the details of a project before downloading the header information. The application record should exist" }

        // Stamped in ISO-8601 form by Instant.toString().
        val lastUpdate = Clock.System.now().toString()
        return application.copy(
            lastCustomFieldsUpdate = lastUpdate,
            valuesJson = ValuesJson(values.toMutableMap())
        ) to attributes
    }

    /**
     * Converts the projects to applications, adding the "EB" root and "ALL_ACTIVITY_TYPES" applications when they don't exist locally.
     */
    private suspend fun Collection<Project>.toApplications(
        values: Map<String, Map<String, JsonElement>>,
        existingApplications: Map<String, Application>,
        detailsDownloaded: Set<String>
    ): List<Application> {
        val result = mutableListOf<Application>()
        result.addAll(this.map {
            val existingApp = existingApplications[it.id]
            val syncStatus = if (existingApp?.sync_status != null) {
                // valueOf throws IllegalArgumentException if the stored text is not an enum name.
                // It reads back the syncStatus.name that newApplication writes.
                ApplicationDetailsSyncStatus.valueOf(existingApp.sync_status)
            } else ApplicationDetailsSyncStatus.NOT_SYNCED
            it.toApplication(
                syncStatus,
                it.id.guidFormat(),
                values[it.id],
                lastDetailsSync = existingApp?.lastDetailsSync,
                lastCustomFieldsSync = if (detailsDownloaded.contains(it.id)) (Clock.System.now()
                    .toString()) else null
            )
        })

        // The "EB" and "ALL_ACTIVITY_TYPES" records are appended only when missing locally, and
        // take the SYNCED default status rather than a project's status.
        if (localDataLoader.getApplication("EB") == null) {
            result.add(
                newApplication(
                    description = "DPD",
                    id = "EB",
                    shortCode = "EB",
                    toolTipText = "e-Builder"
                )
            )
        }

        if (localDataLoader.getApplication("ALL_ACTIVITY_TYPES") == null) {
            result.add(
                newApplication(id = "ALL_ACTIVITY_TYPES")
            )
        }

        return result
    }

    /**
     * Converts a Construct collection of [Project] to a list of [FormDefinition]
     */
    private fun Collection<Project>.toFormDefinitions(): List<FormDefinition> {
        return map { it.newFormDefinition() }
    }

    /**
     * Converts a Construct collection of [Project] to a list of [AttributeDisplayGroup]
     */
    private fun Collection<Project>.toDisplayGroups(
        displayGroupName: String
    ): List<AttributeDisplayGroup> {
        return map {
            // One main group per project, at display order 0, with id and screenAppId both set to
            // the guid-formatted project id.
            AttributeDisplayGroup(
                id = it.id.guidFormat(),
                groupName = displayGroupName,
                displayOrder = 0L,
                screenAppId = it.id.guidFormat(),
                isMainGroup = true
            )
        }
    }

    /**
     * Converts a Construct collection of [Project] to a list of [UserAccount_Application]
     */
    private fun Collection<Project>.toUserAccountApplication(
        userName: String,
        rootApplicationRelationship: UserAccount_Application?
    ): List<UserAccount_Application> {
        val result = mutableListOf<UserAccount_Application>()
        if (rootApplicationRelationship != null) {
            result.add(rootApplicationRelationship)
        }

        result.addAll(
            this.map {
                UserAccount_Application(
                    appId = it.id,
                    userName = userName
                )
            }
        )

        return result
    }

    private fun ProjectDetails.toAttributesAndValues(): Pair<List<AttributeDefinition>, Map<String, JsonElement>> {
        val standardFieldsValues = this.createStandardFieldValues()
        val standardAttributes = this.createStandardFieldAttributes()
        val customSections = this.customSections

        if (customSections.isNullOrEmpty()) {
            return standardAttributes to standardFieldsValues
        }

        // Only the first custom section is used
        val section = customSections.first()
        // associateBy keeps the last value when fieldIds repeat.
        val sectionValues = section.values.associateBy { it.fieldId }
        val customFieldAttributeDefinitions =
            section.fields?.mapIndexed { index, field ->
                val value = sectionValues[field.fieldId]
                // A field with no matching value entry is read-only.
                val isEditable = value?.isEditable ?: false
                field.toAttributeDefinition(
                    applicationId = projectId,
                    sectionId = projectId,
                    isFieldEditable = isEditable,
                    index
                )
            } ?: emptyList<AttributeDefinition>()

        // On a key clash between a standard label and a custom fieldId, the custom value wins,
        // because the right-hand map of plus overrides.
        return (standardAttributes + customFieldAttributeDefinitions) to (
                standardFieldsValues + section.values.associate {
                    it.fieldId to
                            JsonPrimitive(
                                it.value
                            )
                }
                )
    }

    private fun ProjectDetails.createStandardFieldValues(): Map<String, JsonPrimitive> {
        val projectDate = DateUtilsJvm.format(projectStartDate)
        val targetDate = DateUtilsJvm.format(projectTargetDate)
        // Labels are both the keys here and the ids of the standard attributes, which is how each
        // value lines up with its definition. Two equal labels would collapse into one entry, with
        // the later value winning.
        return mapOf(
            labelProvider.projectLabel to JsonPrimitive(this.name),
            labelProvider.descriptionLabel to JsonPrimitive(this.description),
            labelProvider.addressLabel to JsonPrimitive(this.address),
            labelProvider.statusLabel to JsonPrimitive(this.projectStatusDisplayName),
            labelProvider.startDateLabel to JsonPrimitive(projectDate),
            labelProvider.targetDateLabel to JsonPrimitive(targetDate),
            labelProvider.projectAdminLabel to JsonPrimitive(
                "${this.projectAdminFirstName} ${this.projectAdminLastName}"
            )
        )
    }

    private fun ProjectDetails.createStandardFieldAttributes(): List<AttributeDefinition> {
        val projectId = this.projectId.guidFormat()
        val standardAttributes = listOf(
            createStandardAttribute(
                projectId = projectId,
                label = labelProvider.projectLabel,
                displayOrder = 1
            ),
            createStandardAttribute(
                projectId = projectId,
                label = labelProvider.descriptionLabel,
                displayOrder = 2
            ),
            createStandardAttribute(
                projectId = projectId,
                label = labelProvider.addressLabel,
                displayOrder = 3
            ),
            createStandardAttribute(
                projectId = projectId,
                label = labelProvider.statusLabel,
                displayOrder = 4
            ),
            createStandardAttribute(
                projectId = projectId,
                label = labelProvider.startDateLabel,
                displayOrder = 5
            ),
            createStandardAttribute(
                projectId = projectId,
                label = labelProvider.targetDateLabel,
                displayOrder = 6
            ),
            createStandardAttribute(
                projectId = projectId,
                label = labelProvider.projectAdminLabel,
                displayOrder = 7
            )
        )

        return standardAttributes
    }

    /**
     * Loads project details page by page; a failing page is logged and treated as empty.
     */
    private suspend fun getProjectDetails(
        accountId: String,
        userId: String,
        numberOfPages: Int
    ): List<ProjectDetails> {
        val results = mutableListOf<ProjectDetails>()
        var currentPage = 1
        val pageSize = 50
        var lastResponseSize = pageSize
        // Pages are requested from 1 with a post-incremented counter, so the loop makes at most
        // numberOfPages calls. With 5 pages of 50 that is up to 250 details. A page shorter than
        // 50 ends paging, and so does a failed page: it counts as size 0, so later pages are never
        // requested.
        do {
            val response = try {
                remoteDataLoader.getMultipleProjectDetails(
                    accountId = accountId,
                    userId = userId,
                    page = currentPage++
                )
            } catch (e: Exception) {
                // The fixed message is logged only when the exception carries none.
                errorLog(
                    "${e.message ?: "Error while synchronizing the Welvavex Construct project"}"
                )
                listOf()
            }
            results.addAll(response)
            lastResponseSize = response.size
        } while (lastResponseSize >= pageSize && currentPage <= numberOfPages)

        return results
    }

    private fun Collection<Project>.filterOutUpToDateProjects(
        existingApplications: Map<String, Application>
    ): List<Project> {
        return this.filter { project ->
            val existingApplication = existingApplications[project.id]

            if (existingApplication == null) {
                // New application. Always update.
                true
            } else {
                // Instant.parse throws on text that is not ISO-8601, which aborts the whole map()
                // call.
                val dateCreated = existingApplication.lastDetailsSync?.let { Instant.parse(it) }
                // A project with no recorded detail sync counts as out of date.
                val milliseconds = if (dateCreated != null) {
                    (Clock.System.now()
                        .toEpochMilliseconds() - (dateCreated).toEpochMilliseconds())
                } else Long.MAX_VALUE
                // A project is kept when its last detail sync is older than UPDATE_SKIP_PERIOD
                // milliseconds; a sync 2 hours ago gives 7,200,000.
                milliseconds > UPDATE_SKIP_PERIOD
            }
        }
    }

    /**
     * Creates a [FormDefinition] instance using this project's values.
     */
    private fun Project.newFormDefinition(): FormDefinition {
        // Arguments are positional, so the nulls, the empty string and the 1 must stay in the
        // slots of FormDefinition's constructor.
        return FormDefinition(
            this.id,
            "Project Information",
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            "",
            ActivitySortConfig.config,
            ActivityFilterConfig.config,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            1,
            null
        )
    }

    private fun Project.toApplication(
        syncStatus: ApplicationDetailsSyncStatus,
        formDefinitionId: String,
        valuesJson: Map<String, JsonElement>? = null,
        lastDetailsSync: String? = null,
        lastCustomFieldsSync: String? = null
    ): Application {
        return newApplication(
            id = this.id,
            description = this.name,
            formDefinitionId = formDefinitionId,
            toolTipText = this.description,
            statusId = this.statusId,
            statusName = this.statusName,
            documentRootId = this.documentRootId,
            parentAppId = "EB",
            targetDate = this.targetDate.toString(),
            startDate = this.startDate.toString(),
            createdDate = this.createdDate.toString(),
            lastCustomFieldsUpdate = lastCustomFieldsSync,
            valuesJson = valuesJson?.let { ValuesJson(it.toMutableMap()) },
            syncStatus = syncStatus,
            lastDetailsSync = lastDetailsSync
        )
    }

    /**
     * Creates a new [Application] with the given values.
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
        lastCustomFieldsUpdate: String? = null,
        valuesJson: ValuesJson? = null,
        formDefinitionId: String? = null,
        supportsGeometry: Boolean = false,
        picturePath: String? = null,
        syncStatus: ApplicationDetailsSyncStatus = ApplicationDetailsSyncStatus.SYNCED,
        lastDetailsSync: String? = null
    ): Application {
        // Arguments are positional, so their order must match Application's constructor exactly;
        // the final null fills the last slot.
        return Application(
            active,
            configVersion,
            defaultScreen,
            description,
            enabled,
            filter,
            id,
            rmEnabled,
            shortCode,
            subTenant,
            toolTipText,
            version,
            visible,
            statusId,
            statusName,
            documentRootId,
            parentAppId,
            targetDate,
            startDate,
            createdDate,
            supportsDocuments,
            supportsQueries,
            lastCustomFieldsUpdate,
            valuesJson,
            formDefinitionId,
            supportsGeometry,
            picturePath,
            syncStatus.name,
            lastDetailsSync,
            null
        )
    }

    /**
     * Creates a new [AttributeDefinition] with the given values.
     */
    private fun createStandardAttribute(
        projectId: String,
        label: String,
        displayOrder: Long
    ): AttributeDefinition {
        return newAttributeDefinition(
            id = label,
            label = label,
            name = label,
            formDefinitionId = projectId,
            displayGroupId = projectId,
            formDefinitionUniqueId = projectId + label,
            displayOrder = displayOrder
        )
    }
}
