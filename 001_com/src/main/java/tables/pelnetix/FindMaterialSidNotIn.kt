/*
 * Wraps one nullable Long, so a missing materialSid is null, not zero.
 */
package tables.pelnetix

data class FindMaterialSidNotIn(
    val materialSid: Long?,
)
