/*
 * Row linking an account to a feature, with an optional type and a licence flag.
 */
package tables.user

public data class UserAccount_LicensedFeature(
  public val useraccount_id: Long,
  public val licensedfeature_id: String,
  public val licensedtype: String?,
  public val isLicensed: Boolean,
)
