/*
 * Plain row holder for an organisation; only _id, description, url and useAnalytics are non-null,
 * and every other field may be missing.
 */
package tables

data class Organisation(
  val _id: Long,
  val authority_url: String?,
  val client_id: String?,
  val description: String,
  val last_refresh: Long?,
  val sso: Long?,
  val sso_resource: String?,
  val sso_token_exchange_url: String?,
  val tenant: String?,
  val url: String,
  val backend: String?,
  val organisationId: String?,
  val gisUrl: String?,
  val useAnalytics: Long
)
