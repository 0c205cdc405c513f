package tables.workflow

/**
 * A rule pairing a form definition with an item type and optional status.
 */
data class FormDefinitionDomainItemStatusType(
  val formDefinitionId: String,
  /**
   * If null, this rule applies to any status of the item type.
   */
  val domainItemStatusId: String?,
  val domainItemTypeId: String,
  val requiresUserAction: Boolean,
)
