/*
 * Links a domain item type and optional from-status to an action.
 */
package tables.workflow

data class DomainItemType_Action(
    val domainitemtype_id: String,
    val fromstatus_id: String?,
    val action_id: String
)
