/*
 * Produces a serialized filter configuration for case tasks, listing four filterable columns with
 * localized labels in the same JSON layout as the case and violation filter objects. Both values
 * are computed once during object initialization, so config keeps the labels resolved at that
 * moment.
 */
package com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Configuration for case task filtering
 * Defines which attributes can be filtered and how they are displayed
 */
object CaseTaskFilterConfig {
    /**
     * Each pair maps a column name to its displayed label. Keep this above config, because config
     * reads it during initialization.
     */
    val filterableAttributes: List<Pair<String, String>> = listOf(
        "caseTypeId" to text(SharedRes.strings.template),
        "taskId" to text(SharedRes.strings.case_task_task_type),
        "targetStartDate" to text(SharedRes.strings.case_task_target_start),
        "targetEndDate" to text(SharedRes.strings.case_task_target_end)
    )
    val config: String = buildJsonObject {
        // inToolbar is written as the JSON number 3 whatever the number of attributes that follow;
        // here there are four.
        put("inToolbar", 3)
        putJsonArray("filterableAttributes") {
            filterableAttributes.forEach {
                addJsonObject {
                    put("columnName", it.first)
                    put("displayName", it.second)
                }
            }
        }
    }.let {
        // Yields one compact string, with objects such as {"columnName":"taskId",...} inside the
        // filterableAttributes array.
        Json.encodeToString(JsonObject.serializer(), it)
    }
}
