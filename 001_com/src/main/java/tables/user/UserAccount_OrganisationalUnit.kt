/*
 * Row pairing an organisational unit id with a user account id.
 */
package tables.user

public data class UserAccount_OrganisationalUnit(
  public val organisationalunit_id: String,
  public val useraccount_id: String,
)
