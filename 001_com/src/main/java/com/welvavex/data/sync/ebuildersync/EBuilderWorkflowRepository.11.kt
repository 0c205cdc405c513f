package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.Sequence
import com.welvavex.data.repository.domainitem.DomainValueKeyType
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.util.json
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.models.costCommitment.DynamicCommitmentItem
import com.welvavex.kmp.util.guidFormat
import com.welvavex.kmp.util.formatCurrency
import com.welvavex.kmp.util.roundToDecimals
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tables.domain.Relationship
import tables.forms.AttributeDefinition
import tables.forms.DomainValue

internal class EBuilderWorkflowRepository(
    val credentialsService: CredentialsServiceInterface
) : EBuilderWorkflowRepositoryInterface, DbClient {

    companion object

    /**
     * Builds the cached data for a dynamic cost commitment field: every commitment and its items
     * as domain values, commitment-to-item relationships, and the instance's line items stored as
     * a single attribute value. Returns null when any required context is missing.
     */
    private suspend fun fetchDynamicCommitmentForInstance(
        instanceId: String?,
        workflowTypeId: String?,
        formDefinitionId: String?,
        commitmentFieldId: AttributeDefinition,
        selectedCommitmentId: String?
    ): TransformedCostData? {
        // Any missing API, user or project aborts with null rather than returning partial data.
        val costCommitmentApi = getEbuilderApi()?.costCommitment ?: return null
        val userId = credentialsService.userId ?: return null
        val projectId = credentialsService.projectId ?: return null

        // Get the line items for the instance
        val commitmentLineItems: List<DynamicCommitmentItem> = if (instanceId.isNullOrEmpty()) {
            // A null or empty instanceId means there are no saved line items, but the commitments
            // are still fetched.
            listOf()
        } else {
            costCommitmentApi.getDynamicCostCommitmentLineItems(userId, projectId, instanceId)
        }

        // Fetch allowed values for commitment and line item fields
        val automationCommitments = costCommitmentApi.getCostCommitments(
            userId, projectId, workflowTypeId
        )

        val existingDomainValues = mutableListOf<DomainValue>()
        val updatedRelationships = mutableListOf<Relationship>()

        // Transform the commitments into domain values. Load the line items for each commitment and pass off as related data
        for (commitment in automationCommitments) {
            // One detail request per commitment, made in turn, so the request count grows with the
            // number of commitments.
            val commitmentDetail = costCommitmentApi.getCostCommitmentDetails(
                userId,
                projectId,
                commitment.id
            )
            val costDomainValue = DomainValue(
                commitmentFieldId.id,
                guidFormat(commitment.id),
                commitment.description,
                commitmentDetail.unitCostOptions,
                null,
                0L,
                DomainValueKeyType.STRUCTURED_DATA.typeId,
                1L,
                null,
                ValuesJson(buildJsonObject {
                    put("line1", "${commitment.number} ${commitment.description}")
                    put("line2", "${commitment.company} (${formatCurrency(commitment.currentContractValue.roundToDecimals())})")
                    put("type", commitmentDetail.commitmentType)
                    put("company", commitment.company)
                    put("amountRetained", commitmentDetail.amountRetain)
                    put("created", commitmentDetail.created)
                    put("unitCostOptions", commitmentDetail.unitCostOptions)
                    put("status", commitmentDetail.status)
                    put("currentValue", commitment.currentContractValue)
                    put("companyNumber", commitmentDetail.number)
                }.toMutableMap())
            )
            existingDomainValues.add(costDomainValue)
            // Create the line item domain values and table relationships
            for (item in commitmentDetail.lineItems) {
                // Catalog items are parented by the raw commitment.id, while the commitment value
                // itself uses the guidFormat form.
                val lineItemDomainValue = DomainValue(
                    commitment.id,
                    item.commitmentItemId,
                    item.description,
                    item.itemNumber,
                    null,
                    0L,
                    DomainValueKeyType.STRING.typeId,
                    1L,
                    projectId,
                    ValuesJson(buildJsonObject {
                        put("DynamicCommitmentUnitCost", item.unitCost)
                        put("DynamicCommitmentUnits", item.units)
                    }.toMutableMap())
                )
                existingDomainValues.add(lineItemDomainValue)

                // Keys join ids with formDefinitionId, e.g. "c1" + "f9" gives "c1f9". A null
                // formDefinitionId appends the text "null".
                updatedRelationships.add(
                    Relationship(
                        Sequence.nextValStr,
                        commitment.id + formDefinitionId,
                        commitment.description,
                        item.id + formDefinitionId,
                        item.description,
                        null
                    )
                )
            }
        }

        val newAttributes = mutableListOf<AttributeDefinition>()

        // Create the values for the line items
        for (lineItem in commitmentLineItems) {
            // Instance line items sit under the fixed key "DynamicCommitmentLineItem", apart from
            // the catalog items, so the same commitmentItemId can appear twice.
            val lineItemDomainValue = DomainValue(
                "DynamicCommitmentLineItem",
                lineItem.commitmentItemId,
                lineItem.description,
                lineItem.commitmentItemId,
                null,
                0L,
                DomainValueKeyType.STRING.typeId,
                1L,
                projectId,
                null
            )
            existingDomainValues.add(lineItemDomainValue)
        }

        val commitmentLineItemValues: List<JsonObject> = commitmentLineItems.map { lineItem ->
            buildJsonObject {
                put("DynamicCommitmentLineItem", lineItem.commitmentItemId)
                put("DynamicCommitmentItemNumber", lineItem.itemNumber)
                put("DynamicCommitmentDescription", lineItem.description)
                put("DynamicCommitmentQuantity", lineItem.quantity)
                put("DynamicCommitmentAmount", lineItem.amount)
                put("DynamicCommitmentUnitCost", lineItem.unitCost)

                // Add custom field values as additional JSON properties
                lineItem.customFieldValues.forEach { customField ->
                    put(customField.customFieldId, customField.value)
                }
                // These two are written after the custom fields, so they always keep the line
                // item's own values.
                put("DynamicLineItemID", lineItem.dynamicLineItemId)
                put("DynamicCommitmentUnits", lineItem.units)
            }
        }

        // Create a representative attribute value for the instance as a whole
        val commitmentLineItemsAttributeValue = json.encodeToString(JsonElement.serializer(), buildJsonObject {
            put("commitmentId", selectedCommitmentId)
            put("lineItems", JsonArray(commitmentLineItemValues))
        })

        // The value is a string holding JSON, not a nested object.
        val newAttributeValues = mapOf(
            commitmentFieldId.columnName to JsonPrimitive(commitmentLineItemsAttributeValue)
        )

        return TransformedCostData(
            existingDomainValues,
            updatedRelationships,
            newAttributes,
            newAttributeValues
        )
    }

}
