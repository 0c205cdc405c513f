/*
 * Row that pairs one action id with one domain item type id.
 */
package tables.action

data class Action_DomainItemType (
    val action_id: String,
    val domainitemtype_id: String,
)
