/*
 * Holds one result row: an action's description, target status, sort order, optional script and
 * filter texts, and boolean behaviour flags.
 */
package tables.action

public data class FindByDomainItemTypeWithToStatusId(
  val _id: String,
  val description: String,
  val tostatus_id: String,
  val singleformonly: Boolean,
  val scriptchain: String?,
  val actiontype: String?,
  val sortorder: Long,
  val filter: String?,
  val skipValidation: Boolean,
  val requiresInternet: Boolean,
  val requiresSignature: Boolean,
  val canApplyOnCreate: Boolean,
)
