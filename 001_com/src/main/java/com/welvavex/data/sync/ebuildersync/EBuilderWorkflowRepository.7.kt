package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.DatabaseUtil
import com.welvavex.data.createDomainItemType
import com.welvavex.data.repository.PelnetixClassifications
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.data.sync.common.AssetConfigurations
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.guidFormat
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tables.apps.Application_DomainItemType
import tables.apps.Module_DomainItemClassification
import tables.domain.DomainItemClassification
import tables.forms.FormDefinition
import tables.workflow.DomainItemType
import tables.workflow.FormDefinitionDomainItemStatusType

/**
 * Mirrors the workflow types the user may start in a project into local classifications, domain
 * item types, form definitions and their link rows.
 */
class EBuilderWorkflowRepository(
    private val credentialsService: CredentialsServiceInterface,
    private val dispatcher: CoroutineDispatcher,
) : EBuilderWorkflowRepositoryInterface, DbClient {

    companion object {
        private const val ALL_ACTIVITY_TYPES = "ALL_ACTIVITY_TYPES"
        private const val CORE_FORM_DEFINITION = "EBUILDER_CORE_FORM_DEFINITION"
    }

    /**
     * A null projectId falls back to the project stored in the credentials. Without a user id,
     * project id or API, nothing is loaded or written.
     */
    override suspend fun fetchWorkflowsToStart(projectId: String?) {
        withContext(dispatcher) {
            val userId = credentialsService.getUserId() ?: return@withContext
            val projectId = projectId ?: credentialsService.getProjectId() ?: return@withContext

            val api = ebuilderApi ?: return@withContext
            val allWorkflows = try {
                api.workflow.getWorkflowTypes(userId = userId, projectId = projectId)
            } catch (ex: Exception) {
                // Cancellation is rethrown so it is not logged and turned into an empty result.
                // Any other failure leaves no workflows, but the asset and all-activities entries
                // are still built and saved.
                if (ex is CancellationException) throw ex
                errorLog("Failed to load workflow types", ex)
                emptyArray()
            }
                .filter { it.canCreateNew && it.workflowSubModuleType != 1 }

            // Build supporting data
            val classificationsDeferred = async { loadExistingClassifications(projectId) }
            val existingClassificationsByUniqueId =
                classificationsDeferred.await().associateBy { it.id }

            // 1. Create classification
            //    New classification
            val finalClassifications = allWorkflows
                .filter { classification ->
                    !existingClassificationsByUniqueId.containsKey(classification.uniqueId(projectId))
                }
                .map {
                    it.toDomainClassification(
                        formDefinitionId = CORE_FORM_DEFINITION,
                        canCreateNew = it.canCreateNew(),
                        projectGuid = projectId,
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
            // Inserting at index 0 after the asset entry gives the order: all-activities root,
            // asset, then new workflow classifications.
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
                // A launch inside withContext runs alongside the rest, but the call does not
                // return until it finishes. If it fails, the whole fetch is cancelled.
                saveClassifications(
                    allWorkflows = allWorkflows,
                    existingClassificationsByUniqueId = existingClassificationsByUniqueId,
                    projectId = projectId,
                )
            }

            // 2. DomainItemType
            val domainItemTypeDeferred = async {
                loadExistingDomainItemTypes(allWorkflows, projectId)
            }
            val existingDomainItemTypesById =
                domainItemTypeDeferred.await().associateBy { it._id }.toMutableMap()

            val newWorkflows = allWorkflows.filter { workflow ->
                existingDomainItemTypesById.values.none { it._id == workflow.uniqueId(projectId) }
            }

            val formDefinitionsById = newWorkflows.associate {
                guidFormat(it.uniqueId(projectId)) to
                    newFormDefinition().copy(domainItemId = it.uniqueId(projectId))
            }.toMutableMap<String, FormDefinition?>()

            //  Create-status form definitions for existing types that have none yet
            val createStatusFormDefinitions = existingDomainItemTypesById.values.associate { type ->
                val formDefinition =
                    DatabaseUtil.safeExecuteAsOneOrNull(
                        configDatabase.formDefinitionDomainItemStatusTypeQueries.getFormDefinitionByDomainItemStatusAndTypeId(
                            domainItemStatusType = text(SharedRes.strings.create_status),
                            domainItemId = type._id,
                            canReclassify = true,
                        ),
                    )

                // Existing types that already have a create-status form definition map to null.
                // Only the non-null entries lead to a new status row below.
                val shouldCreate = formDefinition == null
                type._id to if (shouldCreate) newFormDefinition() else null
            }
            // Entries for existing types are keyed by the raw _id, and those for new workflows by
            // guidFormat(uniqueId).
            formDefinitionsById.putAll(createStatusFormDefinitions)

            // Update DomainItemType
            for (type in existingDomainItemTypesById.values) {
                // Existing types take the latest name and canCreateNew from the server. Types the
                // server no longer returns keep their stored values.
                val newWorkflow = allWorkflows.firstOrNull {
                    it.uniqueId(projectId) == type._id
                }

                newWorkflow?.let {
                    val updatedType = type.copy(
                        name = it.name,
                        canCreateNew = it.canCreateNew(),
                    )
                    // Only keys already in the map are overwritten, so the key set stays the same
                    // while its values are iterated. Adding a key here would break the loop.
                    existingDomainItemTypesById[type._id] = updatedType
                }
            }

            // Create DomainItemType
            val newDomainItemTypes = newWorkflows
                .map { workflow ->
                    createDomainItemType(
                        uniqueId = workflow.uniqueId(projectId),
                        name = workflow.name,
                        status = text(SharedRes.strings.create_status),
                        projectId = projectId,
                        description = "",
                        workflowRevisionId = workflow.uniqueId(projectId),
                        workFlowBaseId = workflow.uniqueId(projectId),
                        canReclassify = workflow.canCreateNew(),
                    )
                }
                .associateBy { it._id }

            // 3. create FormDefinitionDomainItemStatusType
            val newFormDefinitionDomainItemStatusTypes = newWorkflows
                .mapNotNull { workflow ->
                    val formDefinition = formDefinitionsById[workflow.uniqueId(projectId)]
                    // A workflow with no form definition under this key gets no create-status row.
                    formDefinition?.let {
                        FormDefinitionDomainItemStatusType(
                            formDefinitionId = it._id,
                            domainItemStatusType = text(SharedRes.strings.create_status),
                            domainItemTypeId = guidFormat(workflow.uniqueId(projectId)),
                            canReclassify = true,
                        )
                    }
                }.toMutableList()

            newFormDefinitionDomainItemStatusTypes += existingDomainItemTypesById.values.mapNotNull { type ->
                val createFormDefinition = createStatusFormDefinitions[type._id]
                if (formDefinitionsById[type._id] != null) {
                    FormDefinitionDomainItemStatusType(
                        formDefinitionId = createFormDefinition?._id ?: "",
                        domainItemStatusType = text(SharedRes.strings.create_status),
                        domainItemTypeId = type._id,
                        canReclassify = true,
                    )
                } else {
                    null
                }
            }

            // 4. create Application_DomainItemType
            val existingItemTypeDeferred = async {
                loadExistingApplicationDomainItemTypes(projectId, userId)
            }
            // The lookup is keyed by domainitemtype_id, so a type already linked for this project
            // and user is not linked again.
            val existingApplicationItemTypes = existingItemTypeDeferred.await().associateBy { it.domainitemtype_id }

            // Both new types and refreshed existing types get an application link when they lack
            // one.
            val applicationDomainItemTypes = (newDomainItemTypes.values + existingDomainItemTypesById.values)
                .filterNot { existingApplicationItemTypes.containsKey(it._id) }
                .map {
                    Application_DomainItemType(
                        projectId = projectId,
                        domainitemtype_id = it._id,
                        userId = userId,
                        canUpdate = true,
                    )
                }

            // 5. create Module_DomainItemClassification
            val moduleDomainItemClassifications = allWorkflows.map {
                // Every fetched workflow gets a row on each run, not only new ones. The asset
                // entry uses 1L like the workflows, and the all-activities root uses 0L.
                Module_DomainItemClassification(projectId, guidFormat(it.uniqueId(projectId)), 1L)
            } + Module_DomainItemClassification(projectId, AssetConfigurations.assetClassificationId, 1L) +
                Module_DomainItemClassification(projectId, ALL_ACTIVITY_TYPES, 0L)

            //  Save metadata in background
            launch {
                // This receives the existing types as refreshed in the update loop, not as first
                // loaded.
                persistWorkflowData(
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
}
