package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.tryCallApi
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstance
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import tables.domain.DomainItemClassification

class EBuilderWorkflowRepository(
    private val credentialsService: CredentialsServiceInterface,
    private val dispatcher: CoroutineDispatcher,
    private val configCache: ConfigCacheInterface
) : EBuilderWorkflowRepositoryInterface, DbClient {

    /**
     * Nothing is fetched or written and onComplete is never called when the API, user id or
     * project id is missing, or when the response has no body.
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
                api.fetchWorkflowInstances(
                    userId = currentUserId,
                    projectId = projectId,
                    workflowTypeId = type,
                    type = filter,
                    pageNumber = page,
                    pageSize = pageSize,
                    sortBy = searchText
                )
            }

            // Instances whose submodule type is 1 are dropped; those with no workflowType are
            // kept.
            val workflowInstances = apiResponse.body()
                ?.filter { workflow -> workflow.workflowType?.workflowSubModuleType != 1 }
                ?: return@withContext

            val domainItemClassificationsDeferred = async {
                fetchExistingDomainItemClassifications()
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
            // Passes true when the filtered page holds fewer than pageSize items; with pageSize 20
            // and 13 kept, it is true.
            onComplete(workflowInstances.size < pageSize)
        }
    }

    private suspend fun handleUnityRecord(unityRecord: UnityRecord) {
        withContext(dispatcher) {
            configDatabase.apply {
                // The status is inserted before the group that refers to its domainitemstatus_id.
                transaction {
                    formDefinitionQueries.insertInto(unityRecord.formDefinition)
                    domainItemTypeQueries.insertOrReplaceInto(unityRecord.domainItemType)
                    unityRecord.appDomainItemTypes.forEach { record ->
                        application_DomainItemTypeQueries.insertOrReplaceInto(record)
                    }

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

                // Runs as a separate transaction after the config one commits, so a failure here
                // leaves the config rows written.
                workDatabase.apply {
                    transaction {
                        domainItemQueries.updateOrInsert(unityRecord.domainItem)
                    }
                }
            }
            // Cleared after every record so later reads reload the values just written.
            configCache.domainValueDataByDomainNameCache.clear()
            configCache.formDefinitionAttributeDefinitionsCache.clear()
        }
    }

    private suspend fun processWorkflowInstancesAndCreateUnityRecords(
        workflowInstances: List<WorkflowInstance>,
        existingDomainItemClassifications: Set<DomainItemClassification>,
        userId: String,
        searchInFilter: EBuilderConfigRepository.SearchInFilter,
        shouldKeepOutdatedItems: Boolean
    ) = withContext(dispatcher) {
        workflowInstances.createUnityRecords(
            shouldKeepOutdatedItems = shouldKeepOutdatedItems,
            searchInFilter = searchInFilter,
            existingDomainItemClassifications = existingDomainItemClassifications.toMutableSet(),
            userId = userId
        )
    }
}
