package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.sync.common.FormDefinitionsSync
import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceField
import com.welvavex.kmp.ebuilder.api.tryCallApi
import com.welvavex.kmp.util.guidFormat
import tables.forms.DomainValue

/**
 * Converts workflow field options to a list of domain value options,
 * using locally stored options when present and the API otherwise.
 *
 * @param field The workflow field to get options for
 * @param api The EBuilder API interface
 * @param userId The current user ID
 * @param projectId The current project ID
 * @param workflowId The workflow ID
 * @param workflowTypeId The workflow type ID
 * @param isDynamicGridField Whether this is a dynamic grid field
 * @param sortOrder The sort order for the field options
 * @return The list of domain value options
 */
suspend fun EBuilderWorkflowRepository.toDomainValueOptions(
    field: WorkflowInstanceField,
    api: EbuilderApiInterface,
    userId: String,
    projectId: String,
    workflowId: String,
    workflowTypeId: String,
    isDynamicGridField: Boolean,
    sortOrder: Long
):List<DomainValue> {
    // First try to get existing field options from database
    val existingFieldOptions = configDatabase.domainValueQueries
        .getDomainValuesByDomainName(field.fieldId)
        .executeAsList()

    // Stored options always win. The API is called only when none exist for this field ID.
    return if (existingFieldOptions.isNotEmpty()) {
        // Use existing field options
        existingFieldOptions
    } else {
        // Fallback to API call if no local options exist
        val options = tryCallApi {
            api.workflow.getWorkflowFieldOptions(
                userId,
                projectId,
                field.fieldId,
                workflowId,
                workflowTypeId,
                isDynamicGridField
            )
        }.body()
        // Every option gets the same sortOrder, so options of one field tie on sort order.
        options?.map { fieldOption ->
            DomainValue(
                field.fieldId,
                if (field.isLookupField()) {
                    // For lookup fields, ensure field option ID is in GUID format
                    guidFormat(fieldOption.hiddenValue)
                } else {
                    // Non-lookup options use the display value as both ID and label.
                    fieldOption.value
                },
                fieldOption.value,
                null,
                null,
                sortOrder,
                FormDefinitionsSync.DomainValueKeyType.STRING.typeId.toLong(),
                1L,
                null,
                null
            )
        }?.filter { domainValue ->
            // Filter out CC entries with an empty ID
            !(domainValue.domainname == "CC" && domainValue.id.isEmpty())
        } ?: run {
            // A response with no body gives an empty list instead of failing.
            emptyList()
        }
    }
}
