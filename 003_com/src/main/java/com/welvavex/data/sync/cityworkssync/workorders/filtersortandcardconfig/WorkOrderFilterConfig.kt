/*
 * Builds the work order filter configuration as a JSON string. A fixed list of column keys paired
 * with localized labels is turned into an array of objects, and that array sits next to an
 * inToolbar number and a classificationId. Both values are computed once, when the object is first
 * initialized.
 */
package com.welvavex.data.sync.cityworkssync.workorders.filtersortandcardconfig

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object WorkOrderFilterConfig {

    /**
     * The first element of each pair is the column key and the second is the label from shared
     * string resources. The list order becomes the array order in config.
     */
    val filterableAttributes: List<Pair<String, String>> = listOf(
        "work_order_status" to text(SharedRes.strings.status),
        "priority" to text(SharedRes.strings.priority),
        "workOrderType" to text(SharedRes.strings.template),
        "projStartDate" to text(SharedRes.strings.projected_start),
        "facilityId" to text(SharedRes.strings.facility_id),
        "levelId" to text(SharedRes.strings.level_id)
    )

    /**
     * This property must stay declared below filterableAttributes. Object properties initialize
     * top to bottom, so reading the list earlier would find it null.
     */
    val config = Json.encodeToString(
        JsonObject.serializer(), buildJsonObject {
            put("inToolbar", 3)
            put("classificationId", "CWW")
            putJsonArray("filterableAttributes") {
                filterableAttributes.forEach {
                    // Each pair, for example "priority" with its label, becomes an object of the
                    // form {"columnName": "priority", "displayName": label}.
                    addJsonObject {
                        put("columnName", it.first)
                        put("displayName", it.second)
                    }
                }
            }
        }
    )
}
