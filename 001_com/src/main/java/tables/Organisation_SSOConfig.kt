/*
 * Immutable row type holding one single sign-on provider configuration; only organisation_desc is
 * required, and every other column may be null.
 */
package tables

public data class Organisation_SSOConfig(
  public val active: Long?,
  public val base_url: String?,
  public val client_id: String?,
  public val idp_id: Long?,
  public val oauth2AuthorizeUrl: String?,
  public val oauth2TokenUrl: String?,
  public val organisation_desc: String,
  public val provider_name: String?,
  public val provider_type: String?,
  public val scope: String?,
  public val integrationBaseUrl: String?,
)
