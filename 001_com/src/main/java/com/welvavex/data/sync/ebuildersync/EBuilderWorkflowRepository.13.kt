package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.randomUUID
import com.welvavex.data.repository.attributedefinition.toAttributeDefinitionData
import com.welvavex.di.DbClient
import com.welvavex.kmp.ebuilder.api.models.costCommitment.CustomFieldValue
import com.welvavex.kmp.ebuilder.api.models.costCommitment.DynamicCommitmentItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import tables.forms.AttributeDefinition

class EBuilderWorkflowRepository(
    val workDatabase: WorkDatabase,
    val configDatabase: ConfigDatabase
) :
    EBuilderWorkflowRepositoryInterface, DbClient {

    private fun buildLineItemArray(
        jsonArray: JsonArray,
        commitmentId: String,
        instanceId: String,
        listOfAttributes: List<AttributeDefinition>,
    ): List<DynamicCommitmentItem> {
        // Each element must be a JSON object, or `jsonObject` throws; `index` becomes the
        // zero-based `lineNumber`.
        return jsonArray.mapIndexed { index, item ->
            val jsonObject = item.jsonObject
            // A missing or null ID gets a new random UUID on every call, so the same row can get a
            // different ID each time it is built.
            val dynamicLineItemID = jsonObject["DynamicLineItemID"]
                ?.jsonPrimitive?.contentOrNull
                ?: randomUUID()
            val dynamicCommitmentLineItem = jsonObject["DynamicCommitmentLineItem"]
                ?.jsonPrimitive?.contentOrNull
                ?: ""
            val dynamicCommitmentItemNumber = jsonObject["DynamicCommitmentItemNumber"]
                ?.jsonPrimitive?.contentOrNull
                ?: ""
            val dynamicCommitmentDescription = jsonObject["DynamicCommitmentDescription"]
                ?.jsonPrimitive?.contentOrNull
                ?: ""
            // Missing, null or non-numeric values all become 0.0, while absent text fields become
            // "".
            val dynamicCommitmentQuantity = jsonObject["DynamicCommitmentQuantity"]
                ?.jsonPrimitive?.doubleOrNull
                ?: 0.0
            val dynamicCommitmentAmount = jsonObject["DynamicCommitmentAmount"]
                ?.jsonPrimitive?.doubleOrNull
                ?: 0.0
            val dynamicCommitmentUnitCost = jsonObject["DynamicCommitmentUnitCost"]
                ?.jsonPrimitive?.doubleOrNull
                ?: 0.0
            val dynamicCommitmentUnits = jsonObject["DynamicCommitmentUnits"]
                ?.jsonPrimitive?.contentOrNull

            // Every field that is not a fixed commitment field becomes a custom field value
            val customFieldValues = jsonObject
                .filter { it.key !in DYNAMIC_COMMITMENT_FIELDS }
                .map {
                    // Matches the JSON key against `columnName`; the first match wins, and no
                    // match leaves `fieldName` empty.
                    val correspondingAttribute = listOfAttributes.firstOrNull { a ->
                        a.columnName == it.key
                    }
                    CustomFieldValue(
                        fieldId = it.key,
                        fieldName = correspondingAttribute?.aliasName ?: "",
                        fieldValue = it.value.jsonPrimitive.contentOrNull ?: ""
                    )
                }

            DynamicCommitmentItem(
                amount = dynamicCommitmentAmount,
                type = dynamicCommitmentLineItem,
                customFieldValues = customFieldValues,
                description = dynamicCommitmentDescription,
                lineNumber = index,
                lineItemID = dynamicLineItemID,
                commitmentJobID = instanceId,
                itemNumber = dynamicCommitmentItemNumber,
                quantity = dynamicCommitmentQuantity,
                unitPrice = dynamicCommitmentUnitCost,
                unitQuantity = dynamicCommitmentUnits
            )
        }
    }

    suspend fun handleAttachmentDocumentsPendingUpload(
        internalId: Long
    ) {
        val destinationFolder = withContext(Dispatchers.IO) {
            // A missing domain item or form definition makes `destinationFolder` null, but the
            // steps below still run.
            val domainItem = async { getDomainItem(internalId) }
                .await()
                ?: return@withContext null
            val formDefinition = async { getFormDefinition(domainItem) }
                .await()
                ?: return@withContext null
            val attribute = configDatabase.attributeDefinitionQueries
                .findByFormDefinitionId(formDefinition._id)
                .executeAsList()
                .first {
                    it.columnName == "attachments"
                }
            attribute.toAttributeDefinitionData().config?.destinationFolderId
        }

        val fileIdsToAttach = createActionSectionFilesIdString(
            internalId,
            destinationFolder
        )
        // Runs after the file IDs are collected, whether or not any were found.
        workDatabase.attachmentQueries.setAttachmentAsUploadedByRelatedItemInternalId(
            relatedItemInternalId = internalId
        )
        // "Attach" is sent only when at least one file ID was collected.
        if (fileIdsToAttach.isNotEmpty()) {
            takeActionOnWorkflowInstance(
                internalId = internalId,
                actionName = "Attach",
                actionComment = fileIdsToAttach
            )
        }
    }
}
