/*
 * Holds the four nullable columns of one Material row as a value.
 */
package tables.pelnetix

data class Material (
    val materialSid: Long?,
    val materialUid: String?,
    val description: String?,
    val splittable: Boolean?,
)
