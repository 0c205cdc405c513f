/*
 * Holds one row of form settings as immutable values, with an Adapter for converting the only Int
 * field.
 */
package tables.forms

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.ColumnAdapter

/**
 * Every field except _id and description is nullable, and integer fields such as cloneable are
 * Long? rather than Int.
 */
@StabilityInferred(parameters = 1)
data class FormDefinition(
    val _id: String,
    val description: String,
    val maplayer_id: String?,
    val postload: String?,
    val presave: String?,
    val cloneable: Long?,
    val onattributechanged: String?,
    val name: String?,
    val datadeletable: Long?,
    val externalid: String?,
    val form_type: String?,
    val card_config: String?,
    val sort_config: String?,
    val filter_config: String?,
    val attachment_config: String?,
    val scoring_enabled: Long?,
    val bulk_data: Long?,
    val tilt_tolerance: String?,
    val accuracy_tolerance: String?,
    val disable_digitization: Long?,
    val display_attribute: String?,
    val geometryType: Int?,
    val version: Long?
) {
    /**
     * geometryTypeAdapter maps geometryType between the Kotlin Int and the stored Long value.
     */
    @StabilityInferred(parameters = 0)
    class Adapter(
        val geometryTypeAdapter: ColumnAdapter<Int, Long>
    )
}
