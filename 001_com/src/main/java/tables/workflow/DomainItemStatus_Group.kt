/*
 * Holds one link row joining a DomainItemStatus id to a group id.
 */
package tables.workflow

data class DomainItemStatus_Group(
  val domainitemstatus_id: String,
  val group_id: String,
)
