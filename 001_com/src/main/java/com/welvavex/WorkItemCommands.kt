/*
 * Holds a table of text commands, each a name mapped to a Command, that read and change work
 * items, smart forms and attachments through instances fetched with koinGet. Each command gets its
 * arguments as a list of words, and COLUMN=VALUE words are split into pairs by changes. The create
 * and save commands build form fields the way the work item windows do, with
 * CreateDomainItemHelper and DomainItemDataHelperInterface, and then save through
 * DomainItemRepositoryInterface. Some commands set GlobalState's current application and
 * classification before they call a helper. Each command's result is what the caller prints.
 */
package com.welvavex

import com.welvavex.data.GlobalState
import com.welvavex.data.Sequence
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.appchooser.AppChooserRepositoryInterface
import com.welvavex.data.repository.attachments.AttachmentRepositoryInterface
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.domainitem.DomainItemData
import com.welvavex.data.repository.domainitem.DomainItemDataHelperInterface
import com.welvavex.data.repository.domainitem.DomainItemRepositoryInterface
import com.welvavex.data.repository.domainitem.FilterOption
import com.welvavex.data.repository.util.json
import com.welvavex.data.sync.forms.SmartFormsDomainItemUtilInterface
import com.welvavex.data.sync.forms.SmartFormsSync
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.presenter.domainitem.CreateDomainItemHelper
import com.welvavex.presenter.domainitem.DialogTag
import com.welvavex.presenter.domainitem.ExtraArgKey
import com.welvavex.presenter.domainitem.NavDomainItemModel
import com.welvavex.smartforms.SmartFormsServiceInterface
import com.welvavex.unity.api.model.PostFormRequest
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.toByteArray
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonPrimitive
import java.io.File

/** The signed-in user's id. */
private fun userId(): String = checkNotNull(koinGet<CredentialsServiceInterface>().userId) { "not logged in" }

/** The create helper as the work item window builds it, from the program's own instances. */
private fun createDomainItemHelper() = CreateDomainItemHelper(koinGet(), koinGet(), koinGet(), koinGet(), koinGet(), koinGet())

/** The smart forms sync, from the program's own instances. */
private fun smartFormsSync() = koinGet<SmartFormsSync>()

/** COLUMN=VALUE words as pairs. */
private fun changes(words: List<String>) = words.map { it.substringBefore('=') to it.substringAfter('=', "") }

/**
 * The item's form fields (as the edit window shows them) with the changes made as the window makes
 * them: a field the form has not, a field it does not let the user edit, and a value its type does
 * not take are refused; a complete item needs every visible mandatory field filled.
 */
private suspend fun formFields(item: DomainItemData, words: List<String>, status: String): Map<String, CustomFieldData> {
    // A null definition map gives an empty list, so an item without a form has no fields, and any
    // COLUMN=VALUE word then fails the field lookup.
    val definitions = createDomainItemHelper().getDomainItemFormAttributeDefinitions(item)?.values.orEmpty()
    val fields = koinGet<DomainItemDataHelperInterface>().getDomainItemFormAttributes(item, definitions).orEmpty()
    changes(words).forEach { (column, text) ->
        val field = checkNotNull(fields[column]) { "the form has no field $column" }
        check(field.getEditable()) { "$column can't be edited" }
        // The field's own attribute type turns the text into a value; a null result means the type
        // did not take the text.
        val value = field.attributeDefinition.baseAbstractType.fromStringJsonField(field.attributeDefinition, text)
        // Empty text is let through, so "COLUMN=" clears a field. Any other text must yield a
        // value: for "priority=abc", where the type gives back null, the check throws.
        check(text.isEmpty() || value != null) { "'$text' is no value of $column" }
        // The value is written into the field object that will be saved, so later words for the
        // same column overwrite earlier ones.
        field.updateValue(value)
    }
    // Only a COMPLETE save checks mandatory fields, so a DRAFT may leave them empty. Hidden fields
    // are not checked, and only the first empty one is reported.
    if (status == "COMPLETE") {
        fields.values.firstOrNull { it.getMandatory() && it.isVisible && it.isEmpty }?.let { error("${it.getColumnName()} is mandatory") }
    }
    // The map holds the field objects changed above, and item-save hands it to saveDomainItem as
    // it is.
    return fields
}

