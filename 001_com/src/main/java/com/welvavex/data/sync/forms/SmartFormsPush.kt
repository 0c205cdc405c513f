package com.welvavex.data.sync.forms

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.sync.cityworkssync.INSPECTION_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.SERVICEREQUEST_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.WORKORDER_RELATED_ITEM_TYPE
import com.welvavex.data.sync.forms.SmartFormsConfigurations.Companion.LINKED_ENTITY_ID_RESPONSE_KEY
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import com.welvavex.smartforms.SmartFormsServiceInterface
import com.welvavex.unity.api.model.PostFormRequest
import com.welvavex.work.WorkDatabase
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import tables.DomainItem

/**
 * Concrete implementation of [SmartFormsPushInterface].
 *
 * Manages the process of pushing form data to the SmartForms service, including:
 * - Creating new forms
 * - Updating existing forms
 * - Syncing local database with server responses
 *
 * @property configCache Configuration cache used to retrieve domain item type information
 * @property smartFormsDomainItemUtil Utility for accessing smart forms domain items
 */
/** Keys the service keeps in a form's values itself; they are not sent back in a request's values. */
private val formInternalProperties = setOf(LINKED_ENTITY_ID_RESPONSE_KEY)

class SmartFormsPush(
    private val configCache: ConfigCacheInterface, private val smartFormsDomainItemUtil: SmartFormsDomainItemUtilInterface
) : SmartFormsPushInterface, DbClient {
    /** Database containing work-related domain items and relationships */
    private val workDatabase: WorkDatabase by injectDB()

    /** Configuration database for apps, workflows, and domain item types */
    private val configDatabase: ConfigDatabase by injectDB()


    /**
     * Retrieves all new form domain items that have not yet been synced with the server.
     * A form is considered new if it has no external domain item ID.
     *
     * @return List of DomainItem objects representing new forms to be pushed
     */
    override fun getNewFormDomainItems(): List<DomainItem> {
        // A form counts as new only while externaldomainitemid is null.
        val existingDomainItems = smartFormsDomainItemUtil.findAllFormDomainItems()
        return existingDomainItems.filter { it.externaldomainitemid == null }
    }

    /**
     * Retrieves all form domain items that have local modifications pending sync with the server.
     *
     * @return List of DomainItem objects representing forms with unsynced changes
     */

    override fun getUpdatedFormDomainItems(): List<DomainItem> {
        val existingDomainItems = smartFormsDomainItemUtil.findAllFormDomainItems()
        return existingDomainItems.filter { domainItem ->
            domainItem.sync_status == "UNSYNCED" && domainItem.externaldomainitemid != null
        }
    }

    /**
     * Pushes new forms to the SmartForms service and updates the local database.
     *
     * @param smartFormsService The service interface for SmartForms operations
     */
    override suspend fun pushNewFormAndUpdateLocal(smartFormsService: SmartFormsServiceInterface) {

        // The two lists cannot overlap, because one needs a null external id and the other a
        // non-null one, so no form is pushed twice in one run. Forms go out in descending
        // internalid order.
        val domainItemsToSync = (getNewFormDomainItems() + getUpdatedFormDomainItems()).sortedByDescending { it.internalid }
        // Sort in descending order
        if (domainItemsToSync.isEmpty()) {
            // Nothing is pushed and the local database is left unchanged.
            warn(message = "No forms to push.")
            return
        }

        for (domainItem in domainItemsToSync) {
            // Find linked items of the domain items and get externalid
            val parentDomainItemId: DomainItem? = DatabaseUtil.safeExecuteAsOneOrNull(workDatabase.domainItemRelationshipQueries.findParentDomainItemByChild(domainItem.internalid)
            )?.let { domainItemId ->
                DatabaseUtil.safeExecuteAsOneOrNull(workDatabase.domainItemQueries.findByInternalId(domainItemId))
            }
            // A form without a resolvable parent is skipped and stays pending for the next push.
            if (parentDomainItemId == null) {
                errorLog(message = "Parent Domain Item not found for form: ${domainItem.internalid}")
                continue
            }
            val linkedItemId = getLinkedEntityId(parentDomainItemId)
            // Parents whose relateditemtype has no prefix mapping come back as "", so their forms
            // are skipped.
            if (linkedItemId.isEmpty()) {
                errorLog(message = "Linked Entity ID is empty for form: ${domainItem.internalid}")
                continue
            }
            // Find domain item type (to get form definition id), from domain item type id
            val formDefinitionId = configCache.domainItemTypeCache.get(domainItem.domainitemtype_id)?.formdefinition
                ?: ""
            // Prepare form definition request
            if (formDefinitionId.isEmpty()) {
                errorLog(message = "Form Definition ID is empty for form: ${domainItem.internalid}")
                continue
            }

            // Null keys are dropped and null values are sent as JsonNull. Keys listed in
            // formInternalProperties are never sent to the service.
            val valuesMap = domainItem.values_json?.valuesMap?.mapNotNull { (key, value) ->
                key?.let { it to (value ?: JsonNull) }
            }?.toMap()
                ?.filterKeys { it !in formInternalProperties }
                ?: emptyMap()

            val postFormRequest = PostFormRequest(
                linkedEntityId = linkedItemId,
                formDefinitionId = formDefinitionId,
                values = valuesMap
            )

            val response = when {
                // An empty-string external id is also sent through createForm, although
                // getUpdatedFormDomainItems selects that item as an update.
                domainItem.externaldomainitemid.isNullOrEmpty() -> {
                    info(message = "Creating new form for: ${domainItem.internalid} payload $postFormRequest")
                    smartFormsService.createForm(postFormRequest).getOrNull()
                }

                else -> {
                    info(message = "Updating existing form for: ${domainItem.internalid} payload $postFormRequest")
                    smartFormsService.updateForm(domainItem.externaldomainitemid, postFormRequest).getOrNull()
                }
            }
            // getOrNull turns a failed call into null. The item is then left untouched, so it is
            // picked up again on the next push: a new form still has no external id and an updated
            // one is still UNSYNCED.
            if (response == null) {
                errorLog(message = "Form push failed for: ${domainItem.internalid}")
                continue
            }
            // Merge response values into local die values_json
            val updatedValues = mergeLocalAndServerValuesJson(
                domainItem.values_json?.valuesMap,
                response.values
            )
            // Update die external reference with result id
            val updatedDomainItem = domainItem.copy(
                externalid = response.id,
                externaldomainitemid = response.id,
                server_id = response.id,
                values_json = ValuesJson(updatedValues.toMutableMap()),
                sync_status = "SYNCED"
            )
            // Update die in local db
            workDatabase.domainItemQueries.updateOrInsert(updatedDomainItem)

        }


    }

    /**
     * Determines the linked entity ID for a domain item based on its related item type.
     *
     * @param domainItem The domain item to get the linked entity for
     * @return The entity ID in format "prefix-externalid" or empty string if no mapping exists
     */
    private fun getLinkedEntityId(domainItem: DomainItem): String {
        // For example, a work order parent with externalid 123 gives "wo-123".
        return when (domainItem.relateditemtype) {
            INSPECTION_RELATED_ITEM_TYPE -> "in-${domainItem.externalid}"
            WORKORDER_RELATED_ITEM_TYPE -> "wo-${domainItem.externalid}"
            SERVICEREQUEST_RELATED_ITEM_TYPE -> "sr-${domainItem.externalid}"
            else -> ""
        }
    }

    /**
     * Builds a map of values for the SmartForms request from local domain item values.
     * Skips null keys, null values, empty arrays and "[]" strings, extracting raw values by type.
     *
     * @param valuesMap The local values map from domain item's values_json field
     * @return Map of key-value pairs suitable for the PostFormRequest, with proper type handling
     */

    private fun buildValuesForRequest(valuesMap: Map<String?, JsonElement?>?): Map<String, String> {
        // For example, {"a": "x", "b": 5, "c": [], "d": "[]", null: 1} becomes {"a": "x", "b":
        // "5"}.
        return valuesMap?.mapNotNull { (key, jsonElement) ->
            when {
                key == null || jsonElement == null || jsonElement is JsonNull -> null
                jsonElement is JsonArray && jsonElement.isEmpty() -> null
                jsonElement is JsonPrimitive && jsonElement.isString && jsonElement.content == "[]" -> null
                else -> {
                    // Extract the actual value based on JsonElement type
                    val value = when {
                        // toString() on a string primitive would keep the quotes, giving "\"x\""
                        // instead of "x".
                        jsonElement is JsonPrimitive && jsonElement.isString -> jsonElement.content // Use .content to get raw string without quotes
                        else -> jsonElement.toString() // For other types, use toString() which handles them correctly
                    }
                    key to value
                }
            }
        }?.toMap() ?: emptyMap()
    }

    /**
     * Merges local domain item values with server response values.
     * Server values take precedence, and Boolean conversion is applied for 1/0 values.
     *
     * @param localValues The existing local values from the domain item
     * @param serverValues The updated values returned from the server
     * @return Merged map with server values overriding local values where keys overlap
     */
    private fun mergeLocalAndServerValuesJson(
        localValues: Map<String?, JsonElement?>?, serverValues: Map<String, JsonElement>
    ): Map<String?, JsonElement?> {
        // A null local map starts the merge from an empty map, so the result holds only server
        // values.
        val localMutable = localValues?.toMutableMap() ?: mutableMapOf()
        serverValues.forEach { (key, value) ->
            val newValue = when {
                // Only non-string primitives are converted, and only for fields held locally as
                // booleans: 1 becomes true and 0 becomes false, while 2, 1.5, true and the string
                // "1" are kept as they are. Numeric fields keep their 1 or 0.
                value is JsonPrimitive && !value.isString &&
                    (localValues?.get(key) as? JsonPrimitive)?.let { !it.isString && it.booleanOrNull != null } == true -> {
                    // Handle 1 = true and 0 = false conversion for boolean values
                    when (value.intOrNull) {
                        1 -> JsonPrimitive(true)
                        0 -> JsonPrimitive(false)
                        else -> value
                    }
                }

                else -> value
            }
            // Server keys overwrite local ones, while keys only present locally, including those
            // in formInternalProperties that were never sent, survive the merge.
            localMutable[key] = newValue
        }
        return localMutable
    }

}
