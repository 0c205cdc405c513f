/*
 * One row pairing an action with a user group; both ids are non-null.
 */
package tables.action

data class Action_UserGroup(
    val action_id: String,
    val usergroup_id: String
)
