package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.domainitem.FieldType
import com.welvavex.data.repository.util.DateUtilsJvm
import com.welvavex.di.DbClient
import com.welvavex.kmp.ebuilder.api.models.workflow.Value
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowCustomSection
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceField
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import tables.DomainItem
import tables.forms.AttributeDefinition
import tables.forms.AttributeDisplayGroup

class EBuilderWorkflowRepository constructor(
    private val dispatcher: CoroutineDispatcher,
    override var configuration: Configuration,
    private val dateUtils: DateUtils,
    override var dbClient: WelvavexDatabase
): EBuilderWorkflowRepositoryInterface, DbClient {



    /**
     * Builds one section per display group. Each field adds exactly one Value, in attribute order,
     * so values line up with fields.
     */
    private suspend fun buildSections(fields: Map<AttributeDisplayGroup, List<AttributeDefinition>>, domainItem: DomainItem): List<WorkflowCustomSection>{
        val sections = mutableListOf<WorkflowCustomSection>()
        fields.forEach {(sectionMeta, attributes) ->
            val jsonBuilder = Json { ignoreUnknownKeys = true }
            val fields: List<WorkflowInstanceField> = attributes.map {field ->
                WorkflowInstanceField(
                    dbName = field.columnName,
                    defaultValue = field.defaultValue,
                    inputType = FieldType.fromString(field.type).toInputType(),
                    description = field.description,
                    mandatory = field.mandatory,
                    label = field.aliasName ?: "",
                )
            }

            // some fields like file & folder throw error when calling
            // values since it can be an array and object combined so
            // checking against the type

            val sectionValues: MutableList<Value> = mutableListOf()
            attributes.onEach { field ->
                var selectedValue: String? = null
                val fieldType = FieldType.fromString(field.type)
                if(fieldType != FieldType.FieldTypeStringArray) {
                    try {
                        // jsonPrimitive throws IllegalArgumentException when the stored element is
                        // an array or object, so the catch block handles those shapes.
                        selectedValue = domainItem.values_json?.valuesMap?.get(field.columnName)?.jsonPrimitive?.contentOrNull

                    } catch (error: IllegalArgumentException) {
                        // Position metadata keeps the whole raw JSON text of the stored element
                        // instead of a single primitive.
                        selectedValue = if(fieldType == FieldType.FieldTypePositionMetaData){
                            domainItem.values_json?.valuesMap?.get(field.columnName).toString()
                        }else{
                            // Only the first array element is used: a primitive gives its content,
                            // and an object gives the content of its first value.
                            when(domainItem.values_json?.valuesMap?.get(field.columnName)?.jsonArray?.firstOrNull()){
                                is JsonPrimitive -> {
                                    domainItem.values_json?.valuesMap?.get(field.columnName)?.jsonArray?.firstOrNull()?.jsonPrimitive?.contentOrNull
                                }
                                is JsonObject -> {
                                    domainItem.values_json?.valuesMap?.get(field.columnName)?.jsonArray?.firstOrNull()?.jsonObject?.values?.firstOrNull()?.jsonPrimitive?.contentOrNull
                                }
                                else -> null
                            }
                        }
                    }

                    sectionValues.add(
                        when(fieldType){
                            FieldType.FieldTypeFile, FieldType.FieldTypeFolder -> {
                                // File and folder values are stored as "display|id", so
                                // "Plan.pdf|42" gives displayValue "Plan.pdf" and columnName "42".
                                // Without a "|", both get the whole string.
                                Value(
                                    reference = field.columnName,
                                    columnName = selectedValue?.split("|")?.lastOrNull() ?: "",
                                    editable = field.editable,
                                    displayValue = selectedValue?.split("|")?.firstOrNull() ?: ""
                                )
                            }
                            FieldType.FieldTypeCostLineItemsList -> {
                                // A selected value that decodes to anything but a JSON object
                                // leaves the commitment id empty.
                                val lineItemsObject = selectedValue?.let { jsonBuilder.decodeFromString<JsonElement>(it) } as? JsonObject
                                val selectedCommitmentId = lineItemsObject?.get("commitmentId")?.jsonPrimitive?.contentOrNull
                                Value(
                                    reference = field.columnName,
                                    columnName = selectedCommitmentId ?: "",
                                    editable = field.editable,
                                    displayValue = selectedCommitmentId ?: "",
                                )
                            }
                            else -> {
                                var val2 = selectedValue
                                // Only the DateDue column is reformatted, and Instant.parse needs
                                // an ISO-8601 instant such as one ending in "Z".
                                if (!selectedValue.isNullOrEmpty() && field.columnName == "DateDue") {
                                    val instant = Instant.parse(selectedValue)
                                    // Date-only values are read in UTC so a midnight UTC date
                                    // keeps its calendar day. In a zone behind UTC it would show
                                    // the day before.
                                    val2 = if(field.type == "FieldTypeDateOnly"){
                                        val dateTime = instant.toLocalDateTime(TimeZone.UTC)
                                        DateUtilsJvm.format(dateTime, "MM/dd/yyyy")
                                    }else{
                                        val dateTime =
                                            instant.toLocalDateTime(TimeZone.currentSystemDefault())
                                        DateUtilsJvm.format(dateTime)
                                    }
                                }
                                Value(
                                    reference = field.columnName,
                                    columnName = val2,
                                    editable = field.editable,
                                    displayValue = val2
                                )
                            }
                        }
                    )
                    // Non-string-array fields stop here, so they never reach the id-to-name lookup
                    // below.
                    return@onEach
                }
                // String array fields hold the selected ids; multi-select ones keep them as a JSON array
                val selectedValues: List<String>? = if(field.allowMultiSelect){
                    // Multi-select values are stored as a JSON-encoded string holding a list of
                    // ids.
                    domainItem.values_json?.valuesMap?.get(field.columnName)?.jsonPrimitive?.contentOrNull?.let {
                        jsonBuilder.decodeFromString<List<String>>(it)
                    }
                }else{
                    // A missing single selection becomes "", which matches no option id.
                    listOf(domainItem.values_json?.valuesMap?.get(field.columnName)?.jsonPrimitive?.contentOrNull ?: "")
                }

                val values = withContext(dispatcher) {

                    val fieldValues = buildSectionsValues(field = field)

                    if (fieldValues.isNotEmpty())
                        fieldValues
                    else
                        listOf()

                }

                //finally map the only valid values we need
                // for the selected values that were returned
                val selectedColumnName: String = values
                    .filter { selectedValues?.contains(it.id) == true }
                    .joinToString(separator = ",") { it.name }

                // columnName holds the matching option names joined by "," in option order.
                // displayValue holds the selected ids joined by "|" in stored order.
                sectionValues.add(
                    Value(
                        reference = field.columnName,
                        columnName = selectedColumnName,
                        editable = field.editable,
                        /**
                         * Store the ids in displayValue and names in columnName
                         */
                        displayValue = selectedValues?.joinToString("|")
                    )
                )
            }


            // Every section is marked required and collapsible, whatever its metadata says.
            sections.add(
                WorkflowCustomSection(
                    name = sectionMeta._id,
                    fields = fields,
                    description = sectionMeta.description,
                    values = sectionValues,
                    required = true,
                    collapsible = true
                )
            )
        }
        return sections
    }


}
