/*
 * Reads all TemplateFormAttribute rows as a SQLDelight Query. The generic selectAll passes columns
 * 0 to 3, by position, to a caller's mapper, and the parameterless overload maps them into
 * TemplateFormAttribute objects.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class TemplateFormAttributeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The first three columns are read with !!, so a null in any of them throws when that row is
   * mapped, while value_ may stay null.
   */
  public fun <T : Any> selectAll(mapper: (
    user_id: String,
    formdefinition_id: String,
    attributedefinition_id: String,
    value_: String?,
  ) -> T): Query<T> = Query(-128259506, arrayOf("TemplateFormAttribute"), driver,
      "TemplateFormAttribute.sq", "selectAll", """
  |SELECT *
  |FROM TemplateFormAttribute
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)
    )
  }

  public fun selectAll(): Query<TemplateFormAttribute> = selectAll { user_id, formdefinition_id,
      attributedefinition_id, value_ ->
    TemplateFormAttribute(
      user_id,
      formdefinition_id,
      attributedefinition_id,
      value_
    )
  }
}
