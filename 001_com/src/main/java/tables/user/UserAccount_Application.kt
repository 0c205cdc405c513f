/*
 * Immutable link row pairing one user account id with one application id.
 */
package tables.user

data class UserAccount_Application(
  val useraccount_id: String,
  val application_id: String
)
