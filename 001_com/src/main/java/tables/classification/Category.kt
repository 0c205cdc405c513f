/*
 * Holds the five column values of one Category row, as built and inserted by CategoryQueries.
 */
package tables.classification

data class Category(
  val active: Long,
  val description: String?,
  val id: String,
  val sortOrder: Long,
  val version: Long?
)
