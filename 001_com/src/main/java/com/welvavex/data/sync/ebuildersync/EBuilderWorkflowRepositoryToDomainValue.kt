package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.domainitem.DomainValueKeyType
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceField
import com.welvavex.kmp.ebuilder.api.tryCallApi
import com.welvavex.kmp.util.guidFormat
import com.welvavex.kmp.util.isGuidFormat
import tables.forms.DomainValue

/**
 * Builds [DomainValue] rows from a [WorkflowInstanceField].
 * Uses credentials from [credentialsService] (projectId, userId).
 * Uses existing [DomainValue]s from [configDatabase] first when present; then field options
 * (unless the field id is GUID-like); then List fields via Simple List Options; then Lookup API.
 */
internal suspend fun EBuilderWorkflowRepository.toDomainValue(
    field: WorkflowInstanceField,
    isDynamicGridField: Boolean,
    sortOrder: Long,
    workflowTypeId: String,
    workflowId: String
): List<DomainValue> {
    val pseudoLookupFields = listOf("ActionPassword")
    if (field.fieldId in pseudoLookupFields) return emptyList()
    if (field.fieldId in DYNAMIC_COMMITMENT_FIELDS) return emptyList()
    // A dynamic grid field with no options is handled like a lookup, even when isLookup is false.
    val isLookupOrListField = field.isLookup ||
        (isDynamicGridField && field.options.isNullOrEmpty()) || field.isListField()
    if (!isLookupOrListField) {
        return emptyList()
    }

    // Missing credentials or API client return nothing before the database is read, so stored
    // values are not used without a signed-in project.
    val userId = credentialsService.userId ?: return emptyList()
    val projectId = credentialsService.projectId ?: return emptyList()
    val service = ebuilderApi ?: return emptyList()

    // Use existing DomainValue(s) from config database when present
    var existing = configDatabase.domainValueQueries.getDomainValuesByDomainName(field.fieldId).executeAsList()
    // When any stored value is project-scoped, keep only the current project's values
    if (existing.any { it.applicationId != null }) {
        // When any stored row is project-scoped, rows with a null applicationId are dropped too.
        // If no row matches this project, the list becomes empty and values are fetched again.
        existing = existing.filter { it.applicationId == projectId }
    }
    if (existing.isNotEmpty()) {
        return existing
    }

    // Prefer field.options when present and not a GUID-like field
    if (!field.fieldId.isGuidFormat() && !field.options.isNullOrEmpty()) {
        // GUID-like field ids skip their inline options and always go to an API call instead.
        return field.options?.map { item ->
            DomainValue(
                domainname = field.fieldId,
                id = item.value,
                description = item.display,
                categoryvalue = null,
                score = null,
                sort_order = sortOrder,
                keytype = DomainValueKeyType.STRING.typeId.toLong(),
                active = 1L,
                applicationId = null,
                values_json = null
            )
        } ?: emptyList()
    }

    // List fields: use Simple List Options API
    val isListOrFormOrProcess = field.isListField() && !field.isLookupField()
    // A list field that is also a lookup skips this branch and uses the Lookup Options API.
    if (isListOrFormOrProcess) {
        val listResponse = tryCallApi {
            service.getSimpleListOptions(
                userId = userId,
                projectId = projectId,
                fieldId = field.fieldId,
                workflowTypeId = workflowTypeId,
                isDynamicGridField = isDynamicGridField
            )
        }
        // A failed call returns an empty list, just like a field that has no options.
        if (!listResponse.isSuccessful()) return emptyList()
        val body = listResponse.body() ?: return emptyList()
        // For ProcessOptions, split pipe-delimited string; for FormOptions use as-is
        val values = if (!body.processOptions.isNullOrEmpty()) {
            // For example, "A|B" gives ids "A" and "B", while "A||B" also gives an empty id.
            body.processOptions?.split("|")
        } else {
            body.formOptions
        }
        return (values ?: emptyList()).map { item ->
            DomainValue(
                domainname = field.fieldId,
                id = item,
                description = item,
                categoryvalue = null,
                score = null,
                sort_order = sortOrder,
                keytype = DomainValueKeyType.STRING.typeId.toLong(),
                active = 1L,
                applicationId = if (body.isProjectLevel) projectId else null,
                values_json = null
            )
        }
    }

    // Lookup/List fields: use Lookup Options API (fallback when field.options is null/empty)
    val response = tryCallApi {
        // Only dynamic grid lookups pass a parent value, taken from the first filter column.
        val parentLookupValue = if (isDynamicGridField && field.isLookupField()) {
            field.lookupFilterColumns.firstOrNull()
        } else {
            null
        }
        service.getLookupOptions(
            userId = userId,
            projectId = projectId,
            fieldId = field.fieldId,
            workflowId = workflowId,
            workflowTypeId = workflowTypeId,
            isDynamicGridField = isDynamicGridField,
            parentLookupValue = parentLookupValue
        )
    }
    if (!response.isSuccessful()) return emptyList()
    val options = response.body() ?: return emptyList()
    // Lookup fields take their id from hiddenValue in GUID format, and other fields reuse the
    // display value as the id.
    return options.map { item ->
        DomainValue(
            domainname = field.fieldId,
            id = if (field.isLookupField()) item.hiddenValue.guidFormat() else item.value,
            description = item.value,
            categoryvalue = null,
            score = null,
            sort_order = sortOrder,
            keytype = DomainValueKeyType.STRING.typeId.toLong(),
            active = 1L,
            applicationId = null,
            values_json = null
        )
    }.filter {
        // Skip "CC" domain values whose id is empty.
        if (it.domainname == "CC" && it.id.isEmpty()) false else true
    }
}
