/*
 * Reads every row of the CorrectionType table through SQLDelight and decodes each column by its
 * position.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class CorrectionTypeQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * SELECT * ties the indexes to the table's column order, so id is read at index 3. Active and
     * id throw if null.
     */
    public fun <T : Any> selectAll(mapper: (
        active: Long,
        correctiontype: String?,
        description: String?,
        id: String,
        version: Long?,
    ) -> T): Query<T> = Query(-1_087_219_798, arrayOf("CorrectionType"), driver, "CorrectionType.sq", "selectAll", """
  |SELECT *
  |FROM CorrectionType
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4)
    )
  }

    /**
     * The default overload maps each row straight into a CorrectionType.
     */
    public fun selectAll(): Query<CorrectionType> = selectAll { active, correctiontype, description,
        id, version ->
    CorrectionType(
      active,
      correctiontype,
      description,
      id,
      version
    )
  }
}
