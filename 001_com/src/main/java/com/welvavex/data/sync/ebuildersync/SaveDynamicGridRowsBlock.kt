/*
 * Turns a domain item's locally edited dynamic grid rows into add, update and delete requests to
 * the eBuilder API. SaveDynamicGridRowsBlock.execute loads the item, its type, form definition and
 * attribute definitions, groups child definitions under their display group, and reads each
 * group's rows from the item's stored JSON values. Rows are split by their _status into three
 * lists and paired with the group key. saveDynamicGridRowsBlock then sends one grid's lists in
 * add, update, delete order, while separate grids are sent in parallel.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.models.workflow.DynamicGridRow
import com.welvavex.kmp.ebuilder.api.tryCallApi

import kotlin.Pair
import kotlin.Triple
import com.welvavex.data.repository.util.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Sends the added, updated and deleted rows of one grid in turn, skipping empty or missing lists.
internal suspend fun saveDynamicGridRowsBlock(
    api: EbuilderApiInterface,
    userId: String,
    accountId: String,
    instanceId: String,
    it: Pair<String, Triple<List<DynamicGridRow>?, List<DynamicGridRow>?, List<DynamicGridRow>?>>,
) {
    if (!it.second.first.isNullOrEmpty()) {
        // Each call is wrapped in its own tryCallApi, and its returned section is discarded. A
        // failed call rethrows its error, so the rows count as sent only when the server took them.
        tryCallApi { addDynamicRowsCall(api, userId, accountId, instanceId, it) }.error?.let { e -> throw e }
    }
    // Updates run only if the add call succeeded, and deletes only after updates, since each
    // failure throws.
    if (!it.second.second.isNullOrEmpty()) {
        tryCallApi { updateDynamicRowsCall(api, userId, accountId, instanceId, it) }.error?.let { e -> throw e }
    }
    if (!it.second.third.isNullOrEmpty()) {
        tryCallApi { deleteDynamicRowsCall(api, userId, accountId, instanceId, it) }.error?.let { e -> throw e }
    }
}

internal class SaveDynamicGridRowsBlock(
    private val repository: EBuilderWorkflowRepository,
    private val internalId: Long,
) {
    /**
     * Collects the added, edited and deleted dynamic grid rows of every display group of the domain item
     * and sends them to the eBuilder API.
     */
    suspend fun CoroutineScope.execute() {
        // Each load is started with async and awaited at once, so the steps run one after another;
        // a missing type id fails before anything is sent.
        val domainItem = async { repository.loadDomainItemBlock(internalId) }.await()
        domainItem.domainitemtype_id ?: throw IllegalStateException(
            "DomainItem with internalId $internalId does not have a domainitemtype_id",
        )

        val domainItemType = async { repository.loadDomainItemType(domainItem) }.await()

        // Without a form definition there are no attribute definitions to read, so the save ends
        // quietly.
        val formDefinition = async { repository.loadFormDefinition(domainItem) }.await()
            ?: return

        val attributeDefinitions = async { repository.loadAttributeDefinitionsBlock(formDefinition) }.await()

        // Maps each definition named as a parent to its children, e.g. A (id g1) with B and C
        // whose parent is g1 gives {A to [B, C]}; a parent id matching no definition makes first
        // throw.
        val attributeDefAndDisplayGroup = attributeDefinitions.groupBy { it.parent ?: "" }
            .filter { it.key.isNotEmpty() }
            .map { (parent, _) ->
                attributeDefinitions.first { it.id == parent } to
                    attributeDefinitions.filter { it.parent == parent }
            }.toMap()

        // The external id is sent as the instance id in every API call, so an item without one
        // fails here.
        val domainItemExternalId = domainItem.externalid ?: throw IllegalStateException(
            "DomainItem with internalId $internalId does not have an externalid",
        )
        domainItemType.internal_name ?: throw IllegalStateException(
            "DomainItemType with id ${domainItemType._id} does not have an internal_name",
        )

        // With no stored values every lookup below yields null, so all three row lists are null
        // and nothing is sent for that group.
        val domainJsonValues = domainItem.values_json?.valuesMap.orEmpty()

        val gridRows = attributeDefAndDisplayGroup.map { (displayAttributeDefinition, attrDef) ->
            // get dynamic grid rows
            // Parse the contents of attributeDisplayGroup into a List<JsonElement>. The elements of the List should be
            // the JSON objects stored in the array string in the "attributeDisplayGroup" value of the valuesJSON field.
            val jsonObjects: MutableList<JsonElement>? = try {
                // First reads the value as a JSON string holding an array of rows; a non-string
                // value or undecodable text throws IllegalArgumentException, which
                // kotlinx.serialization's decoding errors extend.
                domainJsonValues[displayAttributeDefinition.attributeDisplayGroup]?.let {
                    it.jsonPrimitive.contentOrNull
                }?.let {
                    json.decodeFromString<MutableList<JsonElement>>(it)
                }
            } catch (e: IllegalArgumentException) {
                // Fall back to reading the value as a JSON array.
                val interimElements = domainJsonValues[displayAttributeDefinition.attributeDisplayGroup]?.jsonArray?.firstOrNull()
                // Only the array's first element is read, and a string element is decoded as the
                // row list; a value that isn't an array makes jsonArray throw out of this block.
                if (interimElements is JsonPrimitive) {
                    interimElements.contentOrNull?.let { data ->
                        json.decodeFromString<MutableList<JsonElement>>(data)
                    }
                } else {
                    // An object element becomes one single-key row per entry, its value text
                    // stripped of quotes: {"a":"x","b":2} gives [{"a":"x"}, {"b":"2"}].
                    interimElements?.jsonObject?.let { map ->
                        val dynamicGridRows = mutableListOf<JsonElement>()
                        map.keys.forEach { key ->
                            map[key]?.let { element -> dynamicGridRows.add(JsonObject(mapOf(key to JsonPrimitive(element.toString().trim('"'))))) }
                        }
                        dynamicGridRows
                    }
                }
            }

            // insert rows
            val insertDynamicGridRows = jsonObjects?.filter {
                // Every element must be a JSON object or jsonObject throws; rows whose _status is
                // missing or not ADDED, EDITED or DELETED land in none of the three lists.
                it.jsonObject["_status"]?.jsonPrimitive?.contentOrNull == "ADDED"
            }?.map { jsonElement ->
                DynamicGridRow(
                    "00000000-0000-0000-0000-000000000000",
                    -1,
                    repository.buildDynamicGridRowValues(jsonElement, attrDef),
                )
            }

            // update rows
            val updateDynamicGridRows = jsonObjects?.filter {
                // Edited and deleted rows carry the _id from their JSON, while added rows use the
                // fixed id above; all values are built against the group's child definitions.
                it.jsonObject["_status"]?.jsonPrimitive?.contentOrNull == "EDITED"
            }?.map { jsonElement ->
                DynamicGridRow(
                    jsonElement.jsonObject["_id"]?.jsonPrimitive?.contentOrNull ?: "",
                    -1, // order
                    repository.buildDynamicGridRowValues(jsonElement, attrDef),
                )
            }

            // delete rows
            val deleteDynamicGridRows = jsonObjects?.filter {
                it.jsonObject["_status"]?.jsonPrimitive?.contentOrNull == "DELETED"
            }?.map { jsonElement ->
                DynamicGridRow(
                    jsonElement.jsonObject["_id"]?.jsonPrimitive?.contentOrNull ?: "",
                    -1, // order
                    repository.buildDynamicGridRowValues(jsonElement, attrDef),
                )
            }

            // The display group name must be non-null and becomes the grid key; a null list means
            // the group had no stored value, an empty one that no row had that status.
            Pair(
                displayAttributeDefinition.attributeDisplayGroup!!,
                Triple<List<DynamicGridRow>?, List<DynamicGridRow>?, List<DynamicGridRow>?>(
                    insertDynamicGridRows,
                    updateDynamicGridRows,
                    deleteDynamicGridRows,
                ),
            )
        }

        // Without an API client, user id or account id the save returns without sending anything
        // and without error.
        repository.ebuilderApi?.let { api ->
            val userId = repository.credentialsService.getUserId() ?: return
            val accountId = repository.credentialsService.getAccountId() ?: return
            // One child coroutine per grid sends the grids concurrently; awaitAll rethrows the
            // first failure.
            gridRows.map { entry ->
                async {
                    saveDynamicGridRowsBlock(
                        api,
                        userId,
                        accountId,
                        domainItemExternalId,
                        entry,
                    )
                }
            }
        }?.awaitAll()
    }
}
