/*
 * Holds one UserGroup row, with nullable description, parent id and version.
 */
package tables.user

data class UserGroup(
  val active: Long,
  val description: String?,
  val id: String,
  val parent_usergroup_id: String?,
  val version: Long?,
)
