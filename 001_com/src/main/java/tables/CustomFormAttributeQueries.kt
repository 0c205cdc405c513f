/*
 * Reads and deletes CustomFormAttribute rows through a SqlDriver. The selectAll queries watch that
 * table. Each delete runs its statement first and then notifies the table's listeners, so live
 * selectAll results re-run.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class CustomFormAttributeQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Columns are read by position in SELECT * order. Only value_ may be null; the others are forced
   * with !!, so a NULL there throws.
   */
  public fun <T : Any> selectAll(mapper: (
    form_id: Long,
    attributedefinition_id: String,
    value_: String?,
    status: String,
  ) -> T): Query<T> = Query(-1895717947, arrayOf("CustomFormAttribute"), driver, "CustomFormAttribute.sq", "selectAll", """
  |SELECT *
  |FROM CustomFormAttribute
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!
    )
  }

  public fun selectAll(): Query<CustomFormAttribute> = selectAll { form_id, attributedefinition_id, value_, status ->
    CustomFormAttribute(
      form_id,
      attributedefinition_id,
      value_,
      status
    )
  }

  public fun deleteByFormIdAndStatus(formId: Long, status: String) {
    driver.execute(-1586560152, """
    |DELETE FROM CustomFormAttribute
    |WHERE form_id = ? AND status = ?
    """.trimMargin(), 2) {
      bindLong(0, formId)
      bindString(1, status)
    }
    // Fires after the delete even when no row matched, so listeners always re-query.
    notifyQueries(-1586560152) { emit ->
      emit("CustomFormAttribute")
    }
  }

  public fun deleteByFormId(formId: Long) {
    driver.execute(1235340865, """
    |DELETE FROM CustomFormAttribute
    |WHERE form_id = ?
    """.trimMargin(), 1) {
      bindLong(0, formId)
    }
    notifyQueries(1235340865) { emit ->
      emit("CustomFormAttribute")
    }
  }
}
