/*
 * Holds one serializable domain item: its ids, status, dates, address parts, related-item link and
 * sync state, plus a set of dynamic field values. Those values live in values_json and are read
 * and written through DomainItemDataHelper, while getValuesMap copies them once into the plain
 * values map. The status key bypasses values_json and maps straight to domainitemstatus_id.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.data.sync.cityworkssync.INSPECTION_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.SERVICEREQUEST_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.WORKORDER_RELATED_ITEM_TYPE
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class DomainItemData(
    val user_id: String? = null,
    val internalid: Long,
    val version: Long?,
    val geometry: String? = null,
    var externalid: String?,
    val domainitemtype_id: String,
    var domainitemstatus_id: String,
    val domainitempriority_id: String? = null,
    val domainitemreason_id: String? = null,
    val organisationalunit_id: String? = null,
    val address_id: Long? = null,
    val notes: String? = null,
    val creationdate: Long? = null,
    val createdbyuser_id: String? = null,
    val lastupdated: Long? = null,
    val lastupdatedbyuser_id: String? = null,
    val assignedtouser_id: String? = null,
    val extras: String? = null,
    val projectedstartdate: Long? = null,
    val projectedenddate: Long? = null,
    val extensions: String? = null,
    val server_id: String? = null,
    val is_new: Boolean = false,
    @Contextual var values_json: ValuesJson? = null,
    var values: MutableMap<String?, @Contextual Any?>? = null,
    val displaytype: String? = null,
    val displayname: String? = null,
    var externaldomainitemurl: String? = null,
    val externaldomainitemid: String? = null,
    val status: String,
    var relateditemtype: String? = null,
    val relateditemid1: String? = null,
    val relateditemid2: String? = null,
    val subtenant: String? = null,
    val guid: String? = null,
    val relatedItemCounts: String? = null,
    val assetCount: Long? = null,
    val addressText: String? = null,
    val address1: String? = null,
    val address2: String? = null,
    val address3: String? = null,
    val address4: String? = null,
    val address5: String? = null,
    val address6: String? = null,
    val city: String? = null,
    val county: String? = null,
    val state: String? = null,
    val postcode: String? = null,
    val linkType: DomainItemRelationshipType? = null,
    val syncStatus: String,
    val requiresUserAction: Boolean? = true,
) {
    companion object {
        /**
         * Returns true only for these eight column names; any other name, including one with
         * different casing, returns false.
         */
        fun isTextIdField(columnName: String): Boolean = when (columnName) {
            "workOrderType",
            "workOrderPriority",
            "workOrderStatus",
            "workOrderReason",
            "createdBy",
            "lastUpdatedBy",
            "assignedTo",
            "organisationalUnit",
                -> true
            else -> false
        }

    }

    // A key that resolves to workOrderStatus reads domainitemstatus_id; every other key, null
    // included, is looked up in values_json, which may itself be null.
    operator fun get(key: String?): Any? {
        val property = DomainItemUtil.Property.fromString(key)
        if (property == DomainItemUtil.Property.workOrderStatus) {
            return domainitemstatus_id
        }
        return DomainItemDataHelper.getValueForKey(key, values_json)
    }

    operator fun set(key: String?, value: Any?) {
        if (key != null) {
            if (key == (DomainItemUtil.Property.workOrderStatus.columnName())) {
                // The value is cast to String, so a null or non-String value throws here instead
                // of being stored.
                domainitemstatus_id = value as String
                return
            }
        }
        // Creates an empty ValuesJson first so the helper always has a target to write into.
        values_json ?: run { values_json = ValuesJson(mutableMapOf()) }
        DomainItemDataHelper.setValueForKey(key, value, values_json)
    }

    // Fills values once and then returns that cached map, so later edits to values_json do not
    // show up here. If values_json or its valuesMap is null or empty, values stays null and null
    // is returned.
    fun getValuesMap(): MutableMap<String?, Any?>? {
        values?.let {
            return values
        }
        values_json?.let { values_json ->
            try {
				values_json.valuesMap?.forEach {
					values ?: run { values = mutableMapOf<String?, Any?>() }
					values?.put(it.key, it.value)
				}
            } catch (e: Exception) {
                // Any exception raised while copying is rethrown as IllegalStateException carrying
                // the original message.
                throw IllegalStateException("Failed to deserialize work order values from JSON!!! ${e.message} Exception - $e")
            }

            return values
        }
        return null
    }

    // A null relateditemtype matches none of the three constants and gives false.
    fun isRelatedPelnetixAssetItem(): Boolean {
        return relateditemtype ==  INSPECTION_RELATED_ITEM_TYPE
                || relateditemtype ==  WORKORDER_RELATED_ITEM_TYPE
                || relateditemtype ==  SERVICEREQUEST_RELATED_ITEM_TYPE
    }
}
