package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.domainitem.FieldType
import com.welvavex.data.repository.util.json
import com.welvavex.di.DbClient
import com.welvavex.kmp.ebuilder.api.models.workflow.Value
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import tables.Attachment
import tables.DomainItem
import tables.File
import tables.forms.DomainValue

class EBuilderWorkflowRepository : EBuilderWorkflowRepositoryInterface, DbClient {
    private suspend fun makeActionValues(domainItem: DomainItem): List<Value> {
        // A null requires_user_action is looked up as true; executeAsOne throws unless exactly one
        // form definition matches.
        val formType =
            configDatabase.formDefinitionDomainItemStatusTypeQueries.getFormDefinitionByDomainItemStatusAndTypeId(
                domainItem.domainitemstatus_id,
                domainItem.domainitemtype_id,
                domainItem.requires_user_action ?: true
            ).executeAsOne()

        val fieldDefinitions =
            configDatabase.attributeDefinitionQueries.findByFormDefinitionId(formType._id).executeAsList()

        return fieldDefinitions.map { fieldDefinition ->
            val fieldType = FieldType.fromString(fieldDefinition.type)
            when (fieldType) {
                FieldType.FieldTypeStringArray -> {
                    // A single-select value is wrapped as a one-item list, with "" when absent. A
                    // multi-select value holds a JSON string array, and when absent the list is
                    // null, so nothing matches and the hidden value stays null.
                    val hiddenValues = if (!fieldDefinition.allowMultiSelect) {
                        val value =
                            domainItem.values_json?.valuesMap?.get(fieldDefinition.columnName)?.jsonPrimitive?.contentOrNull
                                ?: ""
                        listOf(value)
                    } else {
                        domainItem.values_json?.valuesMap?.get(fieldDefinition.columnName)?.jsonPrimitive?.contentOrNull?.let { json.decodeFromString<List<String>>(it) }
                    }
                    // Selectable values of the field are read from the database off the main thread
                    val values = withContext(Dispatchers.IO) {
                        configDatabase.domainValueQueries.findByAttributeDefinitionId(fieldDefinition.id).executeAsList()
                    }
                    // Shown text joins the readable text of the matching domain values with ",";
                    // the hidden value joins the selected ids with "|", so ids ["a","b"] give
                    // "a|b".
                    values.filter { item ->
                        hiddenValues?.contains(item.id) == true
                    }.joinToString(
                        separator = ",",
                        transform = DomainValue::toReadableText
                    ) to hiddenValues?.joinToString("|")
                }

                else -> {
                    val value =
                        domainItem.values_json?.valuesMap?.get(fieldDefinition.columnName)?.jsonPrimitive?.contentOrNull
                    when (fieldType) {
                        // The last "|" part becomes the shown value and the first becomes the
                        // hidden value, so "a|b|c" gives value "c" and hidden value "a". A missing
                        // value gives "" for both.
                        FieldType.FieldTypeFile, FieldType.FieldTypeFolder -> {
                            // Stored as "internalValue|...|displayValue"
                            val parts = value?.split("|")
                            (parts?.lastOrNull() ?: "") to (parts?.firstOrNull() ?: "")
                        }

                        else -> {
                            // Commas become "|" in both parts, so "x,y" gives "x|y".
                            if (fieldDefinition.id.contains("RequestCommentEmails")) {
                                (value?.replace(",", "|") ?: "") to (value?.replace(",", "|") ?: "")
                            } else {
                                (value ?: "") to value
                            }
                        }
                    }
                }
            }.let { (value, hiddenValue) ->
                Value(
                    internalName = fieldDefinition.columnName,
                    value = value,
                    modify = fieldDefinition.editable,
                    hiddenValue = hiddenValue,
                    tempPath = null
                )
            }
        }.toMutableList()
    }

    private suspend fun handleComments(comment: DomainItem, internalId: Long, destinationFolder: String?) {
        val fileIdsToAttach = createActionSectionFilesIdString(comment.internalid, destinationFolder)

        // Marked SYNCED before the workflow action is sent; a null result from the action sets it
        // back to UNSYNCED, so the item never stays SYNCED after a failed comment.
        workDatabase.domainItemQueries.updateDomainItemSyncStatus(
            "SYNCED",
            comment.internalid
        )
        val commentAction = takeActionOnWorkflowInstance(
            internalId,
            "Comment",
            fileIdsToAttach,
            comment.internalid
        )
        if (commentAction == null) {
            workDatabase.domainItemQueries.updateDomainItemSyncStatus(
                "UNSYNCED",
                comment.internalid
            )
        }
    }

    private fun transformFiles(
        files: List<com.welvavex.kmp.ebuilder.api.models.document.File>,
        domainItemExternalId: Long
    ): Pair<List<File>, List<Attachment>> {
        val tableFiles = files.map { it.toTablesFile() }
        val attachments = files.map { it.toAttachment(domainItemExternalId) }
        return tableFiles to attachments
    }
}
