/*
 * Holds one custom form linked to a work order and a form definition, with optional geometry and
 * coordinates.
 */
package tables

data class CustomForm(
    val id: Long,
    val formdefinition_id: String,
    val workorder_id: Long,
    val geometry: String?,
    val summary_json: String?,
    val status: String,
    val server_id: String?,
    val bulk_data: Long,
    val pos_x: Double?,
    val pos_y: Double?,
)
