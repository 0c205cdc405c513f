/*
 * Holds one User_DomainItemType row made of two non-null strings.
 */
package tables.user

data class User_DomainItemType(
  val domainitemtype_id: String,
  val user_id: String,
)
