/*
 * Immutable user account record: id, names, nullable password expiry, local hash, local username
 * and session timeout, plus role, login and pending-setup flags.
 */
package tables.user

data class UserAccount(
    val _id: String,
    val username: String,
    val displayname: String,
    val passwordexpiry: Long?,
    val local_password_hash: String?,
    val local_full_username: String?,
    val active: Boolean,
    val is_supervisor: Boolean,
    val is_technician: Boolean,
    val is_rtu_manager: Boolean,
    val have_logged_in: Boolean,
    val mfaRequired: Boolean,
    val sessionTimeout: Long?,
    val hasPendingAgreements: Boolean,
    val mfaSetupRequired: Boolean
)
