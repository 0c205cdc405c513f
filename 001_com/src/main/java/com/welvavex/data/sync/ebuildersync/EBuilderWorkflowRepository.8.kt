package com.welvavex.data.sync.ebuildersync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.Sequence
import com.welvavex.data.repository.newAttributeDisplayGroup
import com.welvavex.data.repository.attributedefinition.newAttributeDefinition
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.tryCallApi
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Public operations switch to the injected dispatcher before touching the API or the database.
 */
class EBuilderWorkflowRepository(
    private val credentialsService: CredentialsServiceInterface,
    private val dispatcher: CoroutineDispatcher
) : EBuilderWorkflowRepositoryInterface, DbClient {

    /**
     * Every call creates a new group and definition with fresh sequence ids, so calling it twice
     * for one form definition stores two of each.
     */
    private fun ConfigDatabase.insertAssociatedModelAttribute(formdDefinitionId: String) {

        // Associated Assets Display Group
        val associatedAssetsDisplayGroup = newAttributeDisplayGroup(
            id = Sequence.getNextValStr(),
            name = text(SharedRes.strings.dpd_workflow_associated_models_attribute_definition_label),
            sortOrder = 90L,
            formDefinition_id = formdDefinitionId,
        )

        // Hidden 3D model attribute shown in the display group above
        val associatedAssetsAttributeDefinition = newAttributeDefinition(
            text(SharedRes.strings.dpd_workflow_associated_models_attribute_definition_label),
            false,
            associatedAssetsDisplayGroup.get_id(),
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

        // The definition holds the group's id, so the group is written first.
        attributeDisplayGroupQueries.insertInto(associatedAssetsDisplayGroup)
        attributeDefinitionQueries.insertInto(associatedAssetsAttributeDefinition)
    }

    override suspend fun saveDynamicGridRows(internalId: Long): Unit = withContext(dispatcher) {
        updateDynamicGridRow(internalId)
    }

    override suspend fun fetchAndStoreWorkflowsInMyCourt() = withContext(dispatcher) {
        // A missing API client, user id or account id ends the fetch quietly, and nothing is
        // stored.
        val ebuilderApi = getEbuilderApi() ?: return@withContext
        val userId = credentialsService.getUserId() ?: return@withContext
        val accountId = credentialsService.getAccountId() ?: return@withContext
        val workflowTypeResponse = tryCallApi {
            ebuilderApi.fetchWorkflowInstances(
                count = DEFAULT_WORKFLOW_SEARCH_LIMIT,
                offset = DEFAULT_WORKFLOW_OFFSET,
                excludeActiveInMyCourt = false,
                excludeOutMyCourt = false,
                searchIn = EBuilderConfigRepository.SearchInFilter.IN_MY_COURT.value,
                searchInAccountId = null,
                accountId = accountId.toInt()
            )
        }
        // Workflows of sub module type 1 are skipped
        val workflowInstances = workflowTypeResponse.body()?.filter {
            // A workflow with no workflowType also passes this filter, since a null sub module
            // type is not equal to 1.
            it.workflowType?.workflowSubModuleType != 1
        } ?: return@withContext
        // The existing classifications are fully loaded before any instance is processed, so
        // processing can match against them.
        val existingDomainItemClassifications = async { loadExistingDomainItemClassifications() }.await()
        val newEbuilderRecordsWorkflowInstanceMappings = processWorkflowInstancesAndCreateUnityRecords(
            workflowInstances = workflowInstances,
            existingDomainItemClassifications = existingDomainItemClassifications,
            userId = userId,
            searchInFilter = EBuilderConfigRepository.SearchInFilter.IN_MY_COURT,
            populatePendingAttachments = false
        )
        newEbuilderRecordsWorkflowInstanceMappings.forEach { record ->
            handleUnityRecord(record)
        }
    }

}
