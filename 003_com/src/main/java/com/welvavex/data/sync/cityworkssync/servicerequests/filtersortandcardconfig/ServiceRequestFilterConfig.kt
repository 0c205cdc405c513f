/*
 * Builds the filter settings for Service Requests as one JSON string. text() is called for every
 * label while the object initializes, and those resolved strings are kept in both the pair list
 * and the encoded config.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests.filtersortandcardconfig

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * This object defines the filtering configuration for Service Requests.
 */
internal object ServiceRequestFilterConfig {

    /**
     * Each pair holds a column name first and its display label second. The list order is copied
     * into the JSON array.
     */
    val filterableAttributes: List<Pair<String, String>> = listOf(
        Pair(first = "work_order_status", second = text(SharedRes.strings.status)),
        Pair(first = "priority", second = text(SharedRes.strings.priority)),
        Pair(first = "workOrderType", second = text(SharedRes.strings.template)),
        Pair(first = "prjCompleteDate", second = text(SharedRes.strings.projected_complete)),
        Pair(first = "facility_Id", second = text(SharedRes.strings.facility_id)),
        Pair(first = "level_Id", second = text(SharedRes.strings.level_id)),
    )

    /**
     * The encoded shape is
     * {"inToolbar":3,"classificationId":"CWSR","filterableAttributes":[{"columnName":"work_order_status","displayName":…},…]}.
     */
    val config: String = Json.encodeToString(buildJsonObject {
        put("inToolbar", 3)
        put(key = "classificationId", value = "CWSR")
        putJsonArray(key = "filterableAttributes") {
            // Each pair is destructured into one array object, so the six pairs produce six
            // entries.
            filterableAttributes.forEach { (columnName, displayName) ->
                addJsonObject {
                    put("columnName", columnName)
                    put("displayName", displayName)
                }
            }
        }
    })
}
