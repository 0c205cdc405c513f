/*
 * Result row holding a single nullable form definition id.
 */
package tables.workflow

data class GetFormDefinitionIds(
  val formdefinition: String?,
)
