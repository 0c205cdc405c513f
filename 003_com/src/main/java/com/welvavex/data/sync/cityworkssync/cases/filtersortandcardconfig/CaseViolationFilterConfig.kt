/*
 * Describes which case violation columns can be filtered, as a JSON string built from column-name
 * and label pairs. The list is walked in order, and each pair becomes an object with columnName
 * and displayName. The resulting array is stored under filterableAttributes beside a fixed
 * inToolbar value. All of this runs once, when the object is first used.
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
 * Configuration for case violation filtering
 * Defines which attributes can be filtered and how they are displayed
 */
object CaseViolationFilterConfig {
    /**
     * There are five entries, so the encoded array holds five objects in this order. A repeated
     * column name would simply appear twice, since nothing here removes duplicates.
     */
    val filterableAttributes: List<Pair<String, String>> = listOf(
        "caseTypeId" to text(SharedRes.strings.template),
        "violationId" to text(SharedRes.strings.case_violation_violation_type),
        "dateIssued" to text(SharedRes.strings.case_violation_issued_date),
        "issuedBy" to text(SharedRes.strings.case_violation_issued_by),
        "completedBy" to text(SharedRes.strings.case_violation_completed_by)
    )
    val config: String = buildJsonObject {
        put("inToolbar", 3)
        putJsonArray("filterableAttributes") {
            // This loop sets the array order; the first pair yields
            // {"columnName":"caseTypeId","displayName":...}.
            filterableAttributes.forEach {
                addJsonObject {
                    put("columnName", it.first)
                    put("displayName", it.second)
                }
            }
        }
    }.let {
        // Encodes the already-built JsonObject and stores the result as a plain string, so callers
        // receive text rather than a structure.
        Json.encodeToString(JsonObject.serializer(), it)
    }
}
