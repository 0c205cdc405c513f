/*
 * Row that links one action id to one group id.
 */
package tables.action

data class Action_Group (
    val action_id: String,
    val group_id: String,
)
