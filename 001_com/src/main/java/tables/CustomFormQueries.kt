/*
 * Reads every CustomForm row through a SqlDriver, either into a caller's mapper or into CustomForm
 * objects. The query is keyed to the CustomForm table, so it re-runs whenever that table is
 * notified.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class CustomFormQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Columns map by position. id, formdefinition_id, workorder_id, status and bulk_data are forced
   * non-null with !!, so a NULL there throws, while the other five pass through as null.
   */
  public fun <T : Any> selectAll(mapper: (
    id: Long,
    formdefinition_id: String,
    workorder_id: Long,
    geometry: String?,
    summary_json: String?,
    status: String,
    server_id: String?,
    bulk_data: Long,
    pos_x: Double?,
    pos_y: Double?,
  ) -> T): Query<T> = Query(-215653331, arrayOf("CustomForm"), driver, "CustomForm.sq", "selectAll", """
  |SELECT *
  |FROM CustomForm
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getDouble(8),
      cursor.getDouble(9)
    )
  }

  public fun selectAll(): Query<CustomForm> = selectAll { id, formdefinition_id, workorder_id, geometry, summary_json, status, server_id, bulk_data, pos_x, pos_y ->
    CustomForm(
      id,
      formdefinition_id,
      workorder_id,
      geometry,
      summary_json,
      status,
      server_id,
      bulk_data,
      pos_x,
      pos_y
    )
  }
}
