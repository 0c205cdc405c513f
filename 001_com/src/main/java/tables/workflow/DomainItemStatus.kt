/*
 * Holds one DomainItemStatus row: its id, description and validation flag.
 */
package tables.workflow

data class DomainItemStatus(
  val _id: String,
  val description: String,
  val enableRequiredValidation: Boolean,
)
