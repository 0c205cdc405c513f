/*
 * One table row: a required classification id, with optional role id and role internal name.
 */
package tables.domain

data class Domain_Item_Classification_Role (
    val classification_id: String,
    val role_id: Long?,
    val role_internal_name: String?,
)
