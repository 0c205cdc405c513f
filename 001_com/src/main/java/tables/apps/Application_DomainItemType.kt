/*
 * Holds one row linking an application id to a domain item type id.
 */
package tables.apps

public data class Application_DomainItemType(
  public val application_id: String,
  public val domainitemtype_id: String,
  public val user_id: String?,
  public val parent: Boolean?,
)
