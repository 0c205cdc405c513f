/*
 * Holds an accuracy limit decoded from JSON: optional horizontal, vertical or single limits and a
 * required unit. It also maps known unit codes to localized short labels.
 */
package com.welvavex.data.repository

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class AccuracyTolerance(
    val horizontal: Double? = null,
    val value: Double? = null,
    val vertical: Double? = null,
    val unit: String,
    val allowForceCollection: Boolean = false,
) {
    companion object {
        const val METER = "meter"
        const val FOOT = "foot"

        fun fromString(json: String): AccuracyTolerance = Json.decodeFromString(json)

        /**
         * Only the METER and FOOT codes are localized, and any other unit, such as "yard", comes
         * back unchanged.
         */
        fun getUnitDisplayName(unit: String): String =
            when (unit) {
                METER -> text(SharedRes.strings.units_short_metre)
                FOOT -> text(SharedRes.strings.units_short_foot)
                else -> unit
            }
    }
}
