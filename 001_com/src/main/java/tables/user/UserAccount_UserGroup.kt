/*
 * Row pairing a user account id with a user group id.
 */
package tables.user

public data class UserAccount_UserGroup(
  public val useraccount_id: String,
  public val usergroup_id: String,
)
