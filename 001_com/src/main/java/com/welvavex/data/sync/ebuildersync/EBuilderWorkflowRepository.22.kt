package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.getSubWeatherType
import com.welvavex.data.repository.attributedefinition.isWeatherField
import com.welvavex.data.repository.attributedefinition.newAttributeDefinition
import com.welvavex.data.repository.attributedefinition.setupWeatherConstraints
import com.welvavex.data.repository.util.json
import com.welvavex.di.DbClient
import com.welvavex.kmp.ebuilder.api.models.workflow.FieldType
import com.welvavex.kmp.ebuilder.api.models.workflow.Value
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowCustomSection
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceField
import com.welvavex.kmp.util.guidFormat
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tables.domain.DomainValue
import tables.domain.Relationship
import tables.forms.AttributeDefinition

class EBuilderWorkflowRepository : EBuilderWorkflowRepositoryInterface, DbClient {

    /**
     * Builds one TransformedSectionsData per section, in input order. The position of each section
     * in the list becomes its display-group index.
     */
    private suspend fun transformSections(
        sections: List<WorkflowCustomSection>,
        formDefinitionId: String,
        workflowId: String,
        workflowTypeId: String,
        isStartWorkflow: Boolean,
        isActionSection: Boolean,
        attachmentsFolderId: String?,
        status: String,
    ): List<TransformedSectionsData> = sections.mapIndexed { index, _section ->
        val section =
            _section.redirectUrl?.let { redirectUrl ->
                val constructCompleteRedirectUrl = makeConstructCompleteRedirectUrl(redirectUrl)
                // A section with a redirectUrl gets an extra read-only LINK field and a matching
                // value, both keyed "RedirectUrl", so the URL shows as an "edit in browser" entry.
                // If fields is null, only the value is appended.
                _section.copy(
                    fields =
                        _section.fields?.plus(
                            WorkflowInstanceField(
                                "RedirectUrl",
                                constructCompleteRedirectUrl,
                                FieldType.LINK,
                                text(SharedRes.strings.edit_in_browser),
                                text(SharedRes.strings.edit_in_browser),
                                false,
                            ),
                        ),
                    values =
                        _section.values +
                            Value(
                                fieldId = "RedirectUrl",
                                value = constructCompleteRedirectUrl,
                                isEditable = false,
                                hiddenValue = constructCompleteRedirectUrl,
                            ),
                )
            } ?: _section

        val displayGroup = section.toDisplayGroup(formDefinitionId, index)

        val attributeDefinitions =
            section.fields?.map { field ->
                val fieldValue = section.values.firstOrNull { it.fieldId == field.fieldId }
                // A field with no entry in section.values is treated as not editable.
                val isEditable = fieldValue?.isEditable ?: false
                val value = getDefaultValue(field, isStartWorkflow, fieldValue)
                val config =
                    when {
                        field.inputType == FieldType.FILE -> {
                            AttributeDefinitionData.Config(
                                attachmentsFolderId = field.folderInfo?.folderId,
                            )
                        }

                        field.label.isWeatherField() -> {
                            setupWeatherConstraints(AttributeDefinitionData.Config(), field.label.getSubWeatherType())
                        }

                        field.allowsMultiSelect() -> {
                            AttributeDefinitionData.Config(
                                isLookup = true,
                            )
                        }

                        field.inputType == FieldType.COST_LINE_ITEMS -> {
                            AttributeDefinitionData.Config(hideCostFields = true)
                        }

                        else -> {
                            null
                        }
                    }
                // In action sections a field without a label takes its section value as the label
                if (isActionSection.not() || field.label.isNotEmpty()) {
                    field.toAttributeDefinition(displayGroup._id, formDefinitionId, isEditable, config = config, value = value)
                } else {
                    // An unlabelled action field takes its value's text as the label, or "" if it
                    // has no value. No default value is passed on this path.
                    val actionValue = fieldValue?.value ?: ""
                    field
                        .copy(label = actionValue)
                        .toAttributeDefinition(displayGroup._id, formDefinitionId, isEditable, config = config)
                }
            }
                .orEmpty()

        // Attribute holding the dynamic grid rows as JSON
        val dynamicGridDefinition =
            newAttributeDefinition(
                section.dynamicGridName,
                true,
                displayGroup._id,
                false,
                section.sectionId.guidFormat(),
                if (section.dynamicGridColumns.isNullOrEmpty().not()) {
                    // The grid config is only written when the grid has columns. columnOrder
                    // follows the order of dynamicGridColumns.
                    json.encodeToString(
                        AttributeDefinitionData.Config(
                            canDelete = section.canDelete,
                            columnOrder = section.dynamicGridColumns?.map { it.fieldId },
                        ),
                    )
                } else {
                    null
                },
                null,
                null,
                section.dynamicGridName,
                section.canAdd,
                section.canAdd,
                formDefinitionId,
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
                "FieldTypeJson",
                0L,
                true,
                true,
                null,
            )

        // A hidden child column of the grid, filled by the "_status" key that every row sets
        // below.
        val gridItemStatus =
            newAttributeDefinition(
                headerText = "_status",
                displayGroupId = null,
                columnName = "_status",
                displayName = "status",
                isEditable = true,
                isMobileEditable = true,
                formDefinitionId = formDefinitionId,
                id = Sequence.getNextValStr(),
                parentId = dynamicGridDefinition.id,
                isVisible = false,
            )

        // A hidden child column of the grid, filled by the "_id" key that every row sets below
        // with its rowId.
        val gridItemId =
            newAttributeDefinition(
                headerText = "_id",
                displayGroupId = null,
                columnName = "_id",
                displayName = "_id",
                isEditable = true,
                isMobileEditable = true,
                formDefinitionId = formDefinitionId,
                id = Sequence.getNextValStr(),
                parentId = dynamicGridDefinition.id,
                isVisible = false,
            )

        // Grid columns have no display group of their own. They attach to the grid through
        // dynamicGridFieldId and are always editable lookups.
        val dynamicGridAttributeDefinitions =
            section.dynamicGridColumns.orEmpty()
                .map { field ->
                    field.toAttributeDefinition(
                        parentId = null,
                        formDefinitionId = formDefinitionId,
                        isEditable = true,
                        dynamicGridFieldId = dynamicGridDefinition.id,
                        config =
                            AttributeDefinitionData.Config(
                                isGridColumn = true,
                                isMultiSelect = field.allowsMultiSelect(),
                                isLookup = true,
                            ),
                    )
                } + gridItemStatus + gridItemId

        // Values of multi-select fields are kept out of simpleValues and encoded as arrays in
        // multiSelectValues, so each fieldId lands in only one of the two maps.
        val multiSelectFields =
            section.fields
                .orEmpty()
                .filter { it.isMultiSelect() }
                .map { it.fieldId }.toSet()

        val simpleValues =
            section.values
                .filterNot { multiSelectFields.contains(it.fieldId) }
                .associate { value ->
                    val field = section.fields.orEmpty().firstOrNull { it.fieldId == value.fieldId }
                    // associate keeps the last value when the same fieldId appears more than once.
                    value.fieldId to
                        if (value.isoDate?.isNotEmpty() == true &&
                            value.hiddenValue.isNullOrEmpty().not()
                        ) {
                            if (field?.fieldId == "DateCreated") {
                                JsonPrimitive(value.value)
                            } else {
                                JsonPrimitive(value.isoDate)
                            }
                        } else {
                            when (field?.inputType) {
                                FieldType.FILE -> {
                                    value.hiddenValue?.let {
                                        if (it.isNotEmpty()) {
                                            // A file value is stored as "hidden|display", for
                                            // example "f1|plan.pdf". An empty hidden value gives
                                            // "". A null hidden value falls back to the display
                                            // value.
                                            JsonPrimitive("${it}|${value.value}")
                                        } else {
                                            JsonPrimitive("")
                                        }
                                    } ?: JsonPrimitive(value.value)
                                }
                                FieldType.STRING -> {
                                    JsonPrimitive(value.value)
                                }
                                else -> {
                                    // Other types prefer hiddenValue over the display value.
                                    // Lookup ids are normalized with guidFormat.
                                    value.hiddenValue?.let {
                                        JsonPrimitive(
                                            if (field?.isLookupField() == true) {
                                                it.guidFormat()
                                            } else {
                                                it
                                            },
                                        )
                                    } ?: JsonPrimitive(value.value)
                                }
                            }
                        }
                }

        val multiSelectValues =
            section.values
                .filter { multiSelectFields.contains(it.fieldId) }
                .associate { value ->
                    val field = section.fields.orEmpty().firstOrNull { it.fieldId == value.fieldId }
                    // A "|"-separated hiddenValue becomes a JSON array that is stored as a string.
                    // For example, "a|b" is stored as the text ["a","b"], and a null hiddenValue
                    // gives "[]".
                    value.fieldId to
                        JsonPrimitive(
                            JsonArray(
                                content =
                                    value.hiddenValue?.split("|")
                                        ?.map { JsonPrimitive(if (field?.isLookupField() == true) it.guidFormat() else it) }.orEmpty(),
                            ).toString(),
                        )
                }

        val multiSelectDynamicGridFields =
            section.dynamicGridColumns
                .orEmpty()
                .filter { it.isMultiSelect() }
                .map { it.fieldId }.toSet()

        val simpleDynamicGridRowValues =
            section.dynamicGridRows?.let { rows ->
                val json =
                    JsonArray(
                        rows.map {
                            val map =
                                HashMap(
                                    it.values.associate { value ->
                                        if (multiSelectDynamicGridFields.contains(value.fieldId)) {
                                            val field =
                                                section.dynamicGridColumns.orEmpty().firstOrNull { it.fieldId == value.fieldId }
                                            value.fieldId to
                                                JsonPrimitive(
                                                    JsonArray(
                                                        content =
                                                            value.hiddenValue?.split("|")
                                                                ?.map {
                                                                    JsonPrimitive(if (field?.isLookupField() == true) it.guidFormat() else it)
                                                                }
                                                                .orEmpty(),
                                                    ).toString(),
                                                )
                                        } else {
                                            // For grid cells, the date check looks the field up in
                                            // section.fields, while the lookup check below looks
                                            // it up in dynamicGridColumns. Unlike section values,
                                            // a grid date does not need a hiddenValue.
                                            val field =
                                                section.fields.orEmpty().firstOrNull { it.fieldId == value.fieldId }
                                            value.fieldId to
                                                if (value.isoDate?.isNotEmpty() == true) {
                                                    if (field?.inputType == FieldType.STRING) {
                                                        JsonPrimitive(value.value)
                                                    } else {
                                                        JsonPrimitive(value.isoDate)
                                                    }
                                                } else {
                                                    value.hiddenValue?.let {
                                                        val field =
                                                            section.dynamicGridColumns.orEmpty().firstOrNull {
                                                                it.fieldId == value.fieldId
                                                            }
                                                        JsonPrimitive(
                                                            if (field?.isLookupField() == true) {
                                                                it.guidFormat()
                                                            } else {
                                                                it
                                                            },
                                                        )
                                                    } ?: JsonPrimitive(value.value)
                                                }
                                        }
                                    },
                                )

                            // These are set after the cell values, so they replace any cell that
                            // uses these keys. Every row loaded here is marked SYNCED.
                            map["_status"] = JsonPrimitive("SYNCED")
                            map["_id"] = JsonPrimitive(it.rowId)

                            JsonObject(map)
                        },
                    )
                // All rows sit under one key, the formatted sectionId, which is the same key
                // passed to the grid definition above.
                mapOf(section.sectionId.guidFormat() to json)
            }.orEmpty()

        // Map plus keeps the right-hand entry on a key clash, so grid rows replace a section value
        // with the same key.
        val values = simpleValues + multiSelectValues + simpleDynamicGridRowValues

        val domainValues =
            section.fields.orEmpty().flatMapIndexed { index, field ->
                field.toDomainValue(index.toLong(), workflowId, workflowTypeId)
            }

        // Each controlling value and dependent value pair becomes one Relationship. Field ids are
        // built by concatenating the field id and the form id, plus the grid id for grid
        // dependencies. They only match attributes whose ids are built the same way.
        val relationships =
            getProcessFieldDependencies(workflowTypeId).flatMap { dependency ->
                dependency.dependentValues.flatMap { dependentValue ->
                    dependentValue.values.map { dependentFieldValue ->
                        Relationship(
                            id = Sequence.getNextValStr(),
                            fieldId =
                                dependency.controllingFieldId + formDefinitionId +
                                    if (dependency.isDynamicGrid) {
                                        dynamicGridDefinition.id
                                    } else {
                                        null
                                    },
                            fieldValue = dependentValue.controllingFieldValue,
                            dependentFieldId =
                                dependency.dependentFieldId + formDefinitionId +
                                    if (dependency.isDynamicGrid) {
                                        dynamicGridDefinition.id
                                    } else {
                                        null
                                    },
                            dependentFieldValue = dependentFieldValue.value,
                            constraintMessage = null,
                        )
                    }
                }
            }

        val dynamicGridDomainValues =
            section.dynamicGridColumns.orEmpty().flatMapIndexed { index, field ->
                field.toDomainValue(index.toLong(), workflowId, workflowTypeId, true)
            }

        val coreAttributes = createCoreAttributes(formDefinitionId, status)

        // Add cost data transformation
        val costAttributes = mutableListOf<AttributeDefinition>()
        val costValues = mutableMapOf<String, JsonPrimitive>()
        val costDomainValues = mutableListOf<DomainValue>()
        val costRelationships = mutableListOf<Relationship>()

        // Inside run, this is costColumns, so map and none below work on the cost columns. Nothing
        // is added when costColumns is null or empty.
        section.costColumns?.takeIf { it.isNotEmpty() }?.run {
            // first throws if no attribute has the column name "Commitment". Cost columns
            // therefore need a Commitment field in the same section.
            val commitmentId = attributeDefinitions.first { it.columnName == "Commitment" }
            // "" is passed when no commitment is selected.
            val selectedId = section.values.firstOrNull { it.fieldId == "Commitment" }?.hiddenValue ?: ""
            // Fetch commitment data for this instance
            val commitmentData =
                fetchDynamicCommitmentForInstance(
                    instanceId = workflowId,
                    workflowTypeId = workflowTypeId,
                    formDefinitionId = formDefinitionId,
                    commitmentFieldId = commitmentId,
                    selectedCommitmentId = selectedId,
                )

            // Merge the fetched commitment data
            costAttributes.addAll(commitmentData?.attributeDefinitions ?: emptyList())
            // A null commitmentData adds nothing to any of the four collections.
            costValues.putAll(commitmentData?.valuesMap ?: emptyMap())
            costDomainValues.addAll(commitmentData?.domainValues ?: emptyList())
            costRelationships.addAll(commitmentData?.relationships ?: emptyList())

            val dynamicCommitmentItemFields =
                map { field ->
                    costValues[field.fieldId] = JsonPrimitive(field.defaultValue)

                    costDomainValues.addAll(field.toDomainValue(0L, workflowId, workflowTypeId, true))

                    field.toAttributeDefinition(
                        parentId = null,
                        formDefinitionId = formDefinitionId,
                        isEditable = commitmentId.editable && field.isEditable,
                        dynamicGridFieldId = commitmentId.id,
                        config =
                            AttributeDefinitionData.Config(
                                isMultiSelect = false,
                                isSearchable = false,
                                allowDuplicates = if (field.fieldId == "DynamicCommitmentItemNumber") true else field.mustBeUnique,
                                displayCurrency = decimalsForField(field.fieldId),
                            ),
                    )
                }

            // The id is built from the column name, the form id and the commitment id rather than
            // taken from Sequence, so transforming the same section again yields the same id.
            val commitmentLineItemId =
                newAttributeDefinition(
                    columnName = "DynamicLineItemID",
                    isEditable = false,
                    formDefinitionId = formDefinitionId,
                    id = "DynamicLineItemID" + formDefinitionId + commitmentId.id,
                    parentId = commitmentId.id,
                    isVisible = false,
                )

            val commitmentUnits =
                newAttributeDefinition(
                    columnName = "DynamicCommitmentUnits",
                    isEditable = false,
                    formDefinitionId = formDefinitionId,
                    id = "DynamicCommitmentUnits" + formDefinitionId + commitmentId.id,
                    parentId = commitmentId.id,
                    isVisible = false,
                )

            // Add unit cost if no cost column provides it
            if (none { it.fieldId == "DynamicCommitmentUnitCost" }) {
                // Unit cost takes the sort order of the quantity column, or 1 when there is no
                // quantity column.
                val quantitySortOrder =
                    dynamicCommitmentItemFields
                        .firstOrNull { it.columnName == "DynamicCommitmentQuantity" }
                        ?.sortOrder ?: 1L
                val commitmentUnitCost =
                    newAttributeDefinition(
                        headerText = "Unit Cost",
                        columnName = "DynamicCommitmentUnitCost",
                        isEditable = false,
                        isMobileEditable = false,
                        formDefinitionId = formDefinitionId,
                        id = "DynamicCommitmentUnitCost" + formDefinitionId + commitmentId.id,
                        parentId = commitmentId.id,
                        // Unit cost shares the sort order of the quantity column
                        sortOrder = quantitySortOrder,
                        attributeType = "FieldTypeDouble",
                    )
                costAttributes.add(commitmentUnitCost)
            }

            // The order of cost attributes is: unit cost if it was added, then line item id, then
            // units, then the cost columns.
            costAttributes.add(commitmentLineItemId)
            costAttributes.add(commitmentUnits)
            costAttributes.addAll(dynamicCommitmentItemFields)
        }

        // Grid definitions are included whenever dynamicGridColumns is non-null, even when it is
        // empty. Values and domain values for the grid are included in every case.
        TransformedSectionsData(
            displayGroup = displayGroup,
            attributeDefinitions =
                attributeDefinitions +
                    (dynamicGridAttributeDefinitions + dynamicGridDefinition).takeIf { section.dynamicGridColumns != null }.orEmpty() +
                    coreAttributes + costAttributes,
            valuesMap = values + costValues,
            domainValues = domainValues + dynamicGridDomainValues + costDomainValues,
            relationships = relationships + costRelationships,
            attachmentsFolderId = attachmentsFolderId,
        )
    }
}
