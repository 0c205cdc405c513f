/*
 * Holds one User_Role row, and role_id is its only nullable field.
 */
package tables.user

data class User_Role(
  val role_id: Long?,
  val role_internal_name: String,
  val user_name: String,
)
