/*
 * Holds a user's name, organisation, optional SSO provider and last login.
 */
package tables

data class Device_Users(
    val last_logged_in: Long,
    val organisation_name: String,
    val sso_provider_name: String?,
    val user_name: String,
)
