/*
 * Describes a tilt tolerance as a value, a unit string and a force-collection flag that defaults
 * to false. It is decoded from JSON through the companion, which also maps the unit to a display
 * label.
 */
package com.welvavex.data.repository

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class TiltTolerance(val value: Double, val unit: String, val allowForceCollection: Boolean = false) {

    @Suppress("unused")
    companion object {
        const val DEGREE = "degree"

        fun fromString(json: String): TiltTolerance = Json.decodeFromString<TiltTolerance>(json)

        /**
         * Only DEGREE gets a localized short label; any other unit string is returned unchanged.
         */
        fun getUnitDisplayName(unit: String): String {
            return when (unit) {
                DEGREE -> {
                    text(SharedRes.strings.units_short_degree)
                }
                else -> unit
            }
        }
    }
}
