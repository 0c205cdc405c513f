package tables.domain

/**
 * One Relationship row. childvalue and defaultvalue may be null; the other columns may not.
 */
data class Relationship(
  val _id: String,
  val parent_attributedefinition_id: String,
  val parentvalue: String,
  val child_attributedefinition_id: String,
  val childvalue: String?,
  val defaultvalue: String?
)
