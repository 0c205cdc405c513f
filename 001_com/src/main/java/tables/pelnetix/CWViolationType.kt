/*
 * Row type holding one CWViolationType record, one property per table column.
 */
package tables.pelnetix

data class CWViolationType(
  val domainItemTypeId: String,
  val remedialText: String?,
  val violationDesc: String?,
  val violationId: Long?,
  val violationText: String?,
  val violationType: String?
)
