/*
 * Builds the inspection filter options as a JSON string once, when the object is first accessed.
 * Labels come from text() at that moment, so they keep whatever language was active then.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Defines the filter configuration for the Inspection domain item type.
 */
object InspectionFilterConfig {

    /**
     * List of filterable attributes with their column names and display labels.
     */
    val filterableAttributes = listOf(
        "work_order_status" to text(SharedRes.strings.status),
        "priority" to text(SharedRes.strings.priority),
        "inspectionTemplate" to text(SharedRes.strings.template),
        "prjStartDate" to text(SharedRes.strings.projected_start),
        "facility_Id" to text(SharedRes.strings.facility_id),
        "level_Id" to text(SharedRes.strings.level_id)
    )

    /**
     * Serialized FilterOptions JSON configuration.
     */
    val config: String = Json.encodeToString(
        JsonObject.serializer(),
        buildJsonObject {
            put("inToolbar", 3)
            put("classificationId", "CWI")
            // filterableAttributes must stay declared above config: object properties initialize
            // top to bottom, so moving it below would leave it null while this JSON is built.
            putJsonArray("filterableAttributes") {
                // Array order follows the list; for example, the priority pair becomes
                // {"columnName":"priority","displayName":<its label>}.
                filterableAttributes.forEach { (columnName, displayName) ->
                    addJsonObject {
                        put("columnName", columnName)
                        put("displayName", displayName)
                    }
                }
            }
        }
    )
}
