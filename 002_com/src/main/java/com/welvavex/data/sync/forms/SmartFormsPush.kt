/*
 * Sends locally created or edited form domain items to a forms service and stores the server's
 * answer back in the work database. pushNewFormAndUpdateLocal collects forms never sent plus
 * sent-but-unsynced ones, then handles each form in turn. For each form it finds the parent
 * through the relationship table, builds an entity id from the parent's type and external id, and
 * reads the form definition from the config cache. Values are flattened to strings for the
 * request. On success, server values are merged over local ones and the row is saved as SYNCED. A
 * form that fails any step is logged and skipped, so the loop goes on with the rest.
 */
package com.welvavex.data.sync.forms

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.sync.cityworkssync.INSPECTION_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.SERVICEREQUEST_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.WORKORDER_RELATED_ITEM_TYPE
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import com.welvavex.smartforms.SmartFormsServiceInterface
import com.welvavex.unity.api.model.PostFormRequest
import com.welvavex.unity.api.model.PostFormResponse
import com.welvavex.work.WorkDatabase
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import tables.DomainItem

/**
 * Pushes new/updated forms to the Unity forms API and updates local DB.
 */
class SmartFormsPush(
    private val configCache: ConfigCacheInterface,
    private val smartFormsDomainItemUtil: SmartFormsDomainItemUtilInterface
) : SmartFormsPushInterface, DbClient {

    private val workDatabase by injectDB<WorkDatabase>()
    private val configDatabase by injectDB<ConfigDatabase>()

    /**
     * A null external id means the form has never been created on the server, whatever its sync
     * status.
     */
    override fun getNewFormDomainItems(): List<DomainItem> {
        val existingDomainItems = smartFormsDomainItemUtil.findAllFormDomainItems()
        val newDomainItems = existingDomainItems.filter {
            it.externaldomainitemid == null
        }
        return newDomainItems
    }

    /**
     * A non-null external id is required, so no item can appear both here and in the new-forms
     * list.
     */
    override fun getUpdatedFormDomainItems(): List<DomainItem> {
        val existingDomainItems = smartFormsDomainItemUtil.findAllFormDomainItems()
        val newDomainItems = existingDomainItems.filter {
            it.sync_status == "UNSYNCED" && it.externaldomainitemid != null
        }
        return newDomainItems
    }

    override suspend fun pushNewFormAndUpdateLocal(smartFormsService: SmartFormsServiceInterface) {
        // The two lists never overlap, so each form is pushed at most once per call, higher
        // internal ids first.
        val allFormDomainItems = (getNewFormDomainItems() + getUpdatedFormDomainItems())
            .sortedByDescending { it.internalid }
        if (allFormDomainItems.isEmpty()) {
            warn("No forms to push.")
            return
        }
        for (formDomainItem in allFormDomainItems) {
            // The form's internal id is the child key. A missing relationship or parent leaves
            // null, and the form is skipped below.
            val parentDomainItemId = DatabaseUtil.safeExecuteAsOneOrNull(
                workDatabase.domainItemRelationshipQueries.findParentDomainItemByChild(
                    childdomainitem = formDomainItem.internalid
                )
            )
            val parentDomainItem = parentDomainItemId?.let {
                DatabaseUtil.safeExecuteAsOneOrNull(
                    workDatabase.domainItemQueries.findByInternalId(
                        internalid = it
                    )
                )
            }
            if (parentDomainItem == null) {
                errorLog("Parent Domain Item not found for form: ${formDomainItem.internalid}")
                continue
            }
            // For example, a work order parent with external id 17 gives "wo-17", while an unknown
            // related item type gives "" and the form is skipped.
            val linkedEntityId = getLinkedEntityId(parentDomainItem)
            if (linkedEntityId.isEmpty()) {
                errorLog("Linked Entity ID is empty for form: ${formDomainItem.internalid}")
                continue
            }
            // The definition comes from the form's own item type, not from its parent.
            val formDefinitionId = configCache.domainItemTypeCache.get(
                formDomainItem.domainitemtype_id
            )?.formdefinition
            if (formDefinitionId.isNullOrEmpty()) {
                errorLog("Form Definition ID is empty for form: ${formDomainItem.internalid}")
                continue
            }
            val postFormRequest = PostFormRequest(
                entityId = linkedEntityId,
                formDefinition = formDefinitionId,
                values = buildValuesForRequest(formDomainItem.values_json?.valuesMap)
            )
            val externalId = formDomainItem.externaldomainitemid
            // A null or empty external id takes the create path, and anything else updates the
            // server form with that id; getOrNull turns a failed call into null.
            val formPushResponse: PostFormResponse? = if (externalId.isNullOrEmpty()) {
                info("Creating new form for: ${formDomainItem.internalid} payload $postFormRequest")
                smartFormsService.createForm(postFormRequest = postFormRequest).getOrNull()
            } else {
                info("Updating existing form for: ${formDomainItem.internalid} payload $postFormRequest")
                smartFormsService.updateForm(formId = externalId, postFormRequest = postFormRequest)
                    .getOrNull()
            }
            if (formPushResponse != null) {
                val valuesJson = mergeLocalAndServerValuesJson(
                    formDomainItem.values_json?.valuesMap,
                    formPushResponse.values
                )
                // The returned id goes into all three id columns, so on later calls the item
                // counts as an existing form and is sent again only if its status becomes
                // UNSYNCED.
                val updatedFormDomainItem = formDomainItem.copy(
                    externalid = formPushResponse.id,
                    formid = formPushResponse.id,
                    externaldomainitemid = formPushResponse.id,
                    values_json = ValuesJson(valuesMap = valuesJson),
                    sync_status = "SYNCED"
                )
                workDatabase.domainItemQueries.updateOrInsert(
                    domainItem = updatedFormDomainItem
                )
            } else {
                // Nothing is written, so the item keeps its old state and is selected again on the
                // next call.
                errorLog("Form push failed for: ${formDomainItem.internalid}")
            }
        }
    }

    /**
     * Only inspection, work order and service request parents map to a prefix; the parent's
     * external id is appended as text.
     */
    private fun getLinkedEntityId(parentDomainItem: DomainItem): String = when {
        parentDomainItem.relateditemtype == INSPECTION_RELATED_ITEM_TYPE -> "in-" + parentDomainItem.externalid
        parentDomainItem.relateditemtype == WORKORDER_RELATED_ITEM_TYPE -> "wo-" + parentDomainItem.externalid
        parentDomainItem.relateditemtype == SERVICEREQUEST_RELATED_ITEM_TYPE -> "sr-" + parentDomainItem.externalid
        else -> ""
    }

    /**
     * Example: {a:"x", b:5, c:[], d:null, e:"[]", f:[1,2]} becomes {a:"x", b:"5", f:"[1,2]"}.
     * String values lose their quotes, while other values keep their JSON text.
     */
    private fun buildValuesForRequest(valuesMap: Map<String, JsonElement>?): Map<String, String> =
        valuesMap.orEmpty().mapNotNull { (key, value) ->
            when {
                // Skip null
                value is JsonNull -> null
                // Skip empty arrays
                value is JsonArray && value.isEmpty() -> null
                // Skip "[]" strings
                value is JsonPrimitive && value.isString && value.content == "[]" -> null
                // Convert all other values to string
                else -> key to if (value is JsonPrimitive && value.isString) value.content else value.toString()
            }
        }.toMap()

    /**
     * Server values replace local ones key by key, and keys that exist only locally are kept. For a
     * field held locally as a boolean, a non-string 1 or 0 becomes true or false; 2, 1.5 and true
     * stay as they are, and numeric fields keep their 1 or 0.
     */
    private fun mergeLocalAndServerValuesJson(
        localValuesMap: Map<String, JsonElement>?,
        serverValuesMap: Map<String, JsonElement>
    ): Map<String, JsonElement> {
        // The merge starts from a copy of the local map, so keys the server does not return keep
        // their local values.
        val updatedValuesMap = localValuesMap.orEmpty().toMutableMap()
        for ((key, value) in serverValuesMap) {
            val processed = when {
                // The check uses the local value as it was before any server key was applied, read
                // from the original map rather than the copy being filled.
                value is JsonPrimitive && !value.isString &&
                    (localValuesMap?.get(key) as? JsonPrimitive)?.let { !it.isString && it.booleanOrNull != null } == true -> {
                    // intOrNull is null when the content is not an integer, so such values fall to
                    // the else branch unchanged.
                    val intVal = value.intOrNull
                    when (intVal) {
                        1 -> JsonPrimitive(true)
                        0 -> JsonPrimitive(false)
                        else -> value
                    }
                }

                else -> value
            }
            updatedValuesMap[key] = processed
        }
        return updatedValuesMap
    }
}
