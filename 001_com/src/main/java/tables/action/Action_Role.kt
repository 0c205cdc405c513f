/*
 * One Action_Role row; role_id and role_internal_name may be null.
 */
package tables.action

data class Action_Role(
    val action_id: String,
    val role_id: String?,
    val role_internal_name: String?
)
