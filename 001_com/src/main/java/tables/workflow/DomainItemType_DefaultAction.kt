/*
 * Row type pairing an action id with a domain item type id.
 */
package tables.workflow

data class DomainItemType_DefaultAction(
  val action_id: String,
  val domainitemtype_id: String,
)
