package tables.classification

/**
 * One CategoryValue row; fields follow the column order CategoryValueQueries reads by position.
 */
data class CategoryValue(
  val active: Long,
  val category: String,
  val colour: String?,
  val description: String?,
  val highlight: Long,
  val id: String,
  val precedence: Long,
  val version: Long?
)
