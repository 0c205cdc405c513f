package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.util.json
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import tables.DomainItem

class EBuilderWorkflowRepository(
    private val credentialsService: CredentialsServiceInterface
) : DbClient, EBuilderWorkflowRepositoryInterface {

    companion object {
        /**
         * Used both as the attribute's column name in the form definition and as the key into the
         * instance's values map.
         */
        private const val ATTRIBUTE_COMMITMENT = "Commitment"
    }

    override suspend fun processWorkflowInstance(
        internalId: Long,
        actionId: String,
    ): DomainItem? {
        return coroutineScope {
            // Load the required data one step after another
            val actionValues = async { loadActionValues(internalId) }.await()
            // Each load is awaited before the next starts, so the action is taken only after all
            // three have completed.
            async { loadInstanceValues(internalId) }.await()
            async { loadWorkflowFormValues(internalId) }.await()

            // Process workflow action
            val result = takeActionOnWorkflowInstance(
                internalId = internalId,
                action = actionId,
                values = actionValues,
            )

            // If workflow requires user action, refresh workflows in my court
            if (result?.requires_user_action == true) {
                // Runs only when the flag is exactly true; a null result or null flag skips the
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
        // Any missing API, credential, instance or field below returns quietly without calling the
        // API.
        withContext(Dispatchers.IO) {
            val commitmentApi = getEbuilderApi()?.getCostCommitment() ?: return@withContext
            val userId = credentialsService.getUserId() ?: return@withContext
            val projectId = credentialsService.getProjectId() ?: return@withContext
            val instance = getWorkDatabase().domainItemQueries
                .findByInternalId(internalId)
                .executeAsOneOrNull() ?: return@withContext

            // resolves attributes from domainItem via form definition
            val formDefinition = async {
                loadFormDefinition(instance)
            }.await() ?: return@withContext
            val attributes = async { loadAttributes(formDefinition) }.await()
            // A form without a Commitment attribute sends nothing.
            attributes.firstOrNull { it.columnName == ATTRIBUTE_COMMITMENT } ?: return@withContext

            val instanceId = instance.externalid ?: return@withContext
            val values = instance.values_json ?: return@withContext
            // The commitment is stored as a JSON string inside the values map and is decoded a
            // second time below.
            val commitmentValue = values.valuesMap?.get(ATTRIBUTE_COMMITMENT)?.jsonPrimitive?.contentOrNull ?: return@withContext

            // A malformed string throws here; valid JSON that is not an object returns.
            val commitmentValueJSON = json.decodeFromString<JsonElement>(commitmentValue) as? JsonObject ?: return@withContext

            val selectedCommitmentId = commitmentValueJSON["commitmentId"]?.jsonPrimitive?.contentOrNull ?: return@withContext
            // A lineItems value that is present but not an array throws.
            val lineItemJson = commitmentValueJSON["lineItems"]?.jsonArray ?: return@withContext

            // Build commitment line items from the submitted data
            val commitmentItems = buildLineItemArray(lineItemJson, selectedCommitmentId, instanceId, attributes)

            commitmentApi.updateDynamicCostCommitmentLineItems(
                userId = userId,
                projectId = projectId,
                itemId = instanceId,
                commitmentId = selectedCommitmentId,
                body = commitmentItems,
            )
        }
    }
}