/** Work items, forms and attachments (part 4): one typed command for each job. */
val workItemCommands: Map<String, Command> = mapOf(
    "apps" to Command(": the user's applications with their item counts") {
        // Prints one line per application: its id, its title and its badge count.
        koinGet<AppChooserRepositoryInterface>().getApplicationsList(userId()).map { "${it.appId} ${it.title}: ${it.badgeCount}" }
    },
    "items" to Command("APP CLASSIFICATION [sort=COLUMN[:desc]] [COLUMN=VALUE...]: the application's work items, filtered and sorted") { args ->
        // As the list window does: the chosen application and classification become the current ones.
        GlobalState.currentApplicationId = args[0]
        GlobalState.currentClassificationId = args[1]
        // One repository instance serves the filter options, the sort options and the item list.
        val repository = koinGet<DomainItemRepositoryInterface>()
        // Only the first sort= word counts. Every sort= word is also kept out of the filters, e.g.
        // "sort=duedate:desc" gives "duedate:desc".
        val sort = args.drop(2).firstOrNull { it.startsWith("sort=") }?.removePrefix("sort=")
        // Each filter word uses the repository's filter option for that column, or a bare
        // FilterOption when there is none. The option takes the value, and a sub-filter item is
        // checked when its id text or its display text equals the value.
        val filters = changes(args.drop(2).filterNot { it.startsWith("sort=") }).map { (column, value) ->
            (repository.getAllFiltersAttributes().firstOrNull { it.columnName == column } ?: FilterOption(columnName = column))
                .let { option -> option.copy(value = value, subFilterItems = option.subFilterItems?.map { it.copy(isChecked = it.id.toString() == value || it.text == value) }?.toSet()) }
        }
        // The classification map is narrowed to the one classification, and only the first
        // emission of the item flow is used. An item is kept when doesDomainItemMatchFilterConfig
        // accepts it with every filter.
        val items = repository.getDomainItemsList(repository.getClassificationDomainItemTypeIdsMap().filterKeys { it == args[1] }).first()
            .filter { repository.doesDomainItemMatchFilterConfig(it.id, false, filters) }
        // With no sort= word the items keep the order in which the repository gave them.
        val sorted = sort?.let {
            val column = it.substringBefore(':')
            // Only a column that the repository lists as sortable is taken. Any other column
            // throws before any field data is read.
            check(repository.getAllSortableAttributes().any { option -> option.columnName == column }) { "the list can't be sorted by $column" }
            val helper = koinGet<DomainItemDataHelperInterface>()
            // Each item's field for the column is looked up once, ahead of time, so the comparator
            // does no lookups while it sorts.
            val fields = items.associateWith { item -> helper.getCustomFieldData(column, item.formDefinition._id, item.domainItem) }
            // The comparator takes its type from whichever side has field data. When neither side
            // has any, or the type gives no comparator, the two items count as equal.
            val comparator = Comparator<Any?> { a, b ->
                val field = (a as CustomFieldData?) ?: (b as CustomFieldData?)
                field?.attributeDefinition?.baseAbstractType?.getComparator(field.attributeDefinition, field.attributeDefinition)
                    ?.compare((a as CustomFieldData?)?.value, (b as CustomFieldData?)?.value) ?: 0
            }
            // The sort is ascending and stable, and ":desc" simply reverses the sorted list, so
            // items that compare equal come out in reverse repository order.
            items.sortedWith { a, b -> comparator.compare(fields[a], fields[b]) }.let { list -> if (it.endsWith(":desc")) list.reversed() else list }
        } ?: items
        // An item without domainItem prints "null" as its name.
        sorted.map { "${it.id} ${it.domainItem?.displayname}" }
    },
    "item" to Command("ID: one work item's details, with its related and child items") { (id) ->
        val repository = koinGet<DomainItemRepositoryInterface>()
        // The result is the item, or null when no item has that id, then the first emission of its
        // related items, then its child items, each labelled by a pair.
        listOf(
            repository.getDomainItem(id.toLong()),
            "related" to repository.getRelatedDomainItems(id.toLong()).first(),
            "children" to repository.getChildDomainItemsForParent(id.toLong()),
        )
    },
    "item-types" to Command("APP CLASSIFICATION: the work item types the user can create") { (app, classification) ->
        GlobalState.currentApplicationId = app
        // The application is set globally and the classification is passed in. A missing model,
        // dialog state or list gives a null result instead of an error.
        createDomainItemHelper().getCreateDomainItemModel(classification)?.dialogState?.listContent?.map { "${it.itemId} ${it.itemName}" }
    },
    "item-new" to Command("CLASSIFICATION TYPE [COLUMN=VALUE...]: creates a work item's draft from its type's form; prints its id") { args ->
        val helper = createDomainItemHelper()
        // This is the call the type list dialog makes when a type is picked: args[1] is the type,
        // and the classification travels as an extra argument.
        val model = helper.getUpdatedCreateDomainItemModel(
            DialogTag.FILTERED_DOMAIN_ITEM_TYPES, args[1], mutableMapOf(ExtraArgKey.CLASSIFICATION_ID to args[0]),
        )
        // The form opens with the navigation arguments of the create step.
        val navigation = json.decodeFromString<NavDomainItemModel>(checkNotNull(model?.navArguments) { "type ${args[1]} can't be created" })
        // The type comes from the config cache under the type id that the navigation arguments
        // carry. A type that is not cached throws.
        val type = checkNotNull(koinGet<ConfigCacheInterface>().domainItemTypeCache.get(navigation.selectedDomainItemTypeId))
        val repository = koinGet<DomainItemRepositoryInterface>()
        // Sequence.getNextVal() gives the new item its local id.
        val item = repository.createEmptyDomainItem(Sequence.getNextVal(), type, navigation).domainItem
        val definitions = helper.getDomainItemFormAttributeDefinitions(item)?.values.orEmpty()
        val dataHelper = koinGet<DomainItemDataHelperInterface>()
        // The fields start from the type's default values, so any column not named in the words
        // keeps its default.
        val fields = dataHelper.getNewDomainItemFormAttributes(type._id, definitions, dataHelper.getDefaultValues(type._id, definitions), item, emptyMap(), null)
        changes(args.drop(2)).forEach { (column, text) ->
            val field = checkNotNull(fields[column]) { "the form has no field $column" }
            // Unlike item-save, this step checks neither editability nor whether the type took the
            // text, so whatever the type returns is stored.
            field.updateValue(field.attributeDefinition.baseAbstractType.fromStringJsonField(field.attributeDefinition, text))
        }
        // A new item is always saved as DRAFT, whatever the words contain.
        repository.saveDomainItem(true, item, fields, "DRAFT")
        // The printed id is the internalid that item-save, item-discard and attach expect.
        item.internalid
    },
    "item-save" to Command("ID STATUS [COLUMN=VALUE...]: edits a work item's attributes and saves it (DRAFT or COMPLETE) under its form's rules") { args ->
        val repository = koinGet<DomainItemRepositoryInterface>()
        // An id that is not a number throws NumberFormatException, and an unknown id throws the
        // check's message.
        val item = checkNotNull(repository.getDomainItem(args[0].toLong())) { "no work item ${args[0]}" }.domainItem
        // The first flag is true only when the stored item is still a DRAFT. The wanted status
        // drives both the mandatory check in formFields and the save.
        repository.saveDomainItem(item.status == "DRAFT", item, formFields(item, args.drop(2), args[1]), args[1])
        // The item is read again after the save, so the output shows the stored status and values
        // rather than the ones in memory.
        repository.getDomainItem(item.internalid)?.domainItem?.let { "${it.status} ${it.values_json?.valuesMap}" }
    },
    "item-discard" to Command("ID: discards a work item's draft with its draft children and attachments") { (id) ->
        createDomainItemHelper().discardDomainItemTree(id.toLong())
        // The helper first discards the item tree, and then the repository deletes the drafted
        // item itself.
        koinGet<DomainItemRepositoryInterface>().deleteDraftedDomainItem(id.toLong(), true)
    },
    "attach" to Command("ID FILE [DESCRIPTION]: adds a file as an attachment of a work item") { args ->
        val file = File(args[1])
        // Only the file's path and its name parts are recorded, and the file is not read here. For
        // "/tmp/photo.jpg" the name is "photo" and the extension "jpg". The words after FILE are
        // joined into the description, which is null when there are none.
        koinGet<AttachmentRepositoryInterface>().addNewAttachmentEntry(
            args[0].toLong(), file.absolutePath, file.nameWithoutExtension, file.extension, null, null, args.drop(2).joinToString(" ").ifEmpty { null },
        )
        "attached"
    },
    "attachments" to Command("ID: a work item's attachments") { (id) ->
        koinGet<AttachmentRepositoryInterface>().getDomainItemAttachments(id.toLong(), null).first()
            .map { "${it.attachmentId} ${it.name} ${it.size} ${it.status} uploaded=${it.uploaded}" }
    },
    "attachment-upload" to Command("ATTACHMENT FILE CONTENT_TYPE: uploads the file of a smart form attachment") { (id, path, contentType) ->
        val attachment = koinGet<SmartFormsServiceInterface>().getAttachmentById(id).getOrThrow().data.single()
        // getOrThrow rethrows a failed call, and single() throws unless exactly one attachment
        // came back.
        val file = File(path)
        // The whole file is read into memory, and its length goes as decimal text. A null upload
        // result throws.
        checkNotNull(koinGet<SmartFormsDomainItemUtilInterface>().uploadAttachment(
            attachment, ByteReadChannel(file.readBytes()), file.length().toString(), contentType, file.extension,
        )) { "the file of $id was not uploaded" }
        "uploaded ${file.length()}"
    },
    "attachment-download" to Command("FILE_ID TARGET: downloads a smart form attachment's file") { (fileId, target) ->
        val bytes = checkNotNull(koinGet<SmartFormsDomainItemUtilInterface>().downloadAttachments(fileId)) { "no file $fileId" }.toByteArray()
        // Any existing file at the target is overwritten, and the command prints the number of
        // bytes written.
        File(target).writeBytes(bytes)
        bytes.size
    },
    "form-attachments" to Command("[FORM]: the smart forms' attachments (of one form)") { args ->
        koinGet<SmartFormsServiceInterface>().getAttachments(args.firstOrNull()).getOrThrow()
    },
    "form-definitions" to Command(": the smart forms service's form definitions") {
        // A null answer from the service prints null.
        koinGet<SmartFormsServiceInterface>().getFormDefinitions()?.data?.map { "${it.id} ${it.description}" }
    },
    "form-definitions-sync" to Command("ID...: fetches form definitions into the config database") { ids ->
        smartFormsSync().fetchAndStoreFormDefinition(false, ids)?.map { "${it._id} ${it.description}" }
    },
    "forms" to Command("LINKED_ID...: the smart forms of work items") { ids ->
        koinGet<SmartFormsServiceInterface>().searchForms(ids)?.map { "${it.id} ${it.formDefinitionId} ${it.values}" }
    },
    "forms-sync" to Command(": syncs the smart forms: the service's address, the forms changed here up, the forms of the user's work items down; prints the forms it stored (id, item type, name)") {
        // The steps run in this order: the service address first, then the local changes up, then
        // the forms down. Only the forms from the last step are printed.
        smartFormsSync().run { fetchAndPersistSmartFormsUrl(); pushNewFormAndUpdateLocal(); fetchAndPersistForms() }
            .map { "${it.externalid} ${it.domainitemtype_id} ${it.displayname}" }
    },
    "form-new" to Command("DEFINITION LINKED_ID [COLUMN=VALUE...]: creates a smart form") { args ->
        koinGet<SmartFormsServiceInterface>().createForm(
            PostFormRequest(args[1], args[0], changes(args.drop(2)).associate { (column, value) -> column to JsonPrimitive(value) }),
        ).getOrThrow().id
    },
    "form-set" to Command("FORM DEFINITION LINKED_ID COLUMN=VALUE...: updates a smart form's values") { args ->
        koinGet<SmartFormsServiceInterface>().updateForm(
            args[0], PostFormRequest(args[2], args[1], changes(args.drop(3)).associate { (column, value) -> column to JsonPrimitive(value) }),
        ).getOrThrow().values
    },
    "form-del" to Command("FORM: deletes a smart form") { (form) ->
        koinGet<SmartFormsServiceInterface>().deleteForm(form).getOrThrow(); "deleted"
    },
    "item-signature" to Command("ID: the workflow signature of a work item") { (id) ->
        koinGet<DomainItemRepositoryInterface>().getWorkflowInstanceSignatureLink(id.toLong())
    },
)
