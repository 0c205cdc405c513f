/*
 * Holds one row linking an action to a required child group.
 */
package tables.action

data class Action_Required_Child_Group(
    val action_id: String,
    val group_id: String
)
