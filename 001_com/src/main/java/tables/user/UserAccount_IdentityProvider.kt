/*
 * Link row pairing a numeric user account id with an identity provider id.
 */
package tables.user

data class UserAccount_IdentityProvider(

  val useraccount_id: Long,

  val identityprovider_id: Long
)
