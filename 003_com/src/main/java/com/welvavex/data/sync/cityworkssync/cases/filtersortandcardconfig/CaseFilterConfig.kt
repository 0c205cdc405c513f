/*
 * Builds, once when the object is first used, a JSON string that lists which case columns can be
 * filtered. The attribute list pairs each column name with a localized label, and config
 * serializes that list next to a fixed inToolbar value. The task and violation filter objects
 * produce the same shape.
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
 * Configuration for case filtering
 * Defines which attributes can be filtered and how they are displayed
 */
object CaseFilterConfig {
    /**
     * The first item of each pair becomes columnName and the second becomes displayName, in list
     * order. This must stay declared above config, because object properties initialize from top
     * to bottom.
     */
    val filterableAttributes: List<Pair<String, String>> = listOf(
        "caseStatusId" to text(SharedRes.strings.status),
        "caseTypeId" to text(SharedRes.strings.template),
        "dateCreated" to text(SharedRes.strings.case_date_created),
    )
    val config: String = buildJsonObject {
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
        // The default Json gives compact output, e.g.
        // {"inToolbar":3,"filterableAttributes":[{"columnName":"caseStatusId","displayName":...},...]}.
        Json.encodeToString(JsonObject.serializer(), it)
    }
}
